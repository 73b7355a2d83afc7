package tornedex.pg529;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.DataFormatException;

/**
 * The Negotiator gets a queue of interpreted messages from the Tornedex-Client.
 * The Negotiator needs access to the map of the game, observe messages, check advises sent by the StrategyCore, check if all deals are
 * made and is responsible to send messages that lets the game run.
 *
 */
public class NegotiatorPG529 extends Thread implements StrategyCoreQuestioner, Serializable {

	private final long INITIAL_WAIT_TIME = 50;

	// The Negotiator gets known that there are new messages when the TORNEDEX-Client puts them in this queue
	private final ConcurrentLinkedQueue<String[]> incommingMessageQueue;

	// the strategyCore gives advises to the Negotiator. they place them in this queue.
	private PriorityBlockingQueue<MovePackage> advicesFromStrategyCore;

	// make shure that no read write conflict happens
	private final ReadWriteLock lockNewRound = new ReentrantReadWriteLock();
	private final Lock readLockNewRound = lockNewRound.readLock();		// only one method will check if a new round has started.
	private final Lock writeLockNewRound = lockNewRound.writeLock();	// Potentially many threads will unset the flag.

	// the same for advices
	private final ReadWriteLock lockNewAdvices = new ReentrantReadWriteLock();
	private final Lock readLockNewAdvices = lockNewAdvices.readLock();
	private final Lock writeLockNewAdvices = lockNewAdvices.writeLock();

	// sometimes a new turn has started
	private boolean newRound;

	// sometimes the strategyCore gave advises
	private boolean newAdvices;

	// The Negotiator has a strategy core who computes a good set of possible orders
	private StrategyCore sc;

	// The Negotiator can today not interfere, but he can get informations from his arbitrator
	private final TheStragotiator strago;

	// The opponent model, used for the fox value and the intelligence of the other powers.
	private final OpponentModelling opmod;

	// if the negotiator session starts first time, the negotiator will take some first round actions.
	private boolean firstRound;

	// if no more time is left, incomming messages are not handled any more in this round.
	private boolean noMoreTimeLeft;

	// needed for interpreting messages.
	private static final int AUS = 0, ENG = 1, FRA = 2, GER = 3, ITA = 4, RUS = 5, TUR = 6;
	/**
	 * There is one row per power, in AUS to TUR index order, naming the powers asked for peace in
	 * the opening turn.
	 */
	private static final String[][] allianceWishList = {
		{"ITA", "RUS"},
		{"GER", "TUR"},
		{"ENG", "RUS"},
		{"ITA", "FRA"},
		{"TUR", "GER"},
		{"ENG", "ITA"},
		{"RUS", "FRA"}
	};

	// we calculate the trust with fuzzy logic
	private Trust trust;

	// a move asked by the strategy core was send to the other power by the negotiator
	// if the other power has send a YES we have to add this order to "MovePackage mustDoMoves"
	// if the other power has send a REJ the move goes to "MovePackage haveNotToDoMoves".
	private Vector<Move> movesUnderNegotiation;

	// all those we have to make. updated when we agree to a move or a power agrees to our proposal.
	private MovePackage mustDoMoves;

	// all those we must not do. updated when a power rejects our proposal.
	private MovePackage haveNotToDoMoves;

	// The possible retreat moves are stored here and handed to the strategy core when the next round is handled.
	private MovePackage possibleRetreatMoves;

	// the strategyCore rates the move packages. a proposed move is accepted if its rating reaches this fraction of the best advice.
	private double thresholdGoodMove;

	// a power is only our friend when he is intelights enough.
	// we want to ally with countries with a intelligence above this threshold
	private double thresholdIntelligence;

	// if two powers are friends they have to couple these threshold
	private double thresholdFriend;

	// if two powers are enemies they have also to couple this threshold
	private double thresholdEnemy;

	// we should wait a few turns until initiate a draw.
	private int firstDRWproposal;

	// create a list of all powers a power is working with.
	private Power[] powersWorkingTogether;

	// sometime choose if i make a random move
	Random random = new Random(System.currentTimeMillis());

	// the advice was already handled after no more time was left
	private boolean sendedAfternoMoreTimeLeft;

	// number of rounds left until we repeat our PCE offers.
	int repeatPCEoffer;
	/**
	 * creates&initiates all objects.
	 *
	 * Make a new Instance of the Negotiator. Immediatelly this new method starts running.
	 */
	public NegotiatorPG529(ConcurrentLinkedQueue<String[]> incommingMessageQueue, TheStragotiator strago, OpponentModelling opmod) {
		this.strago = strago;
		this.opmod = opmod;
		this.incommingMessageQueue = incommingMessageQueue;								// from TORNEDEX-client (from the engine)
		// As a daemon thread, the negotiator does not keep the JVM alive once the other threads
		// end.
		setDaemon(true);
		newRound = false;
		advicesFromStrategyCore = new PriorityBlockingQueue<MovePackage>(100, new MovePackComp());
		newAdvices = false;
		firstRound = true;
		noMoreTimeLeft = false;
		sendedAfternoMoreTimeLeft = false;
		movesUnderNegotiation = new Vector<Move>();
		mustDoMoves = new MovePackage();
		haveNotToDoMoves = new MovePackage();
		// A random countdown of 0 to 4 rounds runs before rememberPCE repeats the peace offers.
		repeatPCEoffer = random.nextInt(5);


		// get the Hash
		java.util.Map negoParams = Config.getInstance().getNegoParams();





		// get Trust module
		{
			if(((String) negoParams.get("trust")).equals("FuzzyTrust"))
				trust = new FuzzyTrust();
			else
				trust = new FuzzyTrust();
		}

		// Each threshold is read as a string from the negotiator parameters. A missing key or
		// non-numeric text throws here, and the negotiator is not created.
		thresholdGoodMove = Double.parseDouble((String)negoParams.get("thresholdGoodMove"));
		thresholdIntelligence = Double.parseDouble((String)negoParams.get("thresholdIntelligence"));
		thresholdFriend = Double.parseDouble((String)negoParams.get("thresholdFriend"));
		thresholdEnemy = Double.parseDouble((String)negoParams.get("thresholdEnemy"));
		firstDRWproposal = Integer.parseInt((String)negoParams.get("firstDRWproposal"));
		// The configured delay is shifted by a random amount from -10 to +9 rounds. A start value
		// below zero is never decremented and never reaches the zero that proposeDRW waits for.
		// Such a negotiator never proposes a draw itself.
		firstDRWproposal = firstDRWproposal + random.nextInt(20) - 10;
		// The thread starts only after every field is set, because run() reads them straight away.
		this.start();
	}

	/**
	 * Setter for PossibleRetreatMoves.
	 *
	 * @param possibleRetreatMoves PossibleRetreatMoves.
	 */
	public void setPossibleRetreatMoves(MovePackage possibleRetreatMoves) {
		this.possibleRetreatMoves = possibleRetreatMoves;
	}

	/**
	 * Getter for PossibleRetreatMoves.
	 *
	 * @return PossibleRetreatMoves.
	 */
	public MovePackage getPossibleRetreatMoves() {
		// The retreat moves are handed out once; the field is cleared so a later round does not
		// reuse them.
		MovePackage temp = possibleRetreatMoves;
		possibleRetreatMoves = null;
		return temp;
	}

	/**
	 * the StrategyCore sends this message after he found a good set of moves.
	 * In this method we don't worry about how good our set is versus others.
	 */
	@Override
	public void newAdvicesGiven() {
		// The flag is set before the wake-up so the run thread sees the work when it resumes.
		newAdvices = true;
		newWork();
	}

	/**
	 * a sub-method of handleORDmessages. check if other power has attacked us.
	 */
	private void checkForAttackAtUs(Move move) {
		// A move counts as an attack if its target holds one of our units, or is a province where
		// isSC() is true and that we own.
		if((move.getTargetNode().isOccupied() && move.getTargetNode().getUnit().getController() == strago.getMyPower()) ||
			(move.getTargetProvince().isSC() && move.getTargetProvince().ownedBy() == strago.getMyPower())) {
			// move attacked us
			Power power = move.getPower();
			// Only a broken peace or alliance lowers trust. Any attacker is set to war either way.
			if(power.acceptedAlliance() || power.acceptedPeace()) {
				// we accepted peace or alliance

				// set to mistrust
				try {
					int pow = encodePower(power.getName());
					trust.setToMistrust(pow);
				} catch(PowerEncodingException e) {
					System.err.println("Couldn't encode Power" + power.getName() + "while handle ORD message");
				}
			}
			// The flags are cleared after the trust check, because that check reads their old
			// values.
			power.setAcceptedAlliance(false);
			power.setAcceptedPeace(false);
			power.setWar();
		}
	}

