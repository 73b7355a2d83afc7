package tornedex.pg529;

/**
 * A power name or number that names none of the seven powers.
 */
public class PowerEncodingException extends Exception {

	public PowerEncodingException(String power) {
		super("Unknown power: " + power);
	}

	public PowerEncodingException(int power) {
		super("Unknown power number: " + power);
	}
}
