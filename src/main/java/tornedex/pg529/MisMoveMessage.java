package tornedex.pg529;

import java.util.ArrayDeque;

/**
 * This class is for receiving the MIS move messages from the server and processing them accordingly.
 */
public class MisMoveMessage extends Message {
	
	private final String[] orgMessage;
	private ArrayDeque<String[]> queue = new ArrayDeque<String[]>();
	
	/**
	 * Constructor.
	 * 
	 * @param message the message
	 * @throws MessageTypeException Wrong message type
	 */
	public MisMoveMessage(String[] message) throws MessageTypeException {
		if (message.length >= 1){
			if (message[0].equalsIgnoreCase("MIS")){
				this.orgMessage = message;
				// find all the units
				for (int i=1; i<message.length;){
					// Each top-level bracket group after MIS becomes one entry without its outer
					// brackets. For example, MIS ( ENG AMY BUD ) gives {ENG, AMY, BUD}. Tokens
					// outside groups are skipped. An unclosed group makes the size negative and
					// throws NegativeArraySizeException.
					if (message[i].equalsIgnoreCase("(")){
						int pareClosing = findClosingParenthesis(message, i);
						String[] unit = new String[pareClosing - i - 1];
						for (int j=0; j<unit.length; j++){
							unit[j] = message[i+j+1];
						}
						queue.add(unit);
						i= pareClosing+1;
					} else {
						i++;
					}	
				}	
			} else {
				throw new MessageTypeException();
			}
		} else {
			throw new MessageTypeException();
		}
		
	}
	
	/**
	 * This method returns the next unit in the message. If none more unit are left it returns an empty array.
	 * 
	 * @return array representing the next unit
	 */
	public String[] getNextUnit(){
		// An empty array replaces the null that poll would give.
		if (!queue.isEmpty()){
			return queue.poll();
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Tells if the message has a next unit.
	 * 
	 * @return true if the message contains unprocessed units, otherwise false
	 */
	public boolean hasNextUnit(){
		return !queue.isEmpty();
	}

	@Override
	public String[] getOrgMessage() {
		return orgMessage;
	}

}