	/**
	 * this method looks into all the mustDoMoves from turns before.
	 * Decreases/Increases trust for the powers.
	 */
	private void checkPromisedMoves() {
		// Promises from the previous turn are settled here. A broken promise costs three trust
		// steps; a kept one gains only one.
		for(Move m : mustDoMoves.getMoves()) {
			String tmp = "";
			for(String string : m.getOrder()) {
				tmp += string + " ";
			}
			Power power = m.getPower();
			try {
				int pow = encodePower(power.getName());
				if(!m.getWasDone()) {
					trust.decreaseTrust(pow);
					trust.decreaseTrust(pow);
					trust.decreaseTrust(pow);
				} else {
					trust.increaseTrust(pow);
				}
			} catch(PowerEncodingException e) {
				System.err.println("Couldn't decrease Trust for" + power.getName() + "while checking if all promised moves were made");
			}
		}
	}

	/**
	 * Merges two Power arrays together and removes any doublicates.
	 * Power1 and Power2 doesn't change.
	 * The order of the original arrays is kept, power1 first.
	 *
	 * @param power1, power2 the Two arrays of Powers
	 * @return A new array with a union of the two.
	 */
	private Power[] combinePowerArrays(Power[] power1, Power[] power2) {
		Vector<Power> tmp = new Vector<Power>();
		// Duplicates within power1 are kept. Only entries of power2 already present, compared with
		// equals, are skipped.
		for(Power power: power1) {
			tmp.add(power);
		}
		for(Power p2 : power2) {
			if(!tmp.contains(p2))
				tmp.add(p2);
		}
		Power[] result = new Power[tmp.size()];
		for(int i=0 ; i<result.length ; i++) {
			result[i] = tmp.get(i);
		}
		return result;
	}

	/**
	 * Make a move out of a order.
	 *
	 * Move The move.
	 */
	private Move createMove(String[] order) {
		return new Move(order, strago.getMap(), 1.0);
	}

	/**
	 * Generates an array of all Powers that we have a acctepted alliance with.
	 */
	private Power[] generateAllianceArray() {
		Vector<Power> tmp = new Vector<Power>();
		for(Enumeration<Power> pow = strago.getMap().listOfPowers.elements(); pow.hasMoreElements();) {
			Power nextPow = pow.nextElement();
			// "UNO" is never listed. Our own power is listed if its own flags match.
			if(nextPow.acceptedAlliance() && !nextPow.getName().equals("UNO")) {
				tmp.add(nextPow);
			}
		}
		Power[] result = new Power[tmp.size()];
		for(int i=0 ; i<result.length ; i++) {
			result[i] = tmp.get(i);
		}
		return result;
	}

	/**
	 * Generates an array of all Powers that we have in war with.
	 */
	private Power[] generateEnemieArray() {
		Vector<Power> tmp = new Vector<Power>();
		for(Enumeration<Power> pow = strago.getMap().listOfPowers.elements(); pow.hasMoreElements();) {
			Power nextPow = pow.nextElement();
			if(nextPow.isInWar() && !nextPow.getName().equals("UNO")) {
				tmp.add(nextPow);
			}
		}
		Power[] result = new Power[tmp.size()];
		for(int i=0 ; i<result.length ; i++) {
			result[i] = tmp.get(i);
		}
		return result;
	}

	/**
	 * Generates an array of all Powers that we are neutral with
	 */
	private Power[] generateNeutralArray() {
		Vector<Power> tmp = new Vector<Power>();
		for(Enumeration<Power> pow = strago.getMap().listOfPowers.elements(); pow.hasMoreElements();) {
			Power nextPow = pow.nextElement();
			if(nextPow.isNeutral() && !nextPow.getName().equals("UNO")) {
				tmp.add(nextPow);
			}
		}
		Power[] result = new Power[tmp.size()];
		for(int i=0 ; i<result.length ; i++) {
			result[i] = tmp.get(i);
		}
		return result;
	}

	/**
	 * Generates an array of all Powers that we have a acctepted peace with.
	 */
	private Power[] generatePeaceArray() {
		Vector<Power> tmp = new Vector<Power>();
		for(Enumeration<Power> pow = strago.getMap().listOfPowers.elements(); pow.hasMoreElements();) {
			Power nextPow = pow.nextElement();
			if(nextPow.acceptedPeace() && !nextPow.getName().equals("UNO")) {
				tmp.add(nextPow);
			}
		}
		Power[] result = new Power[tmp.size()];
		for(int i=0 ; i<result.length ; i++) {
			result[i] = tmp.get(i);
		}
		return result;
	}

	/**
	 * Checks if the strategyCore gave us moves.
	 *
	 * true if new moves exist.
	 */
	private boolean getNewAdvices() {
		return newAdvices;
	}

	/**
	 * check is this move under negotiation
	 * if so this power has send a YES. We will now add this move to mustDoMoves.
	 *
	 * Nessage The message.
	 */
	private void handleXDOreplyYES(NegotiationMessage message) {
		String[] messageString = message.getPress();
		// A YES reply press reads "YES ( PRP ( XDO ( order ) ) )". That is six tokens before the
		// order and three closing brackets after it, so the order is 9 tokens shorter than the
		// press and starts at index 6. A 15-token press yields a 6-token order at indices 6 to 11.
		String[] order = new String[messageString.length - 9];
		for(int i=0 ; i<order.length ; i++) {
			order[i] = messageString[6+i];
		}

		String string = "";
		for(String str: order) {
			string += str + " ";
		}

		String strStr = arrayToString(order);

		Move moveToDo = null;
		for(Move m: movesUnderNegotiation) {
			if(arrayToString(m.getOrder()).equalsIgnoreCase(strStr))
				moveToDo = m;
		}
		if(moveToDo != null) {
			movesUnderNegotiation.remove(moveToDo);
			mustDoMoves.addOneMove(moveToDo);
			sc.setEssentialMoves(mustDoMoves);
		}
	}

	/**
	 * search for this move in movesUnderNegotiation. If found, move it to haveNotToDoMoves.
	 */
	private void handleXDOreplyREJ(NegotiationMessage message) {
		String[] messageString = message.getPress();
		// The layout is the same as in the YES reply: the order starts at index 6 and is 9 tokens
		// shorter than the press.
		String[] order = new String[messageString.length - 9];
		for(int i=0 ; i<order.length ; i++) {
			order[i] = messageString[6+i];
		}

		String strStr = arrayToString(order);
		Move moveToDo = null;
		for(Move m: movesUnderNegotiation) {
			if(arrayToString(m.getOrder()).equalsIgnoreCase(strStr))
				moveToDo = m;
		}
		if(moveToDo != null) {
			movesUnderNegotiation.remove(moveToDo);
			haveNotToDoMoves.addOneMove(moveToDo);
			sc.setIllegalMoves(haveNotToDoMoves);
		}
	}

	/**
	 * generate a alliance against a power we are at war with if:
	 *
	 *  - We are already allied or in peace with him
	 *  - I want this (Fox Value > Threshold)
	 *  - He is inteligent enough
	 *  - We trust him
	 *  - His units are near the units of the enemy
	 */
	private void initiateALY() {
		for(Enumeration<Power> e = strago.getMap().listOfPowers.elements(); e.hasMoreElements();) {
			Power pow = e.nextElement();
			String powStr = pow.getName();
			if(!(powStr.equals("UNO") || pow == strago.getMyPower())) {

				double friendFoeValue = opmod.getFriendFoeValue(pow, strago.getMyPower());
				try {
					int powNumber = encodePower(powStr);
					int doITrust = trust.doITrustHim(powNumber);
					// Candidates must already be allies or peace partners, above both thresholds
					// and not mistrusted.
					if((pow != strago.getMyPower())&&
					   (pow.acceptedAlliance() || pow.acceptedPeace())&&
						(friendFoeValue>thresholdFriend) &&
						(opmod.getIntelligence(pow)>thresholdIntelligence)&&
						(doITrust >= 0)) {
						// I want him as friend, he is inteligent enough, he want this too (because of thresholdFriend) and I trust him.
						for(Enumeration<Power> f = strago.getMap().listOfPowers.elements(); f.hasMoreElements();) {
							Power power = f.nextElement();
							if(power.isInWar() && !power.getName().equals("UNO")) {
								// I am fighting power "power". check if units of "pow" are near units of "power"
								boolean contact = false;
								// Contact means a unit of pow within two adjacency steps of a unit
								// of the enemy. Null nodes are skipped, and the search stops at
								// the first contact.
								for(Iterator<Unit> g = power.getUnitList().iterator(); g.hasNext() && !contact;) {
									for(Iterator<Node> h = g.next().getLocation().getAdjacentNodesList().iterator(); h.hasNext() && !contact;) {
										Node n = h.next();
										if(n!=null) {
											if(n.isOccupied() && n.getUnit().getController() == pow) {
												// the powers are directly closed to each other
												contact = true;
											} else {
												for(Iterator<Node> outerContact = n.getAdjacentNodesList().iterator(); outerContact.hasNext() && !contact;) {
													Node outerN = outerContact.next();
													if(outerN!=null && outerN.isOccupied() && outerN.getUnit().getController() == pow) {
														// the units of the powers are just 2 node away from each other
														contact = true;
													}
												}
											}
										}
									}
								}
								if(contact) {
									// I am fighting power "power" and "pow" is close to it
									// propose an alliance
									LinkedList<String> allies = new LinkedList<String>();
									allies.add(powStr);
									allies.add(strago.getMyPower().getName());
									LinkedList<String> enemies = new LinkedList<String>();
									enemies.add(power.getName());
									// One proposal is sent per enemy in contact, so a partner may
									// get several.
									proposeALY(allies, enemies);
								}
							}
						}

					}
				} catch(PowerEncodingException ex) {
					System.err.println("Couldn't encode a powerString to an integer while initiate ALY messages");
				}
			}
		}
	}

