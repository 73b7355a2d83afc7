package tornedex.pg529;

/**
 * A proposal that came in as "FRM ( sender ) ( receivers ) ( PRP ... )".
 */
public abstract class Proposal {

	private final String sender;
	private final String[] prp;

	public Proposal(String[] message) {
		sender = message[2];
		int opening = Message.findClosingParenthesis(message, 4) + 1;
		prp = new String[Message.findClosingParenthesis(message, opening) - opening - 1];
		System.arraycopy(message, opening + 1, prp, 0, prp.length);
	}

	public String getSender() {
		return sender;
	}

	/**
	 * The press without its brackets: PRP ( ... ).
	 */
	public String[] getPRP() {
		return prp;
	}

	public static String[] concat(String[] first, String[] second) {
		String[] both = new String[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	/**
	 * The SND message that answers the proposal.
	 */
	public abstract String[] getReply();

	public abstract void setTakeOrder();
}
