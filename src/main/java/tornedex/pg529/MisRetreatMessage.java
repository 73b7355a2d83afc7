package tornedex.pg529;

import java.util.ArrayDeque;

/**
 * This class is for receiving the MIS retreat messages from the server and processing them accordingly.
 */
public class MisRetreatMessage extends Message {
	
	private final String[] orgMessage;
	private ArrayDeque<String[]> queue = new ArrayDeque<String[]>();
	
	/**
	 * Constructor.
	 * 
	 * @param message the message
	 * @throws MessageTypeException Wrong message type
	 */
	public MisRetreatMessage(String[] message) throws MessageTypeException {
		if (message.length >= 1){
			if (message[0].equalsIgnoreCase("MIS")){
				this.orgMessage = message;
				// find all the units
				for (int i=1; i<message.length;){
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
	 * This method returns the next retreat order in the retreat message. If none more orders are left it 
	 * returns an empty array. Every order is converted to its correspondend retreat order.
	 * This means these orders will have the form '( ENG AMY BUD ) RTO TRI' or '( ENG AMY BUD ) DSB'.
	 * 
	 * @return array representing the next retreat order
	 */
	public String[] getNextRetreatOrder(){
		if (!queue.isEmpty()){
			String[] unit = queue.poll();
			// A "(" at index 2 means a bracketed location, so the unit spans tokens 0-5 and the
			// first retreat option sits at 8. Otherwise the unit spans 0-2 and the option sits at
			// 5. A ")" there means no option, giving DSB. A "(" there means a bracketed option
			// copied as four tokens. Only the first option is used. For example, {ENG, AMY, BUD,
			// MRT, (, TRI, SER, )} gives ( ENG AMY BUD ) RTO TRI. Units too short return an empty
			// array, the same result as an exhausted queue.
			if (unit.length > 2 && unit[2].equalsIgnoreCase("(")){
				if (!(unit.length > 8 && unit[8].equalsIgnoreCase("("))){
					if (unit.length > 8){
						if (!unit[8].equalsIgnoreCase(")")){
							return new String[]{"(", unit[0], unit[1], unit[2], unit[3], unit[4], unit[5], ")",
									"RTO", unit[8]};
						} else {
							return new String[]{"(", unit[0], unit[1], unit[2], unit[3], unit[4], unit[5], ")",
									  "DSB"};
						}				
					} else {
						return new String[0];
					}
				} else {
					if (unit.length > 11){
						return new String[]{"(", unit[0], unit[1], unit[2], unit[3], unit[4], unit[5], ")",
								"RTO", unit[8], unit[9], unit[10], unit[11]};
					} else {
						return new String[0];
					}
				}
			} else {
				if (!(unit.length > 5 && unit[5].equalsIgnoreCase("("))){
					if (unit.length > 5){
						if (!unit[5].equalsIgnoreCase(")")){
							return new String[]{"(", unit[0], unit[1], unit[2], ")", "RTO", unit[5]};
						} else {
							return new String[]{"(", unit[0], unit[1], unit[2], ")", "DSB"};
						}					
					} else {
						return new String[0];
					}
				} else{
					if (unit.length > 8){
						return new String[]{"(", unit[0], unit[1], unit[2], ")", "RTO", unit[5], unit[6],
								unit[7], unit[8]};
					} else {
						return new String[0];
					}
				}
			}
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Tells if the message has a next retreat order.
	 * 
	 * @return true if the message contains unprocessed retreat orders, otherwise false
	 */
	public boolean hasNextRetreatOrder(){
		return !queue.isEmpty();
	}

	@Override
	public String[] getOrgMessage() {
		return orgMessage;
	}

}