	/**
	 * Initiate a PCE with a power if:
	 *
	 *  - I am not at war with him and have no peace with him yet
	 *  - The Fox-Value is higher than threshold
	 *  - He is inteligent
	 *  - I trust him
	 */
	private void initiatePCE() {
		for(Enumeration<Power> e = strago.getMap().listOfPowers.elements(); e.hasMoreElements();) {
			Power pow = e.nextElement();
			String powStr = pow.getName();
			if(!(powStr.equals("UNO") || pow == strago.getMyPower())) {

				double friendFoeValue = opmod.getFriendFoeValue(pow, strago.getMyPower());
				try {
					int powNumber = encodePower(powStr);
					int doITrust = trust.doITrustHim(powNumber);
					// Peace is offered only to powers neither at war nor already at peace with us.
					if(pow != strago.getMyPower() &&
							!pow.isInWar() &&
							!pow.acceptedPeace() &&
							friendFoeValue>thresholdFriend &&
							opmod.getIntelligence(pow)>thresholdIntelligence &&
							doITrust >= 0)
					{
						LinkedList<String> peace = new LinkedList<String>();
						peace.add(powStr);
						peace.add(strago.getMyPower().getName());
						proposePCE(peace);
					}
				} catch(PowerEncodingException ex) {
					System.err.println("Couldn't encode " + powStr + " to an integer while initiate PCE messages");
				}
			}
		}
	}

	/**
	 * send a ALY proposal to the allies against the given enemies.
	 *
	 */
	private void proposeALY(LinkedList<String> allies, LinkedList<String> enem) {
		Vector<String> toSend = new Vector<String>();
		toSend.add("SND");
		toSend.add("(");
		for(String str : allies) {
			if(!str.equalsIgnoreCase(strago.getMyPower().getName()))
				toSend.add(str);
		}
		toSend.add(")");
		toSend.add("(");
		toSend.add("PRP");
		toSend.add("(");
		toSend.add("ALY");
		toSend.add("(");
		for(String e: allies)
			toSend.add(e);
		toSend.add(")");
		toSend.add("VSS");
		toSend.add("(");
		for(String e: enem)
			toSend.add(e);
		toSend.add(")");
		toSend.add(")");
		toSend.add(")");
		String[] send = new String[toSend.size()];
		for(int i=0 ; i<send.length ; i++) {
			send[i] = toSend.get(i);
		}
		strago.sendMessage(send);
	}

	/**
	 * propose a draw together with all powers we are in peace with.
	 */
	private void proposeDRW() {
		// Draws are proposed only in turns 0 and 2, and only once the countdown sits at exactly
		// zero.
		if(strago.getTurn() == 0
		|| strago.getTurn() == 2) {
			if(firstDRWproposal==0) {
				if(strago.PDAflag()) {
					Collection<Power> listOfPowers = strago.getMap().listOfPowers.values();
					Vector<String> allies = new Vector<String>();
					// Our own name is always included. The draw is sent only if at least one peace
					// partner that is not out joins.
					for(Power pow : listOfPowers) {
						if(pow == strago.getMyPower()) {
							allies.add(pow.getName());
						} else if(pow.acceptedPeace() && !pow.isOut() && !pow.getName().equals("UNO")) {
							allies.add(pow.getName());
						}
					}
					if(allies.size()>1) {
						sendDRW(allies);
						proposeDRWtoPowers(allies);
					}
				} else {
					// Without the PDA flag, a plain DRW is sent and each peace partner that is not
					// out is asked to propose one.
					strago.sendMessage(new String[]{"DRW"});
					Collection<Power> listOfPowers = strago.getMap().listOfPowers.values();
					for(Power pow : listOfPowers) {
						if(pow.acceptedPeace() && !pow.isOut() && pow != strago.getMyPower()) {
							strago.sendMessage(new String[]{"SND", "(", pow.getName(), ")", "(", "PRP", "(", "DRW", ")", ")"});
						}
					}
				}
			}
		}
	}

	/**
	 * Want the players to agree the draw with us.
	 */
	private void proposeDRWtoPowers(Vector<String> allies) {
		// The message has nine fixed tokens, minus one because our own name in allies is left out
		// of the receivers. The size relies on allies holding our name exactly once, as proposeDRW
		// ensures. Three allies including us give 11 slots: "SND ( A B ) ( PRP ( DRW ) )".
		String[] orders = new String[allies.size() + 9 - 1];
		int i=0;
		orders[i++] = "SND";
		orders[i++] = "(";
		for(String string : allies) {
			if(! string.equalsIgnoreCase(strago.getMyPower().getName())) {
				orders[i++] = string;
			}
		}
		orders[i++] = ")";
		orders[i++] = "(";
		orders[i++] = "PRP";
		orders[i++] = "(";
		orders[i++] = "DRW";
		orders[i++] = ")";
		orders[i++] = ")";
		strago.sendMessage(orders);
	}

	/**
	 * After a random number of rounds we repeat the PCE offer
	 * to all powers we are in peace with.
	 */
	private void rememberPCE() {
		if(repeatPCEoffer>0) {
			repeatPCEoffer--;
		} else {
			// Resets the countdown to 0 to 4 rounds before the next repetition.
			repeatPCEoffer = random.nextInt(5);
			Enumeration<Power> pows = strago.getMap().listOfPowers.elements();
			Power nextPow = null;
			while(pows.hasMoreElements()) {
				nextPow = pows.nextElement();
				// Repeated offers go to every current peace partner except us.
				if(nextPow != strago.getMyPower() && nextPow.acceptedPeace()&& !nextPow.getName().equals("UNO")) {
					// we have peace with it. propose it again
					LinkedList<String> peace = new LinkedList<String>();
					peace.add(nextPow.getName());
					peace.add(strago.getMyPower().getName());
					proposePCE(peace);
				}
			}
		}
	}

	/**
	 * Remove a power from the list of powers.
	 */
	private Power[] removePower(Power[] powers, Power toRemove) {
		boolean found = false;
		for(Power pow: powers) {
			if(pow.equals(toRemove))
				found = true;
		}
		if(found) {
			// The result is one slot shorter. With toRemove present once, the other powers keep
			// their order.
			Power[] tmp = new Power[powers.length-1];
			int index1=0;
			int index2=0;
			while(index1<tmp.length && index2<powers.length) {
				if(powers[index2].equals(toRemove)) {
					index2++;
					continue;
				}
				tmp[index1] = powers[index2];
				index1++;
				index2++;
			}
			return tmp;
		}
		return powers;
	}

	/**
	 * it is if we want a draw.
	 * Check if PDA flag is set and send a message with the powers that want a draw with us.
	 */
	private void sendDRW(List<String> powers) {
		if(strago.PDAflag()) {
			// Three extra slots hold "DRW", "(" and ")" around the listed powers.
			String message[] = new String[powers.size()+3];
			int i = 0;
			message[i++] = "DRW";
			message[i++] = "(";
			for(String str: powers)
				message[i++] = str;
			message[i++] = ")";
			strago.sendMessage(message);
		} else {
			strago.sendMessage(new String[]{"DRW"});
		}
	}

	/**
	 * Sets the flag that signals new advices from the strategyCore.
	 */
	private void setNewAdvices(boolean state) {
		newAdvices = state;
	}

	/**
	 * the game is in a new turn. We have to start the negotiation again.
	 */
	public void newRoundStarted() {
		writeLockNewRound.lock();
		try {
			newRound = true;
		} finally {
			writeLockNewRound.unlock();
		}
	}

	/**
	 * checks if a new round has started.
	 */
	private boolean getNewRound() {
		int i=0;
		readLockNewRound.lock();
		try {
			return newRound;
		} finally {
			readLockNewRound.unlock();
		}
	}

