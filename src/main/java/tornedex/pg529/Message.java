package tornedex.pg529;

/**
 * Abstract class Message.
 */
public abstract class Message {

	/**
	 * this helper method finds the closing parenthesis in a string array. It scans the string until it finds the 
	 * corresponding closing parenthesis according to the opening parenthesis found at the position openingPare.
	 * 
	 * @param message the message
	 * @param openingPare the position of the corresponding opening parenthesis
	 * @return the position of the corresponding closing parenthesis, or -1 if there is none
	 */
	public static final int findClosingParenthesis(String[] message, int openingPare){
		final String OPEN = "(";
		final String CLOSE = ")";
		// level starts at 1 for the token at openingPare, which is never read itself. For the
		// tokens ( A ( B ) ) with openingPare 0, the method returns 5. An unbalanced input gives
		// -1.
		int level = 1;
		for (int i = openingPare+1; i< message.length; i++){
			if (message[i].equalsIgnoreCase(OPEN)){
				level++;
			} else if (message[i].equalsIgnoreCase(CLOSE)){
				level--;
			}
			if (level == 0){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the original message.
	 * 
	 * @return String representation of the message.
	 */
	public abstract String[] getOrgMessage();

}
