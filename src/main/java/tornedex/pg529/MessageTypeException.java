package tornedex.pg529;

/**
 * Exception is Wrong message type.
 */
public class MessageTypeException extends Exception {
	
	/**
	 * Creates a new MessageTypeException with a short description.
	 */
	public MessageTypeException(){
		// Every instance carries this same fixed text, whichever check failed.
		super("Wrong message type");
	}

}
