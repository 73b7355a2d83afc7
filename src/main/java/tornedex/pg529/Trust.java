package tornedex.pg529;

/**
 * Trust in each of the seven powers, by power number, kept between the bounds. Raising and
 * lowering move a value by a fixed step and stop at the bounds.
 */
public abstract class Trust {

	protected int lowerBound;
	protected int upperBound;
	protected int increasingTrustValue;
	protected int decreasingTrustValue;
	protected int[] values = new int[7];

	protected boolean betweenBounds(int value) {
		return value >= lowerBound && value <= upperBound;
	}

	public void increaseTrust(int power) {
		values[power] = Math.min(upperBound, values[power] + increasingTrustValue);
	}

	public void decreaseTrust(int power) {
		values[power] = Math.max(lowerBound, values[power] - decreasingTrustValue);
	}

	public void setToMistrust(int power) {
		values[power] = lowerBound;
	}

	/**
	 * -1 mistrust, 0 neutral, 1 trust, 2 full trust.
	 */
	public abstract int doITrustHim(int power);
}
