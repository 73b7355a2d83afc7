package tornedex.pg529;

import java.util.LinkedList;

/**
 * A unit of a power on a node. The order fields describe the unit's order for getCompleteOrder:
 * the order word (HLD, MTO, SUP, RTO, DSB, REM), its destination and the unit it supports.
 */
public abstract class Unit implements Cloneable {

	protected Power controller;
	protected Node location;
	protected String order = "HLD";
	protected Node orderLocation;
	protected Unit orderSupportUnit;
	private boolean retreat;
	private boolean removal;

	public Unit(Power controller, Node location) {
		this.controller = controller;
		this.location = location;
	}

	public Power getController() {
		return controller;
	}

	public Node getLocation() {
		return location;
	}

	/**
	 * The order as bracketed tokens, one token per element.
	 */
	public abstract String[] getCompleteOrder();

	/**
	 * AMY or FLT.
	 */
	public abstract String getUnitType();

	/**
	 * The unit as "( power type province )", with "( province coast )" for a fleet on a coast.
	 */
	public LinkedList<String> toUnitSyntax() {
		LinkedList<String> syntax = new LinkedList<String>();
		String kind = location.getName().substring(3);
		syntax.add("(");
		syntax.add(controller.getName());
		syntax.add(getUnitType());
		if (kind.equals("AMY") || kind.equals("FLT")) {
			syntax.add(location.getProvince().getName());
		} else {
			syntax.add("(");
			syntax.add(location.getProvince().getName());
			syntax.add(kind);
			syntax.add(")");
		}
		syntax.add(")");
		return syntax;
	}

	/**
	 * True for a unit dislodged this turn.
	 */
	public boolean mustRetreat() {
		return retreat;
	}

	void setMustRetreat() {
		retreat = true;
	}

	public void setRemoval() {
		removal = true;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