	/**
	 * we have handled the new round.
	 */
	private void setNewRound(boolean state) {
		writeLockNewRound.lock();
		try {
			newRound = state;
		} finally {
			writeLockNewRound.unlock();
		}
	}

	/**
	 * Start a while loop.
	 * Until we get interrupted we will handle messages.
	 * if nothing is to do we wait for new work.
	 *
	 * 1. new turn started? => handle new turn
	 * 2. incomming message? => handle message
	 * 3. received an advice from the strategy core? => handle advice
	 *
	 * new messages get handled only as long as there is time left
	 */
	@Override
	public void run() {
		// The steps run in a fixed order: a new round resets the negotiation state before any
		// queued message or advice is handled in the same pass.
		while(!isInterrupted()) {
			boolean handle = false;


			if(getNewRound()) {
				handle = true;
				handleNewRound();
			}
			// Once time is up, queued messages stay unhandled in the queue until handleNewRound
			// clears noMoreTimeLeft.
			if(!incommingMessageQueue.isEmpty() && !noMoreTimeLeft) {
				handle = true;
				handleMessage();
			}
			// After time runs out, advice is handled once more, but only if none was handled since
			// the round began. sendedAfternoMoreTimeLeft prevents repeats.
			if(getNewAdvices() || (noMoreTimeLeft && !sendedAfternoMoreTimeLeft)) {
				handle = true;
				if(!advicesFromStrategyCore.isEmpty()) {
					handleAdvice();
					sendedAfternoMoreTimeLeft = true;
				} else {
					// An empty advice queue just clears the flag, so the loop can go idle.
					setNewAdvices(false);
				}
			}
			// The thread idles only when none of the three steps did anything. It then waits until
			// newWork() calls notify, or a second has passed.
			if(!handle)
				noMoreWork();
		}
	}

	private void handleNewRound() {
		// This must run before mustDoMoves is replaced further down, or the previous turn's
		// promises would be discarded unchecked.
		checkPromisedMoves();
		setNewRound(false);


		if(firstDRWproposal>0) {
			firstDRWproposal = firstDRWproposal-1;
		}

		noMoreTimeLeft = false;
		sendedAfternoMoreTimeLeft = false;
		// The previous core is stopped before its replacement and a fresh advice queue are
		// created.
		if(sc!=null) {
			sc.stopComputation();
			sc.interrupt();
		}
		movesUnderNegotiation.clear();
		mustDoMoves = new MovePackage();
		haveNotToDoMoves = new MovePackage();
		setNewAdvices(false);
		// The next core is built with this fresh queue.
		advicesFromStrategyCore = new PriorityBlockingQueue<MovePackage>(100, new MovePackComp());

		Power[] allies = generateAllianceArray();
		Power[] enemies = generateEnemieArray();
		Power[] peace = generatePeaceArray();
		Power[] neutral = generateNeutralArray();


		// adjust the map for my power
		switch (Config.getInstance().getMapAdjuster()) {
			case 0: MapAdjuster.adjustMapTake1(strago.getMap(),strago.getMyPower())	; break;
			case 1: MapAdjuster.adjustMapTake2(strago.getMap(),strago.getMyPower())	; break;
			default: 									 MapAdjuster.adjustMapTake1(strago.getMap(),strago.getMyPower()); break;
		}


		// Turns 0 and 2 plan together with allies and peace partners, turns 1 and 3 with allies
		// only, and any other turn alone.
		if(  (strago.getTurn() == 0 || strago.getTurn() == 2)   ) {
			powersWorkingTogether = combinePowerArrays(allies, peace);
		} else if(  (strago.getTurn() == 3  || strago.getTurn() == 1  )   ) {
			powersWorkingTogether = allies;
		} else {
			powersWorkingTogether = new Power[]{strago.getMyPower()};
		}

		// Mistrusted powers are dropped from planning; our own power is always kept.
		powersWorkingTogether = sortOutMistrust(powersWorkingTogether);

		// Our own power is removed from the combined allies and peace list, which can include us
		// once alliedWithHimself has run.
		Power[] AdminNodde = removePower(combinePowerArrays(allies, peace), strago.getMyPower());

		try {
			// Possible retreat moves are passed on only in turns 1 and 3. getPossibleRetreatMoves
			// also clears them.
			if(strago.getTurn() == 3 || strago.getTurn() == 1) {
				sc = new StrategyCore(this,
					advicesFromStrategyCore,
					powersWorkingTogether,
					AdminNodde,
					neutral,
					enemies,
					strago.getMap(),
					strago.getYear(),
					strago.getTurn(),
					getPossibleRetreatMoves());
			} else {
				sc = new StrategyCore(this,
					advicesFromStrategyCore,
					powersWorkingTogether,
					AdminNodde,
					neutral,
					enemies,
					strago.getMap(),
					strago.getYear(),
					strago.getTurn(),
					null);
			}
		} catch(DataFormatException e) {
			// If the core cannot be built, the whole process exits.
			System.err.println("Couldn't generate StrategyCore in year " + strago.getYear() + " in turn " + strago.getTurn());
			System.out.println(e);
			System.exit(0);
		}

		sc.start();

		if(Config.getInstance().draw())
			proposeDRW();

		// The opening peace offers go out only once, in turn 0 of 1901. Every later turn 0 or 2
		// runs the regular alliance and peace checks instead.
		if(firstRound && strago.getTurn() == 0 && strago.getYear() == 1901) {
			handleFirstRound();
			firstRound = false;
		} else if(strago.getTurn() == 0 || strago.getTurn() == 2) {
			initiateALY();
			initiatePCE();
			rememberPCE();
		}

	} // ^-- handleNewRound

	private void handleFirstRound() {
		String toSend = strago.getMyPower().getName();
		try {
			// The row is picked by the encodePower index of our own power, and each listed power
			// gets its own offer.
			String[] toAsk = allianceWishList[encodePower(toSend)];
			for(int i=0;i<toAsk.length;i++) {
				String message[] = new String[]{"SND", "(", "TODO", ")", "(", "PRP", "(", "PCE", "(", toSend, "TODO", ")", ")", ")"};
				message[2] = toAsk[i];
				message[10] = toAsk[i];
				strago.sendMessage(message);
			}
		} catch(PowerEncodingException e) {
			System.err.println("Something went wrong while asking for peace in the first round");
			System.err.println(e);
			System.exit(0);
		}

	} // ^-- handleFirstRound()

	private void handleMessage() {
		String[] message = incommingMessageQueue.poll();
		String msgString = "";
		for(String str: message) {
			msgString += str + " ";
		}
		// Only FRM messages are handled; anything else is polled and dropped.
		if(message[0].equalsIgnoreCase("FRM")) {
			try {
				NegotiationMessage msg = new NegotiationMessage(message);
				// An offer goes to handleOffer and a reply to handleReply. Other types are ignored.
				if(msg.getPressType() == NegotiationMessage.offer)
					handleOffer(msg);
				else if(msg.getPressType() == NegotiationMessage.reply)
					handleReply(msg);
			} catch(MessageTypeException e) {
				System.err.println("Something went wrong while handle a incomming message");
			}
		} // ^-- If the message was FRM.
	} // ^-- handleMessage()

	private void handleOffer(NegotiationMessage msg) throws MessageTypeException {
		if(msg.getOfferType() == NegotiationMessage.XDOoffer) {
			handleXDOoffer(msg);
		} else if(msg.getOfferType() == NegotiationMessage.PCEoffer) {
			handlePCEoffer(msg);
		} else if(msg.getOfferType() == NegotiationMessage.ALYoffer) {
			handleALYoffer(msg);
		} else if(msg.getOfferType() == NegotiationMessage.DRWoffer) {
			// With draws disabled in Config, a DRW offer gets no answer at all.
			if(Config.getInstance().draw())
				handleDRWoffer(msg);
		} else if(msg.getOfferType() == NegotiationMessage.SLOoffer) {
			handleSLOoffer(msg);
		} else if (msg.getOfferType() >= NegotiationMessage.NOToffer) {
			handleNOToffer(msg);
		} else {
			// we haven't implemented a reaction on this message.. until now
			String[] receivers = new String[]{msg.getSender()};
			// Offer types without a handler are always rejected.
			sendREJanswer(msg.getPress(), receivers);
		}
	} // ^-- handleOffer()

