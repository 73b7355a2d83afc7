package tornedex.pg529;

/**
 * Keeps XDO proposals to moves near a power.
 */
public class XDOfilter {

	/**
	 * True when the move's target lies within two provinces of one of the power's units.
	 */
	public static boolean distance(Move move, Power power, Map map) {
		for (Unit unit : power.getUnits()) {
			Integer steps = map.getDistance(unit.getLocation().getProvince().getName(), move.getTargetProvince().getName());
			if (steps != null && steps <= 2) {
				return true;
			}
		}
		return false;
	}
}
