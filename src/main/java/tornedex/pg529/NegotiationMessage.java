/*
 * Parses a tokenised press message starting with FRM into sender, receivers and inner press
 * tokens, then classifies the press as an offer (PRP) or one of five reply kinds. The constructor
 * does all the parsing and throws MessageTypeException when the first token is not FRM or the
 * press keyword is unknown. encodeOfferType maps offer keywords to integer codes, with negated
 * offers shifted up by NOToffer. getReplyType and getOfferType throw unless pressType matches, so
 * callers check getPressType first.
 */
package tornedex.pg529;

public class NegotiationMessage extends Message {
	
	// reply types
	public static final int offer = 0;
	/**
	 * offer (0) and reply (1) are pressType values; YESreply shares the value 1 but is compared
	 * against replyType, a different field.
	 */
	public static final int reply = 1;
	public static final int YESreply = 1;
	public static final int REJreply = 2;
	public static final int BWXreply = 3;
	public static final int HUHreply = 4;
	public static final int TRYreply = 5;
	
	
	// offer types
	public static final int PCEoffer = 1;
	public static final int ALYoffer = 2;
	public static final int DRWoffer = 3;
	public static final int SLOoffer = 4;
	public static final int XDOoffer = 5;
	public static final int DMZoffer = 6;
	public static final int ANDoffer = 7;
	public static final int ORRoffer = 8;
	public static final int SCDoffer = 9;
	public static final int OCCoffer = 10;
	public static final int CHOoffer = 11;
	public static final int FORoffer = 12;
	public static final int XOYoffer = 13;
	public static final int YDOoffer = 14;
	public static final int SNDoffer = 15;
	public static final int FWDoffer = 16;
	public static final int BCCoffer = 17;
	/**
	 * Added to a base code for negated proposals, e.g. NOT of PCE gives 32 + 1 = 33; every base
	 * code is below 32.
	 */
	public static final int NOToffer = 32;
	
	
	private final String[] orgMessage;

	private final int pressType;			// 0: offer, 1: reply
	private final String sender;			// the sending player
	private final String[] receivers;		// the receiving players
	private final String[] press;			// the received press
	
	/**
	 * replyType is 0 for offers and offerType is 0 for replies, so each is meaningful only for its
	 * own pressType.
	 */
	private final int replyType;
	private final int offerType;

	public NegotiationMessage(String[] orgMessage) throws MessageTypeException {	// NegotiationMessages start with FRM (sender) (recipient(s))
																
		int i;
		
		// Only the first token is checked here; sender and receiver parsing then read fixed
		// indexes 2 and 4 directly.
		if (orgMessage.length >= 1 && orgMessage[0].equalsIgnoreCase("FRM")) {
			
			this.orgMessage = orgMessage;
			
			//---------- get sender --------------
			sender = orgMessage[2];
			
			
			//---------- get receivers --------------
			int closing = findClosingParenthesis(orgMessage, 4);
			// The receivers' opening parenthesis is expected at index 4, and the receivers are the
			// tokens strictly between it and its match: with ( FRA GER ) at indexes 4 to 7,
			// closing is 7 and the length is 7 - 4 - 1 = 2.
			receivers = new String[closing - 4 - 1];
			for (i = 0; i < receivers.length; i++){
				receivers[i] = orgMessage[4 + i + 1];
			}
			
			
			//---------- get press message --------------
			int opening = closing + 1;
			// The press block must open on the token right after the receivers' closing
			// parenthesis; its inner tokens, without the outer parentheses, become press.
			closing = findClosingParenthesis(orgMessage, opening);
			
			press = new String[closing - opening - 1];
			for (i = 0; i < press.length; i++){
				press[i] = orgMessage[opening + i + 1];
			}
			
			
			// determine sort of press (i.e. offer or reply)
			if (press[0].equalsIgnoreCase("PRP")) {
				pressType = offer;
				replyType = 0;
				
				// For PRP ( NOT ( PCE ... ) ) the keyword NOT sits at index 2 and the negated
				// offer keyword at index 4, past the inner opening parenthesis.
				if (press[2].equalsIgnoreCase("NOT")) {		// negotiation messages for not offers have an extra string between press type (i.e. PRP) and offer type
					offerType = NOToffer + encodeOfferType( press[4] );
				} else {
					offerType = encodeOfferType( press[2] );	// the offer type is the 3rd element in the press message
				}

			} else if (press[0].equalsIgnoreCase("YES")) {
				pressType = reply;
				replyType = YESreply;
				offerType = 0;
				
			} else if (press[0].equalsIgnoreCase("REJ")) {
				pressType = reply;
				replyType = REJreply;
				offerType = 0;
				
			} else if (press[0].equalsIgnoreCase("BWX")) {
				pressType = reply;
				replyType = BWXreply;
				offerType = 0;
				
			} else if (press[0].equalsIgnoreCase("HUH")) {
				pressType = reply;
				replyType = HUHreply;
				offerType = 0;
				
			} else if (press[0].equalsIgnoreCase("TRY")) {
				pressType = reply;
				replyType = TRYreply;
				offerType = 0;
				
			} else {
				throw new MessageTypeException();
			}
		}
		else
		{
			throw new MessageTypeException();
		}

	}