	private void handleXDOoffer(NegotiationMessage msg) throws MessageTypeException {
		String[] receivers = new String[]{msg.getSender()};
		String[] messageString = msg.getPress();
		// An offer press reads "PRP ( XDO ( order ) )", with four tokens before the order and two
		// after. A 12-token press therefore gives a 6-token order taken from index 4.
		String[] order = new String[messageString.length - 6];
		for(int i=0 ; i<order.length ; i++) {
			order[i] = messageString[i+4];
		}
		// order[1] is the power token inside the leading unit bracket. An order for a unit that is
		// not ours is answered with BWX and is not judged.
		if(!(order[1].equalsIgnoreCase(strago.getMyPower().getName()))) {
			sendBWXanswer(messageString, receivers);
			return;
		}

		String where;
		// A bracket at order[3] means the location is itself bracketed, so the province is the
		// first token inside it. Otherwise order[3] is the province.
		if(order[3].equals("(")) {
			where = order[4];
		} else {
			where = order[3];
		}
		if(strago.getMap().listOfProvinces.get(where).getUnit() == null) {
			// there is no unit in this province that could execute the order
			sendREJanswer(messageString, receivers);
			return;
		}

		// check if message a in mustDoMoves, and than send a YES. If in HaveNotToDo, sent a REJ.
		String strStr = arrayToString(order);

		// Earlier decisions stand without re-rating: an order already promised is confirmed, and
		// one already refused is refused again.
		for(Move m: mustDoMoves.getMoves()) {
			if(arrayToString(m.getOrder()).equalsIgnoreCase(strStr)) {
				sendYESanswer(messageString, receivers);
				return;
			}
		}
		for(Move m: haveNotToDoMoves.getMoves()) {
			if(arrayToString(m.getOrder()).equalsIgnoreCase(strStr)) {
				sendREJanswer(messageString, receivers);
				return;
			}
		}

		MovePackage moveToProof = new MovePackage();
		moveToProof.addOneMove(new Move(order, strago.getMap(), 1.0));

		// An asked order must fit both the promised moves and the moves we are still proposing to
		// others.
		if(mustDoMoves.conflicts(moveToProof)) {
			// the move we were asked to do would conflict with a move we have to do. reject.
			sendREJanswer(messageString, receivers);
			return;
		} else {
			MovePackage tmpMovePackage = new MovePackage(new ArrayDeque<Move>(movesUnderNegotiation));
			if(tmpMovePackage.conflicts(moveToProof)) {
				// the move we were asked to do would conflict with a move we have to negotiate. reject.
				sendREJanswer(messageString, receivers);
				return;
			}
		}

		Move asked = new Move(order, strago.getMap(), 1.0);
		// For these move types, the order is also checked against our own advised plan before
		// trust is consulted.
		if((asked.getType()==Move.MOVE || asked.getType()==Move.SUPPORT_2_ATTACK || asked.getType()==Move.CONVOY || asked.getType()==Move.MOVE_BY_CONVOY || asked.getType()==Move.RETREAT)) {
			if(Config.getInstance().getRateMethod() == 1) {
				MovePackage tmpMovePackage = advicesFromStrategyCore.peek();
				// reject if the move would hit our own advised moves directly or indirectly
				if(tmpMovePackage != null && ((MovePackageRater.friendlyFire(asked, tmpMovePackage)) || (MovePackageRater.indirectFriendlyFire(asked, tmpMovePackage)))) {
					sendREJanswer(messageString, receivers);
					return;
				}
			} else {
				MovePackage tmpMovePackage = new MovePackage();
				tmpMovePackage.addOneMove(asked);
				if(sc.rateMovePackage(tmpMovePackage)<0) {
					sendREJanswer(messageString, receivers);
					return;
				}
			}
		}


		try {
			// A power with trust 2 is accepted and one with trust -1 is rejected outright, each in
			// three of four cases (nextInt(4) != 0). All other powers, and the random fourth case,
			// go on to the rating check.
			if(trust.doITrustHim(encodePower(receivers[0])) == 2 && random.nextInt(4)!=0) {
				// we trust him
				sendYESanswer(messageString, receivers);
				Move move = createMove(order);
				mustDoMoves.addOneMove(move);
				sc.setEssentialMoves(mustDoMoves);
				return;
			} else if(trust.doITrustHim(encodePower(receivers[0])) == -1 && random.nextInt(4)!=0) {
				// we dont trust him
				sendREJanswer(messageString, receivers);
				return;
			} else {
				MovePackage tmpMovePackage = new MovePackage();
				Move move = createMove(order);
				tmpMovePackage.addOneMove(move);

				// wir stellen jetzt anhand eines Schwellwertes fest ob wir eigentlich akzeptieren wollen.
				double minValue = 0;
				// With no advice yet the bar is zero, so any package rated at least zero passes.
				if(advicesFromStrategyCore.isEmpty()) {
					minValue = 0;
				} else {
					minValue = advicesFromStrategyCore.peek().getFitness();
				}

				if(Config.getInstance().getRateMethod() == 1) {

					boolean accept = false;
					// Under rate method 1, a move failing the distance filter leaves accept false
					// and is rejected.
					if(XDOfilter.distance(move,
											strago.getMap().getPower(receivers[0]),
											strago.getMap())) {
						MovePackage tmpMovePackage2 = advicesFromStrategyCore.peek();
						// With no advice yet there is nothing to compare against, so the move is
						// accepted.
						if(tmpMovePackage2 == null) {
							accept = true;
						} else {
							Queue<Move> tmp = tmpMovePackage2.getMovesCopy();
							boolean contain = false;
							MovePackage newPackage = new MovePackage();
							Move replacedMove=null;
							// Builds a copy of the best advice in which our move from the asked
							// source province is replaced by the asked move. If the advice already
							// holds the same order, the move is accepted unchanged.
							for(Move m: tmp) {
								if(m.getSourceProvince().getName().equals(move.getSourceProvince().getName())) {
									if(m.equalOrders(move)) {
										contain = true;
										newPackage.addOneMove(move);
										break;
									}
									replacedMove = m;
									newPackage.addOneMove(move);
								} else {
									newPackage.addOneMove(m);
								}
							}
							if(contain) {
								accept = true;
							} else {
								if(move != null && replacedMove != null) {
									newPackage.correctMoves(move, replacedMove);
									// The rebuilt advice joins the queue only if it rates at least
									// as well as the current best. Otherwise the request is
									// rejected and the asker loses trust.
									if(MovePackageRater.rateMovePackageImproved(newPackage, strago.getMap()) >= MovePackageRater.rateMovePackageImproved(tmpMovePackage2, strago.getMap())) {
										// the advice with the asked move is at least as good as before
										advicesFromStrategyCore.add(newPackage);
										accept = true;
									} else {
										// we reject because we couldn't improve the advice.
										sendREJanswer(messageString, receivers);
										trust.decreaseTrust(encodePower(receivers[0]));
										return;
									}
								} else {
									// the advice has no move from the source province of the asked move
									sendBWXanswer(messageString, receivers);
									return;
								}
							}
						}
					}
					if(accept) {
						//we can execute this move
						sendYESanswer(messageString, receivers);
						mustDoMoves.addOneMove(move);
						sc.setEssentialMoves(mustDoMoves);
						trust.increaseTrust(encodePower(receivers[0]));
					} else {
						sendREJanswer(messageString, receivers);
						trust.decreaseTrust(encodePower(receivers[0]));
					}
				} else {

					// For example, thresholdGoodMove 0.8 and a best advice fitness of 50 require a
					// rating of at least 40.
					if(sc.rateMovePackage(tmpMovePackage) >= (thresholdGoodMove*minValue)) {
						//we can execute this move
						sendYESanswer(messageString, receivers);
						mustDoMoves.addOneMove(move);
						sc.setEssentialMoves(mustDoMoves);
						trust.increaseTrust(encodePower(receivers[0]));
					} else {
						sendREJanswer(messageString, receivers);
						trust.decreaseTrust(encodePower(receivers[0]));
					}
				}
			}
		} catch(PowerEncodingException e) {
			System.err.println("Something went wrong while checking Trust and asking the StrategyCore for a XDO");
			System.err.println("Something got wrong. We don't react on the message.");
		}
	} // ^-- handleXDOoffer()

	private void handleNOToffer(NegotiationMessage msg) throws MessageTypeException {
		String sender = msg.getSender();
		// NOT offers of type 34 or 33 are accepted and put the sender at war. Any other NOT offer
		// is answered with HUH, with ERR placed before the NOT token.
		if(msg.getOfferType()== 34 || msg.getOfferType()==33) {
			strago.getMap().getPower(sender).setAcceptedAlliance(false);
			strago.getMap().getPower(sender).setAcceptedPeace(false);
			strago.getMap().getPower(sender).setWar(true);
			sendYESanswer(msg.getPress(), new String[]{sender});
		} else {
			Vector<String> toSend = new Vector<String>();
			toSend.add("SND");
			toSend.add("(");
			for(String string: new String[]{sender}) {
				toSend.add(string);
			}
			toSend.add(")");
			toSend.add("(");
			toSend.add("HUH");
			toSend.add("(");
			for(String string: msg.getPress()) {
				if(string.equals("NOT")) {
					toSend.add("ERR");
					toSend.add("NOT");
				} else {
					toSend.add(string);
				}
			}
			toSend.add(")");
			toSend.add(")");
			String push[] = new String[toSend.size()];
			for(int i=0 ; i<push.length ; i++) {
				push[i] = toSend.get(i);
			}
			strago.sendMessage(push);
		}

	} // ^-- handleNOTMessage

