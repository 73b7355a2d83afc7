package tornedex.pg529;

/**
 * Holds the turn, the parsed Move and the result token of one ORD message.
 */
public class OrdMessage extends Message {
	
	private final String[] orgMessage;
	private String[] turn;
	private String[] orderTORNEDEX;
	private Move order;
	private String result;

	public OrdMessage(String[] orgMessage, TheStragotiator stragotiator) throws MessageTypeException { //ORDer messages look like "ORD ( turn ) ( order ) ( result )"
										
		if (orgMessage.length >= 1 && orgMessage[0].equalsIgnoreCase("ORD")) { //if first string is ORD deconstruct string
																				
			this.orgMessage = orgMessage; //store raw string array
			
			// Parenthesised groups are assigned to turn, order and result in the order they
			// appear. Tokens outside groups are skipped, and any group after the third is ignored.
			int section = 0;
			int i = 1;	// orgMessage[0] is always ORD
			
			while (i < orgMessage.length) {
				
				if (orgMessage[i].equalsIgnoreCase("(")) {
					
					int closing = findClosingParenthesis(orgMessage, i);
					
					String[] substring = new String[closing - i - 1];
					for (int j = 0; j < substring.length; j++){
						substring[j] = orgMessage[i + j + 1];
					}
					
					switch (section) {
					case 0:		// section 0 contains string of turn
						// Keeps only the first two tokens of the turn group, e.g. SPR 1901.
						turn = new String[2];
						turn[0] = substring[0];
						turn[1] = substring[1];						
						break;

					case 1:		// section 1 contains the order to be executed
						orderTORNEDEX = substring;
						// Built with the stragotiator's map; the other constructor takes the map
						// directly.
						order = new Move(orderTORNEDEX, stragotiator.getMap(), 1.0);
						
						break;

					case 2:		// section 2 contains the result of that order
						// Only the first token of the result group is kept.
						result = substring[0];
						
						break;
						
					}
					
					section++;
					i = closing + 1;
				} else {
					i++;
				}
				
			}
			
			//---------- sanity check ----------
			if (order.getTargetNode() == null && order.getType() != Move.WAVE_BUILD) {
				System.err.println("WARNING:   Failed to parse the order in ORD (target node is null).");
				System.err.println("           This can happen when the order is an support for a move by convoy.");
				// Runs only with -ea; without it, an order of any type reaches the repair below.
				assert (order.getType() == Move.SUPPORT_2_ATTACK);
				System.err.println("           We simply set the target node to the l node of target province.");
				for (Node node : order.getTargetProvince().getNodeArray()) {
					if (node != null && node.isLand()) {
						order.setTargetNode(node);
						break;
					}
				}
			}
			//assert : Either target node != null or a WAVE_BUILD:
			assert(order.getTargetNode() != null || order.getType() == Move.WAVE_BUILD);
			
		} else { //if first string is not ORD throw an exception
			throw new MessageTypeException();
		}

	}

	public OrdMessage(String[] orgMessage, Map map) throws MessageTypeException { //ORDer messages look like "ORD ( turn ) ( order ) ( result )"

		if (orgMessage.length >= 1 && orgMessage[0].equalsIgnoreCase("ORD")) { //if first string is ORD deconstruct string

			this.orgMessage = orgMessage; //store raw string array

			int section = 0;
			int i = 1;	// orgMessage[0] is always ORD

			while (i < orgMessage.length) {

				if (orgMessage[i].equalsIgnoreCase("(")) {

					int closing = findClosingParenthesis(orgMessage, i);

					String[] substring = new String[closing - i - 1];
					for (int j = 0; j < substring.length; j++){
						substring[j] = orgMessage[i + j + 1];
					}

					switch (section) {
						case 0:		// section 0 contains string of turn
							turn = new String[2];
							turn[0] = substring[0];
							turn[1] = substring[1];
							break;

						case 1:		// section 1 contains the order to be executed
							orderTORNEDEX = substring;
							order = new Move(orderTORNEDEX, map, 1.0);

							break;

						case 2:		// section 2 contains the result of that order
							result = substring[0];

							break;

					}

					section++;
					i = closing + 1;
				} else {
					i++;
				}

			}

			//---------- sanity check ----------
			if (order.getTargetNode() == null && order.getType() != Move.WAVE_BUILD) {
				System.err.println("WARNING:   Failed to parse the order in ORD (target node is null).");
				System.err.println("           This can happen when the order is an support for a move by convoy.");
				assert (order.getType() == Move.SUPPORT_2_ATTACK);
				System.err.println("           We simply set the target node to the land node of target province.");
				for (Node node : order.getTargetProvince().getNodeArray()) {
					if (node != null && node.isLand()) {
						order.setTargetNode(node);
						break;
					}
				}
			}
			//assert : Either target node != null or a WAVE_BUILD:
			assert(order.getTargetNode() != null || order.getType() == Move.WAVE_BUILD);

		} else { //if first string is not ORD throw an exception
			throw new MessageTypeException();
		}

	}
	
	// ***** ***** ***** Getter methods set ***** ***** *****
	
	public String[] getTurn(){
		return turn;
	}

	public String[] getOrderTORNEDEX(){
		return orderTORNEDEX;
	}
	
	public Move getMove(){
		return order;
	}

	public String getResult(){
		return result;
	}

	public String[] getOrgMessage(){
		return orgMessage;
	}
	
	
	
	// ***** ***** ***** Debug field ***** ***** *****
	
	void printArray(String[] a) {
		// Prints the tokens separated by spaces, then a newline.
		for (String s : a) {
			System.out.print(s + " ");
		}
		System.out.println();
	}
	
	
}