	// ***** ***** ***** Getter methods set ***** ***** *****
	
	public String[] getOrgMessage(){
		return orgMessage;
	}

	public String[] getPress(){
		return press;
	}

	public int getPressType(){
		return pressType;
	}

	public String[] getReceivers(){
		return receivers;
	}

	public String getSender(){
		return sender;
	}
	
	public int getReplyType() throws MessageTypeException{
		// Asking an offer for its reply type throws instead of returning the placeholder 0.
		if (getPressType() == reply) {
			return replyType;
		} else {
			throw new MessageTypeException();
		}
	}
	
	public int getOfferType() throws MessageTypeException{
		if (getPressType() == offer) {
			return offerType;
		} else {
			throw new MessageTypeException();
		}
	}
	
	
	
	// ***** ***** ***** Private methods ***** ***** *****
	
	private int encodeOfferType(String pressTypeString) {
		
		// These comparisons are case-sensitive, unlike the constructor's keyword checks; an
		// unmatched keyword falls through to return offer, which is 0.
		if (pressTypeString.equals("PCE")) {
			return NegotiationMessage.PCEoffer;

		} else if (pressTypeString.equals("ALY")) {
			return ALYoffer;

		} else if (pressTypeString.equals("DRW")) {
			return DRWoffer;

		} else if (pressTypeString.equals("SLO")) {
			return SLOoffer;

		} else if (pressTypeString.equals("NOT")) {
			return NOToffer;

		} else if (pressTypeString.equals("XDO")) {
			return XDOoffer;

		} else if (pressTypeString.equals("DMZ")) {
			return DMZoffer;

		} else if (pressTypeString.equals("AND")) {
			return ANDoffer;

		} else if (pressTypeString.equals("ORR")) {
			return ORRoffer;

		} else if (pressTypeString.equals("SCD")) {
			return SCDoffer;

		} else if (pressTypeString.equals("OCC")) {
			return OCCoffer;

		} else if (pressTypeString.equals("CHO")) {
			return CHOoffer;

		} else if (pressTypeString.equals("FOR")) {
			return FORoffer;

		} else if (pressTypeString.equals("XOY")) {
			return XOYoffer;

		} else if (pressTypeString.equals("YDO")) {
			return YDOoffer;

		} else if (pressTypeString.equals("SND")) {
			return SNDoffer;

		} else if (pressTypeString.equals("FWD")) {
			return FWDoffer;

		} else if (pressTypeString.equals("BCC")) {
			return BCCoffer;
		
		} else {
			return offer;
		}
	}
	
	
	
}