	private void handleSLOoffer(NegotiationMessage msg) throws MessageTypeException {
		Vector<String> toSend = new Vector<String>();
		toSend.add("SND");
		toSend.add("(");
		String[] receivers=new String[]{msg.getSender()};
		for(String string: receivers) {
			toSend.add(string);
		}
		toSend.add(")");
		toSend.add("(");
		toSend.add("HUH");
		toSend.add("(");
		for(String string: msg.getPress()) {
			// SLO is never accepted. The whole press is echoed in a HUH, with ERR before the SLO
			// token.
			if(string.equals("SLO")) {
				toSend.add("ERR");
				toSend.add("SLO");
			} else {
				toSend.add(string);
			}
		}
		toSend.add(")");
		toSend.add(")");
		String push[] = new String[toSend.size()];
		for(int i=0 ; i<push.length ; i++) {
			push[i] = toSend.get(i);
		}
		strago.sendMessage(push);
	} // ^-- handleSLOoffer()

	private void handleDRWoffer(NegotiationMessage msg) throws MessageTypeException {
		// get the sender
		String[] receivers = new String[]{msg.getSender()};
		String[] messageString = msg.getPress();
		// check first if we want the game to be end;
		if(messageString[3].equals(")")) {
			// there is a empty list of receipents in press
			LinkedList<String> toSend = new LinkedList<String>();
			for(String string: receivers)
				toSend.add(string);
			// The parties are the sender plus every receiver, without duplicates. A single party
			// at war or mistrusted rejects the whole draw; our own name is skipped in the check.
			for(String sender: msg.getReceivers())
				if(!toSend.contains(sender))
					toSend.add(sender);
			for(String sender: toSend) {
				try {
					int senderNumber = encodePower(sender);
					Power pow = strago.getMap().getPower(sender);
					if(!(sender.equals(strago.getMyPower().getName())) && (pow.isInWar() || trust.doITrustHim(senderNumber) < 0)) {
						// we are at war or trust the others too less. we dont agree.
						sendREJanswer(messageString, receivers);
						return;
					}
				} catch(PowerEncodingException e) {
					System.err.println("Could not check if we are in war with " + sender + " or if we mistrust him while handle a DRW offer. Send a REJ");
					sendREJanswer(messageString, receivers);
					return;
				}
			}
			// Agreeing also sends our own DRW with the same list of parties.
			sendYESanswer(messageString, receivers);
			sendDRW(toSend);
		} else {
			LinkedList<String> draw = new LinkedList<String>();
			int i=4;
			while(!messageString[i].equals(")")) {
				draw.add(messageString[i++]);
			}
			// The sender and all receivers join the listed powers, so the draw has to suit each of
			// them too.
			for(String string: receivers) {
				if(!draw.contains(string))
					draw.add(string);
			}
			for(String sender: msg.getReceivers())
				if(!draw.contains(sender))
					draw.add(sender);
			LinkedList<String> rightPeoples = new LinkedList<String>();
			for(String sender: draw) {
				if(sender.equalsIgnoreCase(strago.getMyPower().getName())) {
					rightPeoples.add(sender);
				} else {
					Power pow = strago.getMap().getPower(sender);
					try {
						int senderNumber = encodePower(sender);
						if(!pow.isInWar() && trust.doITrustHim(senderNumber) >= 0) {
							rightPeoples.add(sender);
						}
					} catch(PowerEncodingException e) {
						System.err.println("Could not encode power " + sender + " while checking if we want a draw with him during handle a drw offer");
					}
				}
			}
			// Every listed party must pass the check; otherwise the offer is rejected.
			if(rightPeoples.size() == draw.size()) {
				// looks like we want to have draw
				sendYESanswer(messageString, receivers);
				sendDRW(rightPeoples);
			} else {
				sendREJanswer(messageString, receivers);
			}
		}
	} // ^-- handleDRWOffer()

	private void handleALYoffer(NegotiationMessage msg) throws MessageTypeException {
		String[] receivers = new String[]{msg.getSender()};
		String[] messageString = msg.getPress();
		Vector<String> powers = new Vector<String>();
		Vector<String> aliedAgainst = new Vector<String>();

		// The press layout is "PRP ( ALY ( allies ) VSS ( enemies ) )". Allies start at index 4
		// and run up to the first closing bracket.
		int i=4;
		while(!messageString[i].equals(")")) {
			powers.add(messageString[i++]);
		}
		// Skips the ")", "VSS" and "(" tokens so i lands on the first enemy.
		i+=3;
		while(!messageString[i].equals(")")) {
			aliedAgainst.add(messageString[i++]);
		}
		boolean senderInBoth = true;
		for(String sender: receivers) {
			boolean senderInPow = false;
			for(String string: powers) {
				senderInPow = (senderInPow || sender.equalsIgnoreCase(string));
			}
			senderInBoth = (senderInBoth && senderInPow);
		}

		// A sender that does not list itself among the allies is rejected and loses trust.
		if(!senderInBoth) {
			// should reject this offer, as sender is not included in the allied powers.
			sendREJanswer(messageString, receivers);
			for(String sender: receivers) {
				try {
					int send = encodePower(sender);
					trust.decreaseTrust(send);
				} catch(PowerEncodingException e) {
					System.err.println("Could not decrease trust for " + sender + " while handle a aly offer of him.");
				}
			}
			return;
		} else {
			// check if we could generate the allies against powers
			Vector<String> realAlliesAgainst = new Vector<String>();
			for(String string: aliedAgainst) {
				Power power = strago.getMap().getPower(string);
				// An enemy is accepted if we are at war with it. Otherwise it must be neither ally
				// nor peace partner, not us, and have a fox value below thresholdEnemy.
				if(power.isInWar() || (!power.acceptedAlliance() && !power.acceptedPeace() && power != strago.getMyPower() && opmod.getFriendFoeValue(power, strago.getMyPower())<thresholdEnemy)) {
					realAlliesAgainst.add(power.getName());
				}
			}
			Vector<String> realAlies = new Vector<String>();
			for(String sender: powers) {
				if(sender.equalsIgnoreCase(strago.getMyPower().getName())) {
					realAlies.add(sender);
				} else {
					Power pow = strago.getMap().getPower(sender);
					try {
						int senderNumber = encodePower(sender);
						// An ally is accepted if already at peace or allied with us. Otherwise it
						// must be intelligent enough, friendly enough, not at war and not
						// mistrusted.
						if(pow.acceptedPeace() || pow.acceptedAlliance() || ((opmod.getIntelligence(pow)>thresholdIntelligence) && (opmod.getFriendFoeValue(pow, strago.getMyPower())>thresholdFriend) && !pow.isInWar() && trust.doITrustHim(senderNumber) >=0 )) {
							realAlies.add(sender);
						}
					} catch(PowerEncodingException e) {
						System.err.println("Could not encode power " + sender + " while checking if we want a alliance with him during handle a aly offer");
					}
				}
			}
			// Every named ally and enemy must pass. On YES, the allies (us included) get the
			// alliance flag and the enemies the war flag.
			if((realAlies.size() == powers.size()) && (realAlliesAgainst.size() == aliedAgainst.size())) {
				sendYESanswer(messageString, receivers);
				for(String string: realAlies) {
					strago.getMap().getPower(string).setAcceptedAlliance();
				}
				for(String string: realAlliesAgainst) {
					strago.getMap().getPower(string).setWar();
				}
			} else {
				sendREJanswer(messageString, receivers);
			}
			return;
		}

	} // ^-- handleALYoffer()

