package tornedex.pg529;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A province of the map with its nodes: the army node in slot 0, the coastless fleet node in slot
 * 1 and the coasts after them; empty slots are null. A province no power owns is owned by UNO.
 */
public class Province {

	private final String name;
	private final boolean sc;
	private final int builtAttVal;
	private int attVal;
	private Power owner;
	private Node[] nodeArray = new Node[2];
	private final List<Power> demilitariseList = new LinkedList<Power>();

	public Province(String name, boolean sc, Power owner) {
		this.name = name;
		this.sc = sc;
		this.owner = owner;
		this.builtAttVal = sc ? 10 : 1;
		this.attVal = builtAttVal;
	}

	public String getName() {
		return name;
	}

	public boolean isSC() {
		return sc;
	}

	public Power ownedBy() {
		return owner;
	}

	void setOwner(Power owner) {
		this.owner = owner;
	}

	public int getAttVal() {
		return attVal;
	}

	public void setAttVal(int attVal) {
		this.attVal = attVal;
	}

	public void setAttValWithoutPeaceCoefficient(int attVal) {
		this.attVal = attVal;
	}

	/**
	 * Back to the value the province was built with.
	 */
	public void resetAttVal() {
		attVal = builtAttVal;
	}

	void addNode(Node node) {
		String kind = node.getName().substring(3);
		if (kind.equals("AMY")) {
			nodeArray[0] = node;
		} else if (kind.equals("FLT")) {
			nodeArray[1] = node;
		} else {
			nodeArray = Arrays.copyOf(nodeArray, nodeArray.length + 1);
			nodeArray[nodeArray.length - 1] = node;
		}
	}

	public Node[] getNodeArray() {
		return nodeArray;
	}

	public List<Node> getNodeList() {
		List<Node> nodes = new LinkedList<Node>();
		for (Node node : nodeArray) {
			if (node != null) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * A new list on each call, each neighbour once.
	 */
	public List<Province> getAdjacentProvinces() {
		LinkedList<Province> adjacent = new LinkedList<Province>();
		for (Node node : getNodeList()) {
			for (Node next : node.getAdjacentNodes()) {
				if (next.getProvince() != this && !adjacent.contains(next.getProvince())) {
					adjacent.add(next.getProvince());
				}
			}
		}
		return adjacent;
	}

	/**
	 * The unit that holds the province. A dislodged unit does not hold it.
	 */
	public Unit getUnit() {
		for (Node node : nodeArray) {
			if (node != null && node.unit != null) {
				return node.unit;
			}
		}
		return null;
	}

	public Unit getOccupyingUnit() {
		return getUnit();
	}

	public boolean isOccupied() {
		return getUnit() != null;
	}

	public List<Power> getDemilitariseList() {
		return demilitariseList;
	}

	@Override
	public String toString() {
		return name;
	}
}
