package tornedex.pg529;

import java.util.LinkedList;
import java.util.List;

/**
 * A place a unit can stand on: the army node of a province (name ends in AMY), its fleet node
 * (FLT) or one of its coasts (NCS, SCS, ...). A node is occupied when its province holds a unit.
 */
public class Node {

	private final String name;
	private final Province province;
	private final List<Node> adjacentNodes = new LinkedList<Node>();
	Unit unit;

	public Node(String name, Province province) {
		this.name = name;
		this.province = province;
	}

	public String getName() {
		return name;
	}

	public Province getProvince() {
		return province;
	}

	/**
	 * The live list of the nodes a unit on this node can move to.
	 */
	public List<Node> getAdjacentNodes() {
		return adjacentNodes;
	}

	public List<Node> getAdjacentNodesList() {
		return adjacentNodes;
	}

	/**
	 * A new list on each call, so the caller may change it.
	 */
	public List<Node> getAdjacentNodesListWithoutNull() {
		return new LinkedList<Node>(adjacentNodes);
	}

	public boolean isLand() {
		return name.endsWith("AMY");
	}

	/**
	 * A fleet node of a province that also has land.
	 */
	public boolean isCoast() {
		return !isLand() && province.getNodeArray()[0] != null;
	}

	public void occupy(Unit unit) {
		this.unit = unit;
	}

	public Unit getUnit() {
		return province.getUnit();
	}

	public boolean isOccupied() {
		return getUnit() != null;
	}

	@Override
	public String toString() {
		return name;
	}
}
