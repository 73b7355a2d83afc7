package tornedex.pg529;

import java.util.LinkedList;

/**
 * The counterpart of Fleet for armies: an army has no coasts, so its order carries the province
 * names only.
 */
public class Army extends Unit implements Cloneable {

	public Army(Power controller, Node location) {
		super(controller, location);
	}

	/**
	 * "( ( power AMY province ) order ... )". A support carries the supported unit, or the
	 * supported unit's whole order without its outer brackets when that unit moves. Any order word
	 * not listed yields an empty array.
	 */
	public String[] getCompleteOrder() {
		LinkedList<String> command = toUnitSyntax();
		command.addFirst("(");
		command.add(order);
		if (order.equals("MTO") || order.equals("RTO")) {
			command.add(orderLocation.getProvince().getName());
		} else if (order.equals("SUP") && orderLocation != null) {
			String[] supported = orderSupportUnit.getCompleteOrder();
			for (int i = 1; i < supported.length - 1; i++) {
				command.add(supported[i]);
			}
		} else if (order.equals("SUP")) {
			command.addAll(orderSupportUnit.toUnitSyntax());
		} else if (!order.equals("HLD") && !order.equals("DSB") && !order.equals("REM")) {
			return new String[] {};
		}
		command.add(")");
		return command.toArray(new String[0]);
	}

	public String getUnitType() {
		return "AMY";
	}

	public Object clone() {
		return (Army) super.clone();
	}
}