	private void handlePCEoffer(NegotiationMessage msg) throws MessageTypeException {
		String[] receivers = new String[]{msg.getSender()};
		String[] messageString = msg.getPress();
		// The press reads "PRP ( PCE ( powers ) )", so the power list is six tokens shorter than
		// the press and starts at index 4.
		String[] peace = new String[messageString.length - 6];
		for(int i=0 ; i<peace.length ; i++) {
			peace[i] = messageString[i+4];
		}
		boolean senderInPeace = true;
		for(String sender: receivers) {
			boolean senderInPow = false;
			for(String string: peace) {
				senderInPow = (senderInPow || sender.equalsIgnoreCase(string));
			}
			senderInPeace = (senderInPeace && senderInPow);
		}
		// The rule matches the one for alliances: the sender must be on the peace list.
		if(!senderInPeace) {
			// should reject this offer, as sender is not included in the peace calculation set.
			sendREJanswer(messageString, receivers);
			for(String sender: receivers) {
				try {
					int send = encodePower(sender);
					trust.decreaseTrust(send);
				} catch(PowerEncodingException e) {
					System.err.println("Could not decrease trust for " + sender + " while handle a pce offer of him.");
				}
			}
			return;
		} else {
			LinkedList<String> realPeace = new LinkedList<String>();
			boolean accept = true;
			for(String sender: peace) {
				if(sender.equalsIgnoreCase(strago.getMyPower().getName())) {
					realPeace.add(sender);
				} else {
					Power pow = strago.getMap().getPower(sender);
					try {
						int senderNumber = encodePower(sender);
						if(pow.acceptedPeace() || pow.acceptedAlliance() || ((opmod.getIntelligence(pow)>thresholdIntelligence) && (opmod.getFriendFoeValue(pow, strago.getMyPower())>thresholdFriend) && !pow.isInWar() && trust.doITrustHim(senderNumber) >=0 )) {
							realPeace.add(sender);
						} else {
							accept = false;
						}
					} catch(PowerEncodingException e) {
						System.err.println("Could not encode power " + sender + " while checking if we want peace with him during handle a pce offer");
						accept = false;
					}
				}
			}
			if(accept) {
				sendYESanswer(messageString, receivers);
				// Every listed power gets the peace flag, our own included.
				for(String string: peace) {
					strago.getMap().getPower(string).setAcceptedPeace();
				}
				return;
			} else {
				sendREJanswer(messageString, receivers);
				return;
			}
		}

	} // ^-- handlePCEoffer()

	private void proposePCE(LinkedList<String> peacePowers) {
		// Every power appears twice, once as receiver and once in the PCE list, around eleven
		// fixed tokens. One slot is taken off because our own name is dropped from the receivers.
		// Callers pass our name plus one other power X, giving 2*2+10 = 14 slots: "SND ( X ) ( PRP
		// ( PCE ( X and our name ) ) )".
		String[] orders = new String[2*peacePowers.size() + 11 - 1];
		int i=0;
		orders[i++] = "SND";
		orders[i++] = "(";
		for(String string : peacePowers) {
			if(! string.equalsIgnoreCase(strago.getMyPower().getName())) {
				orders[i++] = string;
			}
		}
		orders[i++] = ")";
		orders[i++] = "(";
		orders[i++] = "PRP";
		orders[i++] = "(";
		orders[i++] = "PCE";
		orders[i++] = "(";
		for(String powStr: peacePowers)
			orders[i++] = powStr;
		orders[i++] = ")";
		orders[i++] = ")";
		orders[i++] = ")";

		String mes = "";
		for(String str: orders)
			mes+=str + " ";
		strago.sendMessage(orders);
	} // ^-- proposePCE()

	private void handleReply(NegotiationMessage msg) throws MessageTypeException {
		// A YES reply applies accepted XDO, PCE and ALY proposals. The other press kinds are
		// received without effect.
		if(msg.getReplyType() == NegotiationMessage.YESreply) {
			// get the message string
			String[] messageString = msg.getPress();

			if(messageString.length>4 && messageString[4].equalsIgnoreCase("XDO")) {
				handleXDOreplyYES(msg);
			} else if(messageString.length>4 && messageString[4].equalsIgnoreCase("PCE")) {
				String sender = msg.getSender();
				strago.getMap().getPower(sender).setAcceptedPeace();
				strago.getMap().getPower(sender).setWar(false);
			} else if(messageString.length>4 && messageString[4].equalsIgnoreCase("ALY")) {
				String sender = msg.getSender();
				strago.getMap().getPower(sender).setAcceptedPeace();
				strago.getMap().getPower(sender).setAcceptedAlliance();
				strago.getMap().getPower(sender).setWar(false);
			} else if((messageString.length>4 && messageString[4].equalsIgnoreCase("DRW")) ||
						 (messageString.length>4 && messageString[4].equalsIgnoreCase("SLO")) ||
						 (messageString.length>4 && messageString[4].equalsIgnoreCase("NOT")) ||
						 (messageString.length<5 || messageString[4].equalsIgnoreCase("DMZ"))) {
			}

		} else if(msg.getReplyType() == NegotiationMessage.TRYreply) {
		} else if (msg.getReplyType() == NegotiationMessage.HUHreply) {
			// HUH only withdraws a rejected XDO; TRY is ignored.
			String[] messageString = msg.getPress();
			if(messageString.length>4 && messageString[4].equalsIgnoreCase("XDO")) {
				handleXDOreplyREJ(msg);
			}
		} else {
			String[] messageString = msg.getPress();

			// Every other reply type is treated as a refusal. An XDO moves to the refused list,
			// and a refused PCE puts the sender at war.
			if(messageString.length>4 && messageString[4].equalsIgnoreCase("XDO")) {
				handleXDOreplyREJ(msg);
			} else if(messageString.length>4 && messageString[4].equalsIgnoreCase("PCE")) {
				String sender = msg.getSender();
				strago.getMap().getPower(sender).setAcceptedPeace(false);
				strago.getMap().getPower(sender).setAcceptedAlliance(false);
				strago.getMap().getPower(sender).setWar();
			} else if((messageString.length>4 && messageString[4].equalsIgnoreCase("ALY")) ||
							(messageString.length>4 && messageString[4].equalsIgnoreCase("DRW")) ||
							 (messageString.length>4 && messageString[4].equalsIgnoreCase("SLO")) ||
							 (messageString.length>4 && messageString[4].equalsIgnoreCase("NOT")) ||
							 (messageString.length<5 || messageString[4].equalsIgnoreCase("DMZ"))) {
			}
		}
	} // ^-- handleReply()

	/**
	 * the StrategyCore gave us a moves.
	 * send a message to ask the neighbours.
	 */
	private void handleAdvice() {
		// the highest rated package is at the top
		MovePackage tmpMovePackage = advicesFromStrategyCore.peek();
		// peek keeps the best advice in the queue, because handleXDOoffer and handleORD compare
		// against it later.
		setNewAdvices(false);
		if(tmpMovePackage != null) {
			for(Move m: tmpMovePackage.getMovesCopy()) {

				Power power = m.getPower();
				// Only moves of other powers are proposed, only while time is left, and never
				// twice. Promised, refused and pending orders are skipped.
				if(power != strago.getMyPower() && !noMoreTimeLeft && !mustDoMoves.containsOrder(m) && !haveNotToDoMoves.containsOrder(m) && !((new MovePackage(new ArrayDeque<Move>(movesUnderNegotiation))).containsOrder(m))) {
					if(XDOfilter.distance(m, strago.getMyPower(), strago.getMap())) {
						// Moves with negative fitness are not proposed.
						if(m.getFitness()>=0) {
							String[] order = m.getOrder();

							// Twelve fixed tokens surround the order: nine for "SND ( power ) (
							// PRP ( XDO (" and three closing brackets. An order of 6 tokens gives
							// 18 slots, with the order at indices 9 to 14 and the brackets at 15
							// to 17.
							String[] surround = new String[9 + order.length + 3];
							surround[0] = "SND";
							surround[1] = "(";
							surround[2] = power.getName();
							surround[3] = ")";
							surround[4] = "(";
							surround[5] = "PRP";
							surround[6] = "(";
							surround[7] = "XDO";
							surround[8] = "(";
							for(int i=0 ; i<order.length ; i++) {
								surround[9+i] = order[i];
							}
							surround[surround.length-1] = ")";
							surround[surround.length-2] = ")";
							surround[surround.length-3] = ")";

							strago.sendMessage(surround);
							// The move is recorded as pending, so a YES or REJ reply can find it
							// by its order string.
							movesUnderNegotiation.add(m);
						}
					}
				}
			}
			String[] send = tmpMovePackage.getSUBmessage(strago.getMyPower());
			String get = "";
			for(String s: send)
				get += s + " ";
			// The SUB message goes out only if it holds more than one token. Unlike the XDO
			// proposals, it is also sent after time runs out.
			if(send.length>1)
				strago.sendMessage(send);
		} else {
			System.err.println("Advice was null.");
		}
	} // ^-- handleAdvice()

	/**
	 * send a BWX message to a power as answer.
	 */
	private void sendBWXanswer(String[] prpMessage, String[] receivers) throws MessageTypeException {
		sendAnswer("BWX", prpMessage, receivers);
	}

	/**
	 * send a REJ message to a power as answer.
	 */
	private void sendREJanswer(String[] prpMessage, String[] receivers) throws MessageTypeException {
		sendAnswer("REJ", prpMessage, receivers);
	}

	/**
	 * send a YES message to a power as answer.
	 */
	private void sendYESanswer(String[] prpMessage, String[] receivers) throws MessageTypeException {
		sendAnswer("YES", prpMessage, receivers);
	}

	/**
	 * not really nice, but this is a method to just send a message.
	 */
	private void sendAnswer(String command, String[] prp, String[] receivers) throws MessageTypeException {
		// Only proposals can be answered. Any press not starting with PRP raises
		// MessageTypeException, which the handlers pass up to handleMessage.
		if(prp[0].equalsIgnoreCase("PRP")) {
			int i = 0;

			// Three extra slots hold the command, an opening bracket and a closing bracket around
			// the original press.
			String[] params = new String[prp.length + 3];
			i=0;
			params[i++] = command;
			params[i++] = "(";
			for(int j=0 ; j<prp.length ; j++)
				params[i++] = prp[j];
			params[i++] = ")";

			// sending the message
			String[] mes = new String[5 + params.length + receivers.length];
			i=0;
			mes[i++] = "SND";
			mes[i++] = "(";
			for(int j=0 ; j<receivers.length ; j++)
				mes[i++] = receivers[j];
			mes[i++] = ")";
			mes[i++] = "(";
			for(int j=0 ; j<params.length ; j++)
				mes[i++] = params[j];
			mes[i++] = ")";

			String out = "";
			for(String string: mes)
				out += string + " ";
			strago.sendMessage(mes);
		} else {
			System.err.println("throw new MessageTypeException()");
			throw new MessageTypeException();
		}
	} // sendAnswer

	/**
	 * When no more time is left the negotiator recieves this message.
	 * Now he has to stop all calculations.
	 */
	public void noMoreTimeLeft() {
		// Stops the core's computation first, then wakes the run thread so the final advice
		// handling in run() can happen.
		noMoreTimeLeft = true;
		sc.stopComputation();
		newWork();
	}

	/**
	 * encode power names to numbers
	 */
	private int encodePower(String power) throws PowerEncodingException {
		// Matching ignores case. The indices select rows of allianceWishList and are the numbers
		// handed to Trust. Any other name, "UNO" included, throws PowerEncodingException.
		if(power.equalsIgnoreCase("AUS")) {
			return AUS;
		} else if(power.equalsIgnoreCase("ENG")) {
			return ENG;
		} else if(power.equalsIgnoreCase("FRA")) {
			return FRA;
		} else if(power.equalsIgnoreCase("GER")) {
			return GER;
		} else if(power.equalsIgnoreCase("ITA")) {
			return ITA;
		} else if(power.equalsIgnoreCase("RUS")) {
			return RUS;
		} else if(power.equalsIgnoreCase("TUR")) {
			return TUR;
		} else {
			throw new PowerEncodingException(power);
		}
	} // ^-- encodePower()

	/**
	 * just the opposit of encodePower
	 */
	private String decodePower(int power) throws PowerEncodingException {
		switch(power) {
			case AUS: return "AUS";
			case ENG: return "ENG";
			case FRA: return "FRA";
			case GER: return "GER";
			case ITA: return "ITA";
			case RUS: return "RUS";
			case TUR: return "TUR";
			default: throw new PowerEncodingException(power);
		}
	} // ^-- decodePower()

	/**
	 * create a String out of a array of strings.
	 */
	private String arrayToString(Object[] array) {
		// Tokens are joined without separators, so ["A","BC"] and ["AB","C"] give the same string.
		String strStr = "";
		for(int i=0 ; i<array.length ; i++) {
			strStr += array[i] + "";
		}
		return strStr;
	}

	/**
	 * wakes up the waiting negotiator thread when there is new work
	 */
	public synchronized void newWork() {
		// Wakes the run thread if it waits in noMoreWork. Both methods lock this object.
		notify();
	}

	/**
	 * the current thread stops until there is more work to do, a second at the most: work that
	 * came in after the run loop looked for it and before this wait is then not missed.
	 */
	private synchronized void noMoreWork() {
		try {
			// An interrupt during wait clears the thread's interrupt status. interrupt() sets it
			// again so the run loop ends.
			wait(1000);
		} catch(InterruptedException e) {interrupt();}
	}

	/**
	 * we want alliance with ourself.
	 */
	public void alliedWithHimself() {
		strago.getMyPower().setAcceptedAlliance();
	}

	/**
	 * check if the message came from a power we allied with.
	 * check if this power has destroyed our plans.
	 */
	public void handleORD(OrdMessage message) {
		// first we check is this move from our list we have to do. If so, marked this move as done and return

		Move move = message.getMove();

		String[] allOrder = move.getOrder();
		String c = "";
		for(String s: allOrder)
			c += s + " ";

		// Orders are compared as concatenated token strings, ignoring case. A match with a
		// promised order marks it kept for checkPromisedMoves and skips the attack check.
		String strStr = arrayToString(move.getOrder());
		for(Move m: mustDoMoves.getMoves()) {
			if(strStr.equalsIgnoreCase(arrayToString(m.getOrder()))) {
				// found a order of our own. mark this move as done and return
				m.setWasDone(true);
				return;
			}
		}

		// Only orders of other powers with these types are inspected for attacks.
		if((move.getPower() != strago.getMyPower()) &&
			 ((move.getType() == Move.MOVE) ||
			  (move.getType() == Move.RETREAT) ||
			  (move.getType() == Move.SUPPORT_2_ATTACK) ||
			  (move.getType() == Move.CONVOY) ||
			  (move.getType() == Move.MOVE_BY_CONVOY))) {
			// a move of another power that might hurt us

			Power[] powers = powersWorkingTogether;

			boolean againstUs = false;

			// powersWorkingTogether is first set in handleNewRound, so this loop needs a round to
			// have been handled.
			for(Power power: powers)
				if(power.equals(move.getPower())) {
					againstUs = true;
					break;
				}

			// Partners get the benefit of the doubt. Their order counts as an attack only if it
			// hits our advised moves (rate method 1) or rates below zero. Orders of any other
			// power go straight to the attack check.
			if(againstUs) {
				if(Config.getInstance().getRateMethod() == 1) {
					MovePackage tmpMovePackage = advicesFromStrategyCore.peek();
					strago.getMyPower().setAcceptedAlliance();
					if(tmpMovePackage != null && ((MovePackageRater.friendlyFire(move, tmpMovePackage)) || MovePackageRater.indirectFriendlyFire(move, tmpMovePackage))) {
						checkForAttackAtUs(move);
					}
				} else {
					// we just believe the rating of the move
					MovePackage tmpMovePackage = new MovePackage();
					tmpMovePackage.addOneMove(move);
					if(sc.rateMovePackage(tmpMovePackage)<0) {
						checkForAttackAtUs(move);
					}
				}
			} else {
				// the power that attacked us is not known as powerWorkTogether with us
				// we act immidiatelly, dont check the moves.
				checkForAttackAtUs(move);
			}
		}
	} // ^-- handleORD()

	/**
	 * we take an array of powers and give back an array of powers.
	 * if a mistrusted power is between the elements it will be deleted.
	 */
	private Power[] sortOutMistrust(Power[] toSort) {
		// at first we have to count the powers we will accept.
		int length = 0;
		// Two passes apply the same test: the first sizes the array and the second fills it, so
		// both conditions must stay identical. Our own power is always kept, and a power whose
		// name fails encoding is dropped.
		for(Power pow: toSort) {
			// load trust
			try {
				if(trust.doITrustHim(encodePower(pow.getName())) >= 0 || pow.getName().equals(strago.getMyPower().getName())) {
					// we can do business with him. we count the power.
					length++;
				}
			} catch(PowerEncodingException e) {
				System.err.println("Can't encode " + pow.getName() + " while sortOutMistrust");
			}
		}
		Power[] sorted = new Power[length];

		int index=0;
		for(Power pow: toSort) {
			try {
				if(trust.doITrustHim(encodePower(pow.getName())) >= 0 || pow.getName().equals(strago.getMyPower().getName())) {
					// we enter this power
					sorted[index++] = pow;
				}
			} catch(PowerEncodingException e) {
				System.err.println("Can't encode " + pow.getName() + " while sortOutMistrust");
			}
		}
		return sorted;
	} // ^-- sortOutMistrust()

	private boolean testConflict(MovePackage mustDo, MovePackage otherMoves, Move newMove) {
		Queue<Move> que = mustDo.getMovesCopy();
		que.add(newMove);
		MovePackage pack = new MovePackage((new ArrayDeque<Move>(que)));
		return otherMoves.conflicts(pack);
	} // ^-- testConflict()

	private void allyForParamtest() {
		if(strago.getMyPower().getName().equals("GER")) {
			Power pow = strago.getMap().getPower("AUS");
			pow.setAcceptedAlliance();
			pow.setAcceptedPeace();
		} else if(strago.getMyPower().getName().equals("AUS")) {
			Power pow = strago.getMap().getPower("GER");
			pow.setAcceptedAlliance();
			pow.setAcceptedPeace();
		}
	} // ^-- allyForTests
}
