/*
 * Computes suggested orders for the powers of an alliance on a background thread and adds them, as
 * MovePackage objects, to a priority queue it shares with its caller. The constructor checks the
 * year and phase and builds the list of valid province codes. run then repeatedly does the work
 * for the current phase: move planning, retreat selection, or build and removal planning. Move
 * planning builds a greedy package unit by unit through findReachableNodes, sortNodes and
 * createMove, may seed an evolutionary search with it, and merges in the caller's essential moves;
 * reactToEA later queues the search results after repairing illegal moves. The public setters
 * change the essential and illegal move packages that every step reads, and request a new
 * computation by clearing stopWorkLocal.
 */
package tornedex.pg529;

import ea.EA;
import ea.EADoneListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.zip.DataFormatException;

/**
 * Registered as listener on each EA it creates, so reactToEA is called back when a search
 * finishes, in addition to the work this thread does in run.
 */
public class StrategyCore extends Thread implements EADoneListener{
	
	/**
	 * Owned by the caller and shared with it. This class adds advice and, in setEssentialMoves,
	 * clears it; the order in which the caller sees packages comes from the queue's own ordering,
	 * which is not set here.
	 */
	private final PriorityBlockingQueue<MovePackage> advicesForCaller;
	/**
	 * Told through newAdvicesGiven whenever run or reactToEA leaves advice in the queue.
	 */
	private final StrategyCoreQuestioner questioner;
	/**
	 * Checked to be at least 1901 in the constructor; 1901 together with phase 0 selects the
	 * scripted opening in computeOrders.
	 */
	private int year;
	/**
	 * Fixed range 0 to 4, checked in the constructor: 0 and 2 plan moves, 1 and 3 pick retreats, 4
	 * plans builds or removals; phase 2 also changes HOLD ratings in rateMove.
	 */
	private int phase;
	
	/**
	 * Ends the outer loop of run for good once set by stopComputation.
	 */
	private boolean stopWorkGlobal = false;
	/**
	 * Starts false, so the first pass of run computes once before sleeping.
	 */
	private boolean stopWorkLocal = false;
	
	private Map map;
	
	/**
	 * Orders the caller requires. Their units are left out of planning, and the moves are merged
	 * into every package that is queued.
	 */
	private MovePackage essentialMoves;
	private MovePackage wishedMoves;
	/**
	 * Orders that must not appear; compared field by field in isIllegalMove and by equals in the
	 * repair helpers.
	 */
	private MovePackage illegalMoves;
	/**
	 * Candidate retreats from which the retreat phases pick one per allied unit; may be null,
	 * which gives an empty package.
	 */
	private MovePackage suggestedRetreats;
	
	/**
	 * Becomes true with the first accepted setEssentialMoves call and is never reset; it gates the
	 * unit filtering and the 1901 opening.
	 */
	private boolean bEssentialMoves = false;
	private boolean bWishedMoves = false;
	private boolean bIllegalMoves = false;

	/**
	 * Powers grouped by relation to the alliance. isPowerEnemy and isPowerNeutral compare by name,
	 * while isPowerInPowerArray and the unit checks use equals.
	 */
	private Power[] alliance;
	private Power[] friends;
	private Power[] neutral;
	private List<Power> neutralList;
	private Power[] enemies;
	private List<Power> enemiesList;

	/**
	 * Created unstarted in the constructor. computeOrders replaces it once it has run;
	 * stopComputation always stops the instance current at that moment.
	 */
	private EA ea;
	/**
	 * Filled by computeInitialMoves and read by helperGenerateInitialMove for support orders, so a
	 * supported move must be added before the support that refers to it.
	 */
	private MovePackage initialMoves;
	
	/**
	 * Whitelist of 75 province codes, used only to check the codes of the scripted opening orders.
	 */
	private List<String> provinces;
	
	/**
	 * Throws DataFormatException for a phase outside 0 to 4 or a year before 1901. The phase is
	 * checked first, so phase 7 in year 1800 reports the phase error. The move packages and the EA
	 * are only created after both checks pass.
	 */
	public StrategyCore(StrategyCoreQuestioner questioner, 
			PriorityBlockingQueue<MovePackage> advicesForCaller,
			Power[] alliance, 
			Power[] friends,
			Power[] neutral,
			Power[] enemies,
			Map map,
			int year, 
			int phase,
			MovePackage suggestedRetreats) throws DataFormatException{
		super();
		this.advicesForCaller = advicesForCaller;
		this.questioner = questioner;
		this.map = map;
		this.year = year;
		this.phase = phase;
		this.suggestedRetreats = suggestedRetreats;
		
		this.alliance = alliance;
		this.neutralList = new LinkedList<Power>();
		this.enemiesList = new LinkedList<Power>();
		
		
		this.friends = friends;
		this.neutral = neutral;
		// Copies the neutral and enemy arrays into lists, keeping their order; the index runs from
		// 1 and reads element i-1.
		for(int i = 1; i <= neutral.length; i++){
			neutralList.add(neutral[i-1]);
		}
		this.enemies = enemies;
		for(int i = 1; i <= enemies.length; i++){
			enemiesList.add(enemies[i-1]);
		}
		
		
		// Phase range check wraps the year check, so the year is only examined for a valid phase.
		if(this.phase >= 0 && this.phase <= 4){
			if(this.year >= 1901){
				provinces = new ArrayList<String>();
				
				provinces.add("ADR");
				provinces.add("AEG");
				provinces.add("ALB");
				provinces.add("ANK");
				provinces.add("APU");
				provinces.add("ARM");
				provinces.add("BAL");
				provinces.add("BAR");
				provinces.add("BEL");
				provinces.add("BER");
				provinces.add("BLA");
				provinces.add("BOH");
				provinces.add("BRE");
				provinces.add("BUD");
				provinces.add("BUL");
				provinces.add("BUR");
				provinces.add("CLY");
				provinces.add("CON");
				provinces.add("DEN");
				provinces.add("EAS");
				provinces.add("ECH");
				provinces.add("EDI");
				provinces.add("FIN");
				provinces.add("GAL");
				provinces.add("GAS");
				provinces.add("GOB");
				provinces.add("GOL");
				provinces.add("GRE");
				provinces.add("HEL");
				provinces.add("HOL");
				provinces.add("ION");
				provinces.add("IRI");
				provinces.add("KIE");
				provinces.add("LON");
				provinces.add("LVN");
				provinces.add("LVP");
				provinces.add("MAO");
				provinces.add("MAR");
				provinces.add("MOS");
				provinces.add("MUN");
				provinces.add("NAF");
				provinces.add("NAO");
				provinces.add("NAP");
				provinces.add("NTH");
				provinces.add("NWG");
				provinces.add("NWY");
				provinces.add("PAR");
				provinces.add("PIC");
				provinces.add("PIE");
				provinces.add("POR");
				provinces.add("PRU");
				provinces.add("ROM");
				provinces.add("RUH");
				provinces.add("RUM");
				provinces.add("SER");
				provinces.add("SEV");
				provinces.add("SIL");
				provinces.add("SKA");
				provinces.add("SMY");
				provinces.add("SPA");
				provinces.add("STP");
				provinces.add("SWE");
				provinces.add("SYR");
				provinces.add("TRI");
				provinces.add("TUN");
				provinces.add("TUS");
				provinces.add("TYR");
				provinces.add("TYS");
				provinces.add("UKR");
				provinces.add("VEN");
				provinces.add("VIE");
				provinces.add("WAL");
				provinces.add("WAR");
				provinces.add("WES");
				provinces.add("YOR");
				
				// Start as empty packages so that merging and illegal-move checks work before any
				// setter is called.
				this.essentialMoves = new MovePackage();
				this.wishedMoves = new MovePackage();
				this.illegalMoves = new MovePackage();
				
				// Not started here; computeOrders starts it only when the evolutionary search is
				// enabled and checks its state to know whether it already ran.
				ea = new EA();
				ea.addListener(this);
				
			}else{
				throw new DataFormatException("Diplomacy starts in 1901 because of that the year can not be smaller then 1901!");
			}
		}else{
			throw new DataFormatException("Integer out of intervall! Phase must be between 0 and 4");
		}

	}
	
	/**
	 * Each outer pass repeats the phase work until no new request has come in, notifies the
	 * questioner when advice exists, and sleeps. Interruption during the sleep sets the interrupt
	 * flag again, so the outer condition sees it and the thread ends.
	 */
	public void run(){
		
		// The setters clear stopWorkLocal to request another computation. It is set before the
		// work, so a request made meanwhile runs the work again; the pass then sleeps 5000 ms.
		while(!this.isInterrupted() && !stopWorkGlobal){
			while(!stopWorkLocal){
				stopWorkLocal = true;
				// No default branch, since the constructor only accepts phases 0 to 4; the phase
				// never changes after construction.
				switch(phase){
				// In the move phases, an all-hold package with the essential moves is queued first
				// when nothing is pending, so the caller always has some answer.
				case 0: if(advicesForCaller.isEmpty()){		advicesForCaller.add(addEssentialMoves(holdAllUnits(alliance)));}
						try {
							computeOrders();
						} catch (Exception e) {
							e.printStackTrace();
						}
					break;
				// An exception is printed and the pass ends normally, so one failing computation
				// does not stop the thread.
				case 1: try{advicesForCaller.add(computeRetreatsSpring());}catch(Exception e){e.printStackTrace();}
					break;
				case 2: if(advicesForCaller.isEmpty()){		advicesForCaller.add(addEssentialMoves(holdAllUnits(alliance)));}
						try {
							computeOrders();
						} catch (Exception e) {
							e.printStackTrace();
						}
					break;
				case 3: try{advicesForCaller.add(computeRetreatsFall());}catch(Exception e){e.printStackTrace();}
					break;
				// Builds or removals only; they are computed for a single-power alliance,
				// otherwise an empty package is queued.
				case 4: try{advicesForCaller.add(computeBestLocationForNewUnits());}catch(Exception e){e.printStackTrace();}
					break;
				}
			}
			
			// Same test as a non-empty queue; the questioner is not bothered while nothing is
			// pending.
			if(advicesForCaller.iterator().hasNext()){
				questioner.newAdvicesGiven();
			}
			try {
				sleep(5000);
			} catch (InterruptedException e) {
				// Catching InterruptedException clears the flag; setting it again makes
				// isInterrupted true for the loop test.
				this.interrupt();
			}
		}
	}
	
	
	/**
	 * Queues either the scripted opening or a greedy package merged with the essential moves.
	 * Exceptions from the EA handling, such as join being interrupted, reach run, which prints
	 * them.
	 */
	private void computeOrders() throws Exception{
		
		
		
		// Once essential moves exist, even the first move phase of 1901 is planned greedily so the
		// promised orders are kept.
		if(!bEssentialMoves && this.year == 1901 && this.phase == 0){
			advicesForCaller.add(computeInitialMoves(alliance));
		}else{
			MovePackage currentMovePack = new MovePackage();
			ConcurrentLinkedQueue<Unit> unitsToMove = new ConcurrentLinkedQueue<Unit>();
	
			// Units of all alliance powers, fleets before armies, minus the units bound by
			// essential moves; this order decides which unit claims a province first.
			unitsToMove = removeOccupiedUnits(detectUnitsForMovementCalculation());
			List<Unit> occupiedUnits = new ArrayList<Unit>();
			
			occupiedUnits = returnOccupiedUnits();
			
			for(Unit movingUnit: unitsToMove){
				// The iterator may already hold a unit that createMove took out as a helper.
				if(!unitsToMove.contains(movingUnit)){
					continue;
				}
				
				ArrayList<Node> reachableNodes = new ArrayList<Node>();
				
				// Adjacent nodes the unit may enter, plus its own location, given the moves
				// already planned in this package.
				reachableNodes = findReachableNodes(movingUnit, currentMovePack);
				
				
				LinkedList<Node> nodesSortedByPriority = new LinkedList<Node>();
				
				// Highest heuristic worth first; createMove takes the first node for which one of
				// its rules gives a move.
				nodesSortedByPriority = sortNodes(reachableNodes, movingUnit, currentMovePack);
				
				
				LinkedList<Move> tmp = new LinkedList<Move>();
				
				// May return several moves for different units, for example an attack plus
				// supports from neighbouring allied units.
				tmp = createMove(nodesSortedByPriority, movingUnit, unitsToMove, currentMovePack);
				
				// unitsToMove is a ConcurrentLinkedQueue, so removing units while the enclosing
				// for-each walks it does not throw. Units that createMove already planned as
				// helpers are skipped by the check above.
				for(Move tmpMove: tmp){
					
					// Takes each planned unit out of the queue so it is not planned a second time.
					unitsToMove.remove(tmpMove.getUnit());
					currentMovePack.addOneMove(tmpMove);
				}
			}
			
	
			
			if(currentMovePack != null){
				makeDebugOutputForMovePackage(currentMovePack, "currentMovePackage");
			}
			
			MovePackage mergedMovePack = new MovePackage();
			// removeEssentialMoves deletes from currentMovePack, in place, every move equal to an
			// essential move before the package seeds the search and is merged below.
			mergedMovePack = removeEssentialMoves(currentMovePack);

			
			// The evolutionary search starts from a population of one, built from the greedy
			// package. Its results come back through reactToEA. A thread runs only once, so a
			// search that already ran is stopped and a fresh one takes its place.
			if(Config.getInstance().isEAEnabled()){
			if(this.ea.getState() != Thread.State.NEW){
				this.ea.stopEvolution();
				// Blocks until the old search thread has ended, so two searches never report into
				// the queue at once.
				this.ea.join();
				this.ea = new EA();
				this.ea.addListener(this);
			}
			EvoMovePackage[] initialPopulation = new EvoMovePackage[1];
			// The search works on its own package type, converted from the greedy package with
			// this core passed along.
			initialPopulation[0] = EvoMovePackage.toEvoMovePackage(currentMovePack, this);
			this.ea.setParameters(initialPopulation[0], initialPopulation);
			this.ea.start();
			}
			
			// Holding the queue's lock while merging and adding means setEssentialMoves cannot
			// swap the essential moves and clear the queue in between; advice based on the old
			// moves is either cleared or never added.
			synchronized(advicesForCaller){
				mergedMovePack = addEssentialMoves(currentMovePack);
				advicesForCaller.add(mergedMovePack);
			}
		}
		
	
	}
	
	/**
	 * Picks one retreat per allied unit from suggestedRetreats, matching the power by name.
	 * Example: suggestions for unit A to X, to Y (a supply center) and to Z (a supply center), in
	 * that order, give A to Z, because the last other supply-center retreat found wins.
	 */
	private MovePackage computeRetreatsSpring(){
		
		List<Unit> alreadyUsedUnits = new ArrayList<Unit>();
		
		
		MovePackage retreats = new MovePackage();
		if(suggestedRetreats != null){
			for(Move nextRetreat: suggestedRetreats.getMovesCopy()){
				Unit tmpUnit = nextRetreat.getUnit();
				boolean isAllied = false;
				for(int i = 0; i < alliance.length; i++){
					if(nextRetreat.getPower().getName().equals(alliance[i].getName())){
						isAllied = true;
					}
				}
				
				// alreadyUsedUnits makes the first suggestion seen for a unit the only one that is
				// processed; later ones for the same unit are skipped.
				if(!alreadyUsedUnits.contains(tmpUnit) && isAllied){
					
					Move currentSelectedRetreat = nextRetreat;
					Move foundSCRetreat = null;
					
					// prefer a retreat of the same unit into a supply center
					for(Move nextComparableRetreat: suggestedRetreats.getMovesCopy()){
						if(!nextComparableRetreat.equals(nextRetreat) && nextComparableRetreat.getUnit().equals(nextRetreat.getUnit())){
							if(nextComparableRetreat.getTargetProvince().isSC()){
								foundSCRetreat = nextComparableRetreat;
							}
						}
					}
					if(foundSCRetreat != null){
						retreats.addOneMove(foundSCRetreat);
					}else{
						
						retreats.addOneMove(currentSelectedRetreat);
					}
					alreadyUsedUnits.add(tmpUnit);
				}
			}
		}
		
		return retreats;
	}
	
	
	/**
	 * Same selection as computeRetreatsSpring, run for phase 3 instead of phase 1.
	 */
	private MovePackage computeRetreatsFall(){
		List<Unit> alreadyUsedUnits = new ArrayList<Unit>();
		
		
		MovePackage retreats = new MovePackage();
		if(suggestedRetreats != null){
			for(Move nextRetreat: suggestedRetreats.getMovesCopy()){
				Unit tmpUnit = nextRetreat.getUnit();
				boolean isAllied = false;
				for(int i = 0; i < alliance.length; i++){
					if(nextRetreat.getPower().getName().equals(alliance[i].getName())){
						isAllied = true;
					}
				}
				
				// A unit of a power outside the alliance, or one already handled, gets no retreat
				// here.
				if(!alreadyUsedUnits.contains(tmpUnit) && isAllied){
					
					Move currentSelectedRetreat = nextRetreat;
					Move foundSCRetreat = null;
					
					// prefer a retreat of the same unit into a supply center
					for(Move nextComparableRetreat: suggestedRetreats.getMovesCopy()){
						if(!nextComparableRetreat.equals(nextRetreat) && nextComparableRetreat.getUnit().equals(nextRetreat.getUnit())){
							if(nextComparableRetreat.getTargetProvince().isSC()){
								foundSCRetreat = nextComparableRetreat;
							}
						}
					}
					if(foundSCRetreat != null){
						retreats.addOneMove(foundSCRetreat);
					}else{
						
						retreats.addOneMove(currentSelectedRetreat);
					}
					alreadyUsedUnits.add(tmpUnit);
				}
			}
		}
		return retreats;
	}
	
	/**
	 * Adjustment orders, computed only when the alliance holds exactly one power. A positive
	 * difference gives builds (BUILD_UNIT), a negative one gives removals (REMOVE_UNIT), and a
	 * balance gives an empty package.
	 */
	private MovePackage computeBestLocationForNewUnits(){

		
		MovePackage buildMovePack = new MovePackage();
		Move buildMove = null;
		
		if(alliance.length == 1){
			Power powerToBuild = alliance[0];
			int supplyCenters = powerToBuild.countSCs();
			int powerArmies = powerToBuild.getArmySize();
			int powerFleets = powerToBuild.getFleetSize();
			// Example: 5 supply centers, 3 armies and 1 fleet give 1 possible build; 3 centers
			// with the same units give -1, one removal.
			int possibleBuilds = supplyCenters - (powerArmies + powerFleets);
			int builds = 0;
			if(possibleBuilds > 0){
				
				
				List<Province> homes = powerToBuild.getHomes();
				for(Province nextHome: homes){
					// Stops building once the count of possible builds is reached; home order
					// decides which homes are used.
					if(builds < possibleBuilds){
						// A home qualifies only if the power still owns it and no unit stands on
						// it.
						if(nextHome.ownedBy().equals(powerToBuild) && nextHome.getOccupyingUnit() == null){
							
							List<Node> targetNodes = nextHome.getNodeList();
							Node tmpNode = null;
							// The power named ENG builds a fleet on the last coastal node of the
							// home; every other power builds an army on the last land node, since
							// each loop keeps overwriting tmpNode.
							if(powerToBuild.getName().equals("ENG")){
								for(Node node: targetNodes){
									if(node.isCoast()){
										tmpNode = node;
									}
								}
								Fleet buildFleet = new Fleet(powerToBuild, tmpNode);
								buildMove = new Move(Move.BUILD_UNIT, nextHome, buildFleet, 1.0);
							}else{
								for(Node node: targetNodes){
									if(node.isLand()){
										tmpNode = node;
									}
								}
								// Assertions only run when the JVM enables them; otherwise nothing
								// checks tmpNode here.
								assert(tmpNode != null) : "THIS SHOULD NEVER HAPPEN: tmpNode is null after loop!";
								Army buildArmy = new Army(powerToBuild, tmpNode);
								buildMove = new Move(Move.BUILD_UNIT, nextHome, buildArmy, 1.0);
							}
							assert(buildMove != null) : "THIS SHOULD NEVER HAPPEN: buildMove is null!";
							buildMovePack.addOneMove(buildMove);
							builds = builds +1;
						}
					}
				}
				
			}else if(possibleBuilds < 0){
				buildMove = null;
				// Example: 4 units and 2 centers give 2 removals.
				int removesNeeded = (powerArmies + powerFleets) - supplyCenters;
				Army[] powerArmys = powerToBuild.getArmies();
				Fleet[] powerFleets2 = powerToBuild.getFleets();
				
				
				// alternate between removing armies and fleets
				int counterArmy = 0;
				int counterFleet = 0;
				for(int i = 0; i < removesNeeded; i++){
					// Even steps take the next army, falling back to the next fleet when that army
					// slot is null; odd steps do the reverse. Two removals take armies[0] and then
					// fleets[0].
					if(i%2 == 0){
						if(powerArmys[counterArmy] != null){
							Move removeMove = new Move(Move.REMOVE_UNIT, powerArmys[counterArmy].getLocation().getProvince(), powerArmys[counterArmy], 1.0);
							
							
							// Marks the unit on the power's own unit object as well as ordering
							// its removal.
							powerArmys[counterArmy].setRemoval();
							counterArmy = counterArmy + 1;
							buildMove = removeMove;
						}else{
							Move removeMove = new Move(Move.REMOVE_UNIT, powerFleets2[counterFleet].getLocation().getProvince(), powerFleets2[counterFleet], 1.0);
							
							
							powerFleets2[counterFleet].setRemoval();
							counterFleet = counterFleet + 1;
							buildMove = removeMove;
						}
					}else{
						if(powerFleets2[counterFleet] != null){
							Move removeMove = new Move(Move.REMOVE_UNIT, powerFleets2[counterFleet].getLocation().getProvince(), powerFleets2[counterFleet], 1.0);
							
							
							powerFleets2[counterFleet].setRemoval();
							counterFleet = counterFleet + 1;
							buildMove = removeMove;
						}else{
							Move removeMove = new Move(Move.REMOVE_UNIT, powerArmys[counterArmy].getLocation().getProvince(), powerArmys[counterArmy], 1.0);
							
							
							powerArmys[counterArmy].setRemoval();
							counterArmy = counterArmy + 1;
							buildMove = removeMove;
						}
					}
					
					
					
					
						if(buildMove != null){
							buildMovePack.addOneMove(buildMove);
						}
					
				}
			}
		}
		if(alliance.length == 0 | alliance == null){
			System.err.println("can not compute best location for new units because there is no power in the alliance array!");
		}
		// Debug labelling only; the returned package is built above.
		makeDebugOutputForMovePackage(buildMovePack, "buildUnits");
		return buildMovePack;
	}
	

	
	/**
	 * An empty package is ignored with a message. Otherwise the package replaces the stored
	 * essential moves, the advice given without them is dropped, and a recomputation follows on
	 * the next pass. The wished and illegal setters follow the same rules but keep the advice.
	 */
	public void setEssentialMoves(MovePackage essentialMoves){
		
		// An empty package keeps the previous essential moves and does not trigger a new
		// computation.
		if(essentialMoves.getMoves().isEmpty()){
			System.err.println("given MovePackage for essentialMoves is empty!");
		}else{
			
			makeDebugOutputForMovePackage(essentialMoves, "essential MovePackage");
			
			// A copy, since the caller keeps adding to its package; the advice built with the
			// old essential moves is dropped under the lock that guards adding advice.
			synchronized(advicesForCaller){
				this.essentialMoves = new MovePackage(new ArrayDeque<Move>(essentialMoves.getMoves()));
				advicesForCaller.clear();
			}
			// Set only when a non-empty package was accepted; it enables the unit filtering in
			// removeOccupiedUnits.
			bEssentialMoves = true;
			// Clearing the flag makes the inner loop of run compute again on its next check.
			stopWorkLocal = false;
		}
	}
	
	public void setWishedMoves(MovePackage wishedMoves){
		
		if(wishedMoves.getMoves().isEmpty()){
			System.err.println("given MovePackage for wishedMoves is empty!");
		}else{
			makeDebugOutputForMovePackage(wishedMoves, "wished MovePackage");
			
			// Keeps the caller's own package, unlike setEssentialMoves, which takes a copy.
			this.wishedMoves = wishedMoves;
			bWishedMoves = true;
			stopWorkLocal = false;
		}
	}

	public void setIllegalMoves(MovePackage illegalMoves){

		if(illegalMoves.getMoves().isEmpty()){
			System.err.println("given MovePackage for illegalMoves is empty!");
		}else{
			
			makeDebugOutputForMovePackage(illegalMoves, "illegal MovePackage");
			
			// The caller's package is kept by reference, so later additions to it are seen by
			// isIllegalMove and the repair helpers.
			this.illegalMoves = illegalMoves;
			bIllegalMoves = true;
			stopWorkLocal = false;
		}	
	}

	
	/**
	 * Config selects the rating: 1 uses MovePackageRater with the map, 0 and every other value use
	 * rateMovePackageNormal.
	 */
	public double rateMovePackage(MovePackage inputMovePackage){
		
		
		switch(Config.getInstance().getRateMethod()){
		
		case 0: 		return this.rateMovePackageNormal(inputMovePackage);
		case 1: 		return MovePackageRater.rateMovePackageImproved(inputMovePackage, this.map);
		default: 		return this.rateMovePackageNormal(inputMovePackage); 
		}
	}
	
	/**
	 * Mean of rateMove over all moves, storing each move's rating in it as a side effect. Example:
	 * a HOLD rated 20 and a MOVE rated 10 give 15.0; an empty package gives 0.0 instead of
	 * dividing by zero.
	 */
	public double rateMovePackageNormal(MovePackage inputMovePackage){
		
		
		Iterator<Move> moveIter = inputMovePackage.getMoves().iterator();
		double sumFitness = 0.0;
		int moveCount = 0;
		moveCount = inputMovePackage.getMoves().size();
		while(moveIter.hasNext()){
			Move tempMove = moveIter.next();
			double tmpFitness = this.rateMove(tempMove);
			tempMove.setFitness(tmpFitness);
			sumFitness = sumFitness + tmpFitness;
		}
		if(moveCount == 0){
			return 0.0;
		}else{
			return (sumFitness / moveCount);
		}
	}
	
	/**
	 * Fitness heuristic by move type. MOVE, HOLD and SUPPORT_2_HOLD are rated. SUPPORT_2_ATTACK is
	 * the support that createMove and the initial-move helper give to an attacking unit.
	 * Unlisted types rate 0.0.
	 */
	public double rateMove(Move nextMove){
		
		double fitness = 0.0;
		if(nextMove.getType() == Move.HOLD){
			
			int enemySurr = 0;
			enemySurr = countSurroundingEnemies(nextMove.getTargetNode());
			// In phase 2, holding on an unowned supply center (owner named UNO) gives (attack
			// value + 10) * 1.5; attack value 20 gives 45.0.
			if(phase == 2 && nextMove.getTargetProvince().isSC() && nextMove.getTargetProvince().ownedBy().getName().equals("UNO")){
				return ((nextMove.getTargetProvince().getAttVal() + 10) * 1.5);
			}
			
			// In phase 2, holding on a supply center owned by an enemy power gives its attack
			// value * 1.4.
			if(nextMove.getTargetProvince().ownedBy() != null && phase == 2 && nextMove.getTargetProvince().isSC() && isPowerEnemy(nextMove.getTargetProvince().ownedBy())){
				return (nextMove.getTargetProvince().getAttVal()) * 1.4;
			}
			// Otherwise a hold is worth 10 per enemy unit on an adjacent node, for example 3
			// enemies give 30, and -100 with no enemy next to it.
			if(enemySurr == 0){
				return -100.0;
			}else{
				return (enemySurr * 10);
			}
			
		}else if(nextMove.getType() == Move.SUPPORT_2_HOLD){
			
			int enemySurr = 0;
			enemySurr = countSurroundingEnemies(nextMove.getTargetNode());
			if(enemySurr == 0){
				return -100.0;
			}else{
				// One point lower per enemy than a hold: one adjacent enemy gives 0, two give 10.
				return ((enemySurr - 1) * 10);
			}
			
		}else if(nextMove.getType() == Move.SUPPORT_2_ATTACK){
			
			
			int enemySurr = 0;
			enemySurr = countSurroundingEnemies(nextMove.getTargetNode());
			
				
				if(enemySurr == 0){
					return -100.0;
				}else{
					return (enemySurr * 10);
				}
		}else if(nextMove.getType() == Move.MOVE){
			
			
			// MOVE ratings scale the target's attack value by its owner: unowned supply centers
			// and non-centers 1.0, enemy-owned 1.5, neutral-owned 1.2. Attack value 40 owned by an
			// enemy gives 60.0.
			if(nextMove.getTargetProvince().isSC()){
				if(nextMove.getTargetProvince().ownedBy().getName().equals("UNO")){
					
					fitness = (nextMove.getTargetProvince().getAttVal());
					
				}else{
					if(isPowerEnemy(nextMove.getTargetProvince().ownedBy())){
						fitness = (nextMove.getTargetProvince().getAttVal()) * 1.5;
					}
					// A power listed as both enemy and neutral gets the neutral factor, since this
					// test runs second.
					if(isPowerNeutral(nextMove.getTargetProvince().ownedBy())){
						fitness = (nextMove.getTargetProvince().getAttVal()) * 1.2;
					}
					if(!(isPowerEnemy(nextMove.getTargetProvince().ownedBy())) && !(isPowerNeutral(nextMove.getTargetProvince().ownedBy()))){
						fitness = (nextMove.getTargetProvince().getAttVal());
					}
				}
			}else{
				fitness = (nextMove.getTargetProvince().getAttVal());
			}
			return fitness;
			
		}else if(nextMove.getType() == Move.CONVOY){
			// Convoy orders scale the target province's attack value by 1.2, moves by convoy by
			// 1.1.
			return (nextMove.getTargetProvince().getAttVal()) * 1.2;
		}else if(nextMove.getType() == Move.MOVE_BY_CONVOY){
			return (nextMove.getTargetProvince().getAttVal()) * 1.1;
		}
		
		return 0.0;
	}
	
	
	/**
	 * The run loop only sees the flag after its current pass and sleep, so it can take up to 5000
	 * ms to end.
	 */
	public void stopComputation(){
		this.ea.stopEvolution();
		stopWorkGlobal = true;
	}
	/**
	 * Orders every army and fleet of the given powers to hold in its current province with fitness
	 * -1000.0; it is queued by run as a first answer in move phases. Only the first getArmySize
	 * and getFleetSize entries of each array are read.
	 */
	private MovePackage holdAllUnits(Power[] powers){
		
		MovePackage hold = new MovePackage();
		
		Army[] armys = new Army[0];
		Fleet[] fleets = new Fleet[0];
		
		for(int i = 0; i < powers.length; i++){
			
			Power currentPower = powers[i];
			
			armys = currentPower.getArmies();
			if(armys != null){
				for(int j = 0; j < currentPower.getArmySize(); j++){
					Army unit = armys[j];
					Province tmpProv = unit.getLocation().getProvince();
					if(unit != null){
						Move holdUnit = new Move(Move.HOLD, tmpProv, unit, -1000.0);
						hold.addOneMove(holdUnit);
					}
				}
			}
			
			fleets = currentPower.getFleets();
			if(fleets != null){
				for(int j = 0; j < currentPower.getFleetSize(); j++){
					Fleet unit = fleets[j];
					Province tmpProv = unit.getLocation().getProvince();
					Move holdUnit = new Move(Move.HOLD, tmpProv, unit, -1000.0);
					hold.addOneMove(holdUnit);
				}
			}
		}
		if(hold == null){
			System.err.println("hold == null !?");
		}else{	
			makeDebugOutputForMovePackage(hold, "hold");
		}
		
		return hold;
	}
	
	/**
	 * For each alliance power, chosen by name, picks one of three or four scripted opening sets at
	 * random and adds its orders to initialMoves; a power with any other name adds nothing.
	 */
	private MovePackage computeInitialMoves(Power[] alliance){
		
		this.initialMoves = new MovePackage();
		Move tmpMove = null;
		
		for(Power power: alliance){
			
			String powerName = power.getName();
			tmpMove = null;
			
			if(powerName.equals("AUS")){
				
				// Math.random() * 3 + 1 lies in [1, 4), so flooring gives 1, 2 or 3 with equal
				// chance; 0.7 gives 3.1 and case 3.
				double rand = Math.random()*3+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					case 1: tmpMove = helperGenerateInitialMove(power, "TRI", "ALB", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BUD", "SER", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VIE", "BUD", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "TRI", "ALB", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BUD", "SER", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VIE", "TRI", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 3: tmpMove = helperGenerateInitialMove(power, "TRI", "ALB", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BUD", "SER", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VIE", "GAL", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
				}
				
			}else if(powerName.equals("ENG")){
				
				// Four variants here: the range is [1, 5), floored to 1 to 4.
				double rand = Math.random()*4+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					case 1: tmpMove = helperGenerateInitialMove(power, "EDI", "NWG", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LON", "NTH", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LVP", "EDI", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "EDI", "NWG", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LON", "NTH", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LVP", "YOR", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
					case 3: tmpMove = helperGenerateInitialMove(power, "EDI", "NTH", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LON", "ECH", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LVP", "YOR", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 4: tmpMove = helperGenerateInitialMove(power, "EDI", "NTH", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LON", "ECH", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "LVP", "WAL", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
				}
				
			}else if(powerName.equals("FRA")){
				
				double rand = Math.random()*3+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					case 1: tmpMove = helperGenerateInitialMove(power, "BRE", "MAO", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "PAR", "BUR", "move");
							initialMoves.addOneMove(tmpMove);
							// This support refers to the PAR to BUR move, which must already be in
							// initialMoves for the helper to find the supported unit.
							tmpMove = helperGenerateInitialMove(power, "MAR", "BUR", "support");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "BRE", "MAO", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "MAR", "SPA", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "PAR", "BUR", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
					case 3: tmpMove = helperGenerateInitialMove(power, "BRE", "MAO", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "MAR", "SPA", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "PAR", "PIC", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
				}
				
			}else if(powerName.equals("GER")){
				
				double rand = Math.random()*4+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					case 1: tmpMove = helperGenerateInitialMove(power, "KIE", "HOL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BER", "KIE", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "MUN", "RUH", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "KIE", "DEN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BER", "KIE", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "MUN", "RUH", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 3: tmpMove = helperGenerateInitialMove(power, "KIE", "HOL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BER", "KIE", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "MUN", "BUR", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 4: tmpMove = helperGenerateInitialMove(power, "KIE", "DEN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "BER", "KIE", "move");
							initialMoves.addOneMove(tmpMove);
							// A hold names the same province twice; the helper only uses the first
							// one for HOLD.
							tmpMove = helperGenerateInitialMove(power, "MUN", "MUN", "hold");
							initialMoves.addOneMove(tmpMove);
							break;
				}
				
			}else if(powerName.equals("ITA")){
				
				double rand = Math.random()*4+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					case 1: tmpMove = helperGenerateInitialMove(power, "ROM", "VEN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "NAP", "ION", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VEN", "TYR", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "ROM", "APU", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "NAP", "ION", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VEN", "VEN", "hold");
							initialMoves.addOneMove(tmpMove);
							break;		
					case 3: tmpMove = helperGenerateInitialMove(power, "ROM", "APU", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "NAP", "ION", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VEN", "TYR", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 4: tmpMove = helperGenerateInitialMove(power, "ROM", "VEN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "NAP", "ION", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "VEN", "PIE", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
				}
				
			}else if(powerName.equals("RUS")){
				
				double rand = Math.random()*3+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					// This power has four starting units, so each variant gives four orders.
					case 1: tmpMove = helperGenerateInitialMove(power, "MOS", "UKR", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "WAR", "GAL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "STP", "FIN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SEV", "RUM", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "MOS", "UKR", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "WAR", "GAL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "STP", "FIN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SEV", "BLA", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
					case 3: tmpMove = helperGenerateInitialMove(power, "MOS", "STP", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "WAR", "UKR", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "STP", "FIN", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SEV", "BLA", "move");
							initialMoves.addOneMove(tmpMove);
							break;
				}
				
			}else if(powerName.equals("TUR")){
				
				double rand = Math.random()*4+1;
				long random = (long) Math.floor(rand);
						
				switch((int)random){
					case 1: tmpMove = helperGenerateInitialMove(power, "CON", "BUL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "ANK", "BLA", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SMY", "CON", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 2: tmpMove = helperGenerateInitialMove(power, "CON", "BUL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "ANK", "CON", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SMY", "SMY", "hold");
							initialMoves.addOneMove(tmpMove);
							break;		
					case 3: tmpMove = helperGenerateInitialMove(power, "CON", "BUL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "ANK", "BLA", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SMY", "ARM", "move");
							initialMoves.addOneMove(tmpMove);
							break;
					case 4: tmpMove = helperGenerateInitialMove(power, "CON", "BUL", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "ANK", "CON", "move");
							initialMoves.addOneMove(tmpMove);
							tmpMove = helperGenerateInitialMove(power, "SMY", "ANK", "move");
							initialMoves.addOneMove(tmpMove);
							break;		
				}
			}
		}
		if(this.initialMoves == null){
			System.err.println("initialMoves == null !?");
		}else{
			makeDebugOutputForMovePackage(this.initialMoves, "initialMoves");
		}
		return this.initialMoves;
	}
	
	
	/**
	 * Builds one opening order: HOLD, SUPPORT_2_ATTACK (support of the move into the target) or
	 * MOVE. It returns null for an unknown province code or order type. It throws Error when the
	 * map has no province for a known code.
	 */
	private Move helperGenerateInitialMove(Power power, String firstProv, String secondProv, String orderType){
		
		Province provOne, provTwo;

		if(!provinces.contains(firstProv)){
			System.err.println("there is an error in the initialMovePack computation: the source province" + firstProv + " is not a vaild province!");
			return null;
		}
		if(!provinces.contains(secondProv)){
			System.err.println("********** ERROR ********** there is an error in the initialMovePack computation: the target province" + secondProv + " is not a vaild province!");
			return null;
		}
		
		provOne = this.map.listOfProvinces.get(firstProv);
		provTwo = this.map.listOfProvinces.get(secondProv);
		
		if(provOne == null) System.err.println("returned source province for initial move is null!!!");
		if(provTwo == null) System.err.println("returned target province for initial move is null!!!");
		
		if(provOne != null && provTwo != null){
			
			Move tmpMove = null;

			Unit unitArray[] = power.getUnits();
			Unit unit = null;
			
			// Finds the unit by its province name; the last matching unit wins, and with no match
			// a null unit is passed to Move.
			for(int i = 0; i < unitArray.length; i++){
				if(unitArray[i].location.getProvince().getName().equals(firstProv)){
					unit = unitArray[i];
				}
			}
		
			if(orderType.equals("hold")){
				
				tmpMove = new Move(Move.HOLD, provOne, unit, 1.0);
				
			}else if(orderType.equals("support")){
				
				// support the unit already ordered into the target province
				Queue<Move> iMPMoves = this.initialMoves.getMovesCopy();
				Unit tmpUnit = null;
				// The supported unit is the one whose opening move targets the same province; the
				// last such move counts.
				for(Move tmpMov: iMPMoves){
					if(tmpMov.getTargetProvince().getName().equals(provTwo.getName())){
						tmpUnit = tmpMov.getUnit();
					}
				}
				
				tmpMove = new Move(Move.SUPPORT_2_ATTACK, provOne, provTwo, unit, tmpUnit, 1.0);
				
			}else if(orderType.equals("move")){
				
				tmpMove = new Move(Move.MOVE, provOne, provTwo, unit, 1.0);
			}
			
			if(tmpMove == null){
				System.err.println("computed initial move is null !? this should never happen!!!");
			}else{
				return tmpMove;
			}
		}else{
			throw new Error();
		}
		return null;
	}
	
	
	/**
	 * Compares with equals and skips null entries; a null power argument makes the first non-null
	 * comparison throw.
	 */
	private boolean isPowerInPowerArray(Power power, Power[] powerArray){
		
		for(int i = 0; i < powerArray.length; i++){
			if(powerArray[i] != null){
				if(power.equals(powerArray[i])){
					return true;
				}
			}
		}
		return false;
		
	}
	
	/**
	 * Unit match by equals, skipping null slots; a null unit never matches because equals(null) is
	 * false for the entries.
	 */
	private boolean isUnitInUnitArray(Unit unit, Unit[] unitArray){
		for(int i = 0; i < unitArray.length; i++){
			if(unitArray[i] != null){
				if(unitArray[i].equals(unit)){
					return true;
				}
			}
		}
		return false;	
	}
	
	private void makeDebugOutputForMovePackage(MovePackage movePack, String label){
		
		Queue<Move> movePackQueue = movePack.getMoves();
		
		if(!movePackQueue.isEmpty()){
			Iterator<Move> moveIter = movePackQueue.iterator();
			
			Move move;
			
			int i = 1;
			
			while(moveIter.hasNext()){
				move = moveIter.next();
				String[] order = move.getOrder();
				
				String output = new String();
				
				for(int j = 0; j < order.length; j++){
					output = output + order[j] + " ";
				}
			}
		}
	}

	/**
	 * Every individual of the finished search is cast to MovePackage, cleaned of illegal moves,
	 * followed by the essential moves and queued. The questioner is notified once, and only if
	 * there was at least one individual.
	 */
	public void reactToEA(){
		
		
		MovePackage[] mp = new MovePackage[ea.getAllIndividuals().length];
		
		for(int i = 0; i < mp.length; i++){
			// Each individual must be a MovePackage, or the cast throws ClassCastException in the
			// callback.
			mp[i] = (MovePackage) ea.getAllIndividuals()[i];
		}
		
		if(mp.length > 0){
			synchronized(advicesForCaller){
				for(int i = 0; i < mp.length; i++){
					// Each package first has its illegal moves re-planned and then gets the
					// essential moves merged, like the greedy package.
					this.advicesForCaller.add(addEssentialMoves(repairWithIllegalMovesPollutedMovePackage(mp[i])));
				}
			}
			this.questioner.newAdvicesGiven();
		}
	}
	
	/**
	 * Collects every non-null fleet of every alliance power, then every non-null army, so fleets
	 * are planned first.
	 */
	private ConcurrentLinkedQueue<Unit> detectUnitsForMovementCalculation(){
		
		ConcurrentLinkedQueue<Unit> units = new ConcurrentLinkedQueue<Unit>();
		
		for(int i = 0; i < alliance.length; i++){
			Fleet[] fleets = alliance[i].getFleets();
			for(int j = 0; j < fleets.length; j++){
				if(fleets[j] != null){
					units.add(fleets[j]);
				}
			}
		}
		for(int i = 0; i < alliance.length; i++){
			Army[] armies = alliance[i].getArmies();
			for(int j = 0; j < armies.length; j++){
				if(armies[j] != null){
					units.add(armies[j]);
				}
			}
		}
		
		return units;
	}
	
	/**
	 * Returns a new queue; the argument is left unchanged. Without essential moves it is a full
	 * copy, otherwise units with an essential move are removed.
	 */
	private ConcurrentLinkedQueue<Unit> removeOccupiedUnits(ConcurrentLinkedQueue<Unit> allForMoveUnits){
		
		ConcurrentLinkedQueue<Unit> occupiedUnits = new ConcurrentLinkedQueue<Unit>();
		ConcurrentLinkedQueue<Unit> copy = copyUnitList(allForMoveUnits);
		
		if(!this.bEssentialMoves){
			return copy;
		}else{
			for(Move tmpMove: this.essentialMoves.moves){
				if(allForMoveUnits.contains(tmpMove.getUnit())){
					copy.remove(tmpMove.getUnit());
				}
			}
		}
		return copy;
	}
	/**
	 * One entry per essential move, so a unit with two essential moves appears twice; empty before
	 * any essential moves.
	 */
	private ArrayList<Unit> returnOccupiedUnits(){
		
		ArrayList<Unit> occupiedUnits = new ArrayList<Unit>();
		
		
		if(this.bEssentialMoves){
			for(Move tmpMove: this.essentialMoves.moves){
				occupiedUnits.add(tmpMove.getUnit());
			}
		}
		if(occupiedUnits.isEmpty() && bEssentialMoves == true){
			System.err.println("there is an error in the returnOccupiedUnits method! bEssentialMoves is true but no occupied units could be found!");
		}
		
		return occupiedUnits;
	}
	/**
	 * Copies references, not units: both queues hold the same Unit objects.
	 */
	private ConcurrentLinkedQueue<Unit> copyUnitList(ConcurrentLinkedQueue<Unit> notCopiedList){
		
		ConcurrentLinkedQueue<Unit> copiedList = new ConcurrentLinkedQueue<Unit>();
		
		for(Unit tmpElement: notCopiedList){
			copiedList.add(tmpElement);
		}
		return copiedList;
	}
	
	
	
	
	/**
	 * A node is blocked when it is a supply center owned by an alliance or friendly power other
	 * than the unit's controller, when its province's demilitarise list contains the controller,
	 * or by the swap rule below.
	 */
	private ArrayList<Node> findReachableNodes(Unit currentUnitForMovement, MovePackage alreadyFinalisedMoves){
		
		ArrayList<Node> reachableNodes = new ArrayList<Node>();
		Power tmp = null;
		Iterator<Node> nodeIt = currentUnitForMovement.getLocation().getAdjacentNodesListWithoutNull().iterator();
		Power unitController = currentUnitForMovement.getController();
		
		
		boolean isUnreachable = false;
		while(nodeIt.hasNext()){
			
			isUnreachable = false;
			
			Node node = nodeIt.next();
			
			
			// supply centers of allied or friendly powers are not attacked
			if(node.getProvince().isSC()){
				tmp = node.getProvince().ownedBy();
				if(isPowerInPowerArray(tmp,this.alliance) && !tmp.equals(unitController)){
					isUnreachable = true;
				}
				if(isPowerInPowerArray(tmp,this.friends) && !tmp.equals(unitController)){
					isUnreachable = true;
				}
			}
			
			List<Power> demilisation = node.getProvince().getDemilitariseList();
			for(Power powerDemil: demilisation){
				if(powerDemil.equals(unitController)){
					isUnreachable = true;
				}
			}
			
			
			
			
			// avoid swapping places with a unit already moving into this location
			for(Move mov: alreadyFinalisedMoves.getMoves()){
				if(mov.getTargetProvince().equals(currentUnitForMovement.getLocation().getProvince())){
					if(mov.getSourceProvince().equals(node.getProvince())){
						isUnreachable = true;
					}
				}
			}
			
			
			if(!isUnreachable){
				reachableNodes.add(node);
			}
		}
		// Added unconditionally, so every unit has at least its own location as a candidate, which
		// sortNodes rates like the others.
		reachableNodes.add(currentUnitForMovement.getLocation());
		return reachableNodes;
	}
	
	/**
	 * Worth is the province attack value plus bonuses: +50 each for an enemy or a neutral unit
	 * there, +100 for an unowned supply center, +25 for an empty center not owned by the unit's
	 * controller, +200 or +100 for such a center as own location or neighbour, -500 for a
	 * self-owned center, +100 when a planned attack there is well supported. Example: an adjacent
	 * empty unowned center with attack value 10 scores 10 + 100 + 25 + 100 = 235.
	 */
	private LinkedList<Node> sortNodes(ArrayList<Node> nodesForSorting, Unit u, MovePackage alreadyFinalisedMoves){
		
		LinkedList<Node> sortedNodes = new LinkedList<Node>();
		
		int counter = 0;
		Node[] tmpNode = new Node[20];
		int[] tmpIntHelper = new int[20];
		for(Node node: nodesForSorting){
			
			Province currProv = node.getProvince();
			String currName = currProv.getName();
			int currAttWorth = node.getProvince().getAttVal();
			boolean hasSC = node.getProvince().isSC();
			boolean hasUnit = node.getProvince().isOccupied();
			// True for any owner other than the one named UNO, the unit's own power included.
			boolean ownedByOtherPower = !(node.getProvince().ownedBy().getName().equals("UNO"));
			
			boolean hasEnemy = false;
			boolean hasNetur = false;
			boolean ownedBySelf = false;
			// The unit flags are only computed for owned provinces with a unit; ownedBySelf
			// therefore stays false for empty provinces.
			if(ownedByOtherPower && node.getProvince().getUnit() != null){
				hasEnemy = isPowerEnemy(node.getProvince().getUnit().getController());
				hasNetur = isPowerNeutral(node.getProvince().getUnit().getController());
				ownedBySelf = node.getProvince().ownedBy().equals(u.getController());
			}

			
			
			boolean isArrived = currProv.equals(u.getLocation().getProvince());
			boolean underAttack = getAttacker(currProv, alreadyFinalisedMoves) != null && hasUnit;
			
			boolean supported = false;
			Move attMove;
			if(underAttack){
				attMove = getAttackingMove(getAttacker(currProv, alreadyFinalisedMoves), alreadyFinalisedMoves);
				// The attack counts as supported when its supporting alliance moves outnumber
				// adjacent enemy plus neutral units, for example 3 supports against 1 enemy and 1
				// neutral.
				supported = underAttack && (countSupportingAllianceUnits(attMove, alreadyFinalisedMoves) > (countSurroundingEnemies(node) + countSurroundingNeutrals(node)));
			}
			
			
			
			if(hasEnemy) currAttWorth = currAttWorth + 50;
			if(hasNetur) currAttWorth = currAttWorth + 50;
			
			
			
			if(hasSC && !ownedByOtherPower){
				currAttWorth = currAttWorth + 100;
			}
			if(hasSC && !hasUnit && !ownedBySelf){
				currAttWorth = currAttWorth +25;
			}
			
			
			if(hasSC && !ownedBySelf && isArrived){
				currAttWorth = currAttWorth + 200;
			}
			if(hasSC && !ownedBySelf && !isArrived){
				currAttWorth = currAttWorth + 100;
			}
			if(hasSC && ownedBySelf){
				currAttWorth = currAttWorth - 500;
			}
			
			
			

			if(supported){
				currAttWorth = currAttWorth + 100;
			}
			
			// insert the node so that the arrays stay sorted by descending worth
			boolean added = false;
			// Insertion into the fixed arrays: the node goes to the first empty slot or before the
			// first lower worth, shifting the rest right, so equal worths keep their arrival
			// order.
			for(int k = 0; k < tmpNode.length; k++){
				
				if(!added && tmpNode[k] == null){
					tmpNode[k] = node;
					tmpIntHelper[k] = currAttWorth;
					counter++;
					added = true;
				}
				
				if(!added && currAttWorth > tmpIntHelper[k]){
					
					for(int j = counter; j > k; j--){
						tmpNode[j] = tmpNode[j-1];
						tmpIntHelper[j] = tmpIntHelper[j-1];
					}
					
					tmpNode[k] = node;
					tmpIntHelper[k] = currAttWorth;
					
					counter++;
					added = true;
				}
				
			}
		}
		
		
		for(int i = 0; i < tmpNode.length; i++){
			if(tmpNode[i] != null){
				sortedNodes.add(tmpNode[i]);
			}
		}
		
		
		return sortedNodes;
	}
	
	/**
	 * Counts adjacent nodes holding a unit of any enemy power; empty nodes count zero.
	 */
	@SuppressWarnings("unused")
	private int countSurroundingEnemies(Node targetNode){
		int enemies = 0;
		for(Node node: targetNode.getAdjacentNodesListWithoutNull()){
			if(isUnitEnemy(node.getUnit())){
				enemies++;
			}
		}
		return enemies;
	}
	/**
	 * Same count as countSurroundingEnemies for units of neutral powers.
	 */
	@SuppressWarnings("unused")
	private int countSurroundingNeutrals(Node targetNode){
		int neturals = 0;
		for(Node node: targetNode.getAdjacentNodesListWithoutNull()){
			if(isUnitNeutral(node.getUnit())){
				neturals++;
			}
		}
		return neturals;
	}
	
	/**
	 * A unit belongs to an enemy when it equals one of an enemy power's units; the other three
	 * unit checks work the same over their groups.
	 */
	private boolean isUnitEnemy(Unit unitInQuestion){
		for(int i = 0; i < enemies.length; i++){
			if(enemies[i] != null){
				if(isUnitInUnitArray(unitInQuestion, enemies[i].getUnits())){
					return true;
				}
			}
		}
		return false;
	}
	@SuppressWarnings("unused")
	private boolean isUnitNeutral(Unit unitInQuestion){
		for(int i = 0; i < neutral.length; i++){
			if(neutral[i] != null){
				if(isUnitInUnitArray(unitInQuestion, neutral[i].getUnits())){
					return true;
				}
			}
		}
		return false;
	}
	@SuppressWarnings("unused")
	private boolean isUnitFriend(Unit unitInQuestion){
		for(int i = 0; i < this.friends.length; i++){
			if(this.friends[i] != null){
				if(isUnitInUnitArray(unitInQuestion, this.friends[i].getUnits())){
					return true;
				}
			}
		}
		return false;
	}
	@SuppressWarnings("unused")
	private boolean isUnitAllied(Unit unitInQuestion){
		
		for(int i = 0; i < this.alliance.length; i++){
			if(this.alliance[i] != null){
				if(isUnitInUnitArray(unitInQuestion, this.alliance[i].getUnits())){
					return true;
				}
			}
		}
		
		
		return false;
	}
	/**
	 * Counts essential moves other than attdef with the same target province, plus every planned
	 * move with that target, whatever their type. Example: one essential support into X and the
	 * planned attack on X give 2.
	 */
	@SuppressWarnings("unused")
	private int countSupportingAllianceUnits(Move attdef, MovePackage alreadyFinalisedMoves){
		int supports = 0;
		
		for(Move mov: this.essentialMoves.getMoves()){
			if(!mov.equals(attdef)){	
				if(attdef.getTargetProvince().equals(mov.getTargetProvince())){
					supports++;
				}
			}
		}
		
		for(Move mov: alreadyFinalisedMoves.getMoves()){
			if(mov.getTargetProvince().equals(attdef.getTargetProvince())){
				supports++;
			}
		}
		
		return supports;
	}

	/**
	 * Counts adjacent nodes with a friendly or allied unit; the moving unit itself counts when it
	 * stands next to the node.
	 */
	@SuppressWarnings("unused")
	private int countPotentialSupportingUnits(Node node){
		int count = 0;
		
		for(Node nextNode: node.getAdjacentNodesListWithoutNull()){
			if(isUnitFriend(nextNode.getUnit()) || isUnitAllied(nextNode.getUnit())){
				count = count + 1;
			}
		}
		
		return count;
	}
	
	/**
	 * Rules are tried per node in priority order, and the first rule that yields a legal move ends
	 * the search: hold on an untaken center, support a planned attack, support a planned hold,
	 * coordinated attack on a defended province, then moves into free provinces. With no result
	 * the unit holds.
	 */
	private LinkedList<Move> createMove(LinkedList<Node> sortedNodes, Unit currentUnit, ConcurrentLinkedQueue<Unit> unitsToMove, MovePackage alreadyFinalisedMoves){
			
			LinkedList<Move> possibleMoves = new LinkedList<Move>();

			boolean createMoves = false;
			Iterator<Node> nodeIt = sortedNodes.iterator();
			
			// take the first node in priority order for which a move can be created
			while(nodeIt.hasNext() && !createMoves){
				
				Node tmpNode = nodeIt.next();
				boolean isSC = false;
				if(tmpNode.getProvince().isSC()){
					isSC = true;
				}
				
				boolean isSelf = false;
				if(currentUnit.getLocation().getProvince().equals(tmpNode.getProvince())){
					isSelf = true;
				}
				
				boolean nodeOwnedBySomeone = false;
				// Ownership is tested by the owner's name against UNO, as elsewhere in this class.
				if(!tmpNode.getProvince().ownedBy().getName().equals("UNO")){
					nodeOwnedBySomeone = true;
				}
				boolean enemyOwnsSource = false;
				if(nodeOwnedBySomeone && isPowerEnemy(tmpNode.getProvince().ownedBy())){
					enemyOwnsSource = true;
				}
				boolean neturalOwnsSource = false;
				if(nodeOwnedBySomeone && isPowerNeutral(tmpNode.getProvince().ownedBy())){
					neturalOwnsSource = true;
				}
				boolean ownedBySelf = false;
				// Own ownership is decided by name match with the unit's controller, and only when
				// the owner is neither enemy nor neutral.
				if(nodeOwnedBySomeone && !enemyOwnsSource && !neturalOwnsSource && tmpNode.getProvince().ownedBy().getName().equals(currentUnit.getController().getName())){
					ownedBySelf = true;
				}

				boolean unitingEnemy = false;
				Unit node = tmpNode.getUnit();
				if(node != null && isUnitEnemy(node)){
					unitingEnemy = true;
				}
				
				boolean unitingNeutrals = false;
				if(unitingEnemy == false){
					if(node != null && isUnitNeutral(node)){
						unitingNeutrals = true;
					}
				}

				
				int phaseInteger = 0;
				if(phase == 2){
					phaseInteger = 2;
				}
				
				boolean targetProvNotCallable = false;
				
				boolean isFleet = false;
				if(!currentUnit.getUnitType().equals("FLT")){
					
				}else{
					isFleet = true;
				}
				
				boolean occupied = tmpNode.getProvince().isOccupied();
				boolean enemyTarget = false;
				boolean neutralTarget = false;
				// targetProvNotCallable is true only for a province occupied by an enemy or
				// neutral unit; an empty or friendly-held province leaves it false.
				if(occupied){
					if(isUnitEnemy(tmpNode.getUnit())){
						enemyTarget = true;
					}
					if(isUnitNeutral(tmpNode.getUnit())){
						neutralTarget = true;
					}
					if(enemyTarget || neutralTarget){
						targetProvNotCallable = true;
					}else{
						targetProvNotCallable = false;
					}
				}
				
				
				
				boolean hasAttacker = false;
				if(getAttacker(tmpNode.getProvince(), alreadyFinalisedMoves) != null){
					hasAttacker = true;
				}
				boolean hasHolder = false;
				if(getHoldingUnit(tmpNode.getProvince(), alreadyFinalisedMoves) != null){
					hasHolder = true;
				}
				
				// targetProv is the unit's current province and sourceProv the candidate node's
				// province; they are passed to Move in that order below.
				Province targetProv = currentUnit.getLocation().getProvince();
				Province sourceProv = tmpNode.getProvince();
				
				String targetName = targetProv.getName();
				String sourceName = sourceProv.getName();
				
				
				
				// The unit stays on its own supply center when that center is unowned or owned by
				// an enemy or neutral power; the single bars combine booleans like logical or.
				if(!createMoves && isSelf && isSC && (!nodeOwnedBySomeone | enemyOwnsSource | neturalOwnsSource)){
					
					Move m = new Move(Move.HOLD, targetProv, currentUnit, 0);
					
					if(!isIllegalMove(m)){
						m.setFitness(this.rateMove(m));
						possibleMoves.add(m);
						createMoves = true;
					}
					
				}
				
				
				
				if(!createMoves && !isSelf && hasAttacker){
					Unit attacker = getAttacker(tmpNode.getProvince(), alreadyFinalisedMoves);
					// The number of adjacent enemy plus neutral units is the strength the planned
					// attack is measured against.
					int usedSecurity = countSurroundingEnemies(tmpNode) + countSurroundingNeutrals(tmpNode);
					Move attdef = getAttackingMove(getAttacker(sourceProv, alreadyFinalisedMoves), alreadyFinalisedMoves);
					int supports = countSupportingAllianceUnits(attdef, alreadyFinalisedMoves);
					// A SUPPORT_2_ATTACK is added when the planned attack has no supports or
					// fewer supports than surrounding enemies plus neutrals. Example: 1 support
					// against 2 surrounding enemies adds this unit's support.
					if(supports == 0 || supports < usedSecurity){
						Move m = new Move(Move.SUPPORT_2_ATTACK, targetProv, sourceProv, currentUnit, attacker, 0);
						
						if(!isIllegalMove(m)){
							m.setFitness(this.rateMove(m));
							possibleMoves.add(m);
							createMoves = true;
						}
					}
				}
				// SUPPORT_2_HOLD is a support to hold. Here it backs a unit already planned to hold in
				// the candidate province.
				if(!createMoves && !isSelf && hasHolder){
					
					
					Unit holder = getHoldingUnit(tmpNode.getProvince(), alreadyFinalisedMoves);
					Move m = new Move(Move.SUPPORT_2_HOLD, targetProv, sourceProv, currentUnit, holder, 0);
					
					
					
					if(!isIllegalMove(m)){
						m.setFitness(this.rateMove(m));
						possibleMoves.add(m);
						createMoves = true;
					}
					
					
				}
				
				// Needs a province held by an enemy or neutral unit, with no planned attacker or
				// holder, and at least two friendly or allied units next to it. Example: the
				// moving unit plus one other ally gives 2, enough to attack.
				if(!createMoves && !isSelf && !hasAttacker && !hasHolder && targetProvNotCallable && countPotentialSupportingUnits(tmpNode) > 1){
					Move m = new Move(Move.MOVE, targetProv, sourceProv, currentUnit, 0.0);
					
					ConcurrentLinkedQueue<Unit> allies = getSurroundingAlliedUnits(tmpNode);
					// Leaves only the other allied units as possible helpers.
					allies.remove(currentUnit);
					
					if(allies != null && isIllegalMove(m)){
						// let another surrounding allied unit make the attack instead
						boolean help = false;
						Move concurr;
						Unit helper;
						
						Iterator<Unit> it = allies.iterator();
						while(it.hasNext() && !help){
							helper = it.next();
							ConcurrentLinkedQueue<Unit> tempUnitsToCheck = unitsToMove;
							if(tempUnitsToCheck.contains(helper)){
								concurr = new Move(Move.MOVE, targetProv, sourceProv, helper, 0.0);
								if(!isIllegalMove(concurr)){
									concurr.setFitness(this.rateMove(concurr));
									possibleMoves.add(concurr);
									createMoves = true;
									allies.remove(helper);
									help = true;
									allies.add(currentUnit);
									// The helper takes over the attack, and removing it from
									// unitsToMove keeps computeOrders from planning it again; only
									// the helper's move is returned.
									unitsToMove.remove(helper);
								}
							}
						}
					}else{
						

						m.setFitness(this.rateMove(m));
						possibleMoves.add(m);
						createMoves = true;
						// surrounding allied units that still have to move support the attack
						ConcurrentLinkedQueue<Unit> tempUnitsToCheck = allies;
						for(Unit helper: tempUnitsToCheck){
							if(unitsToMove.contains(helper)){
								
								Move concurr = new Move(Move.SUPPORT_2_ATTACK, targetProv, sourceProv, helper, currentUnit, 0.0);
								if(!isIllegalMove(concurr)){
									concurr.setFitness(this.rateMove(concurr));
									possibleMoves.add(concurr);
									createMoves = true;
								}
								
								
								// Each neighbouring helper still to move is taken out of
								// unitsToMove, so computeOrders does not plan it again.
								unitsToMove.remove(helper);	
							}
						}
					}
				}
				
				// Moves into an unoccupied province with no planned attacker or holder when it is
				// unowned or self-owned, or when its node reports an enemy or neutral unit.
				if(!createMoves && !isSelf && !hasAttacker && !hasHolder && !occupied && (unitingEnemy | unitingNeutrals | !nodeOwnedBySomeone | ownedBySelf)){
					
					
					Move m = new Move(Move.MOVE, targetProv, sourceProv, currentUnit, 0.0);
					
					if(!isIllegalMove(m)){
						
						m.setFitness(this.rateMove(m));
						possibleMoves.add(m);
						createMoves = true;
					}
				}
			
				// Last rule accepts any unoccupied province with no planned attacker or holder,
				// whatever its owner.
				if(!createMoves && !isSelf && !hasAttacker && !hasHolder && !occupied){
					
					Move m = new Move(Move.MOVE, targetProv, sourceProv, currentUnit, 0.0);
					
					
					m.setFitness(this.rateMove(m));
					possibleMoves.add(m);
					createMoves = true;
				}
				
				

			}
			
			// Guarantees at least one move: the unit holds where it is.
			if(!createMoves){
				Move m = new Move(Move.HOLD, currentUnit.getLocation().getProvince(), currentUnit, 0.0);
				m.setFitness(this.rateMove(m));
				possibleMoves.add(m);
			}

			
			
		return possibleMoves;
	}
	
	/**
	 * Matches an illegal entry for this unit from its current province to the node's province with
	 * the given type.
	 */
	private boolean isIllegalMove(Unit unit, Node tmpNode, int moveKind){
		
		for(Move mov: illegalMoves.getMoves()){
			if(mov.getUnit().equals(unit)){
				if(mov.getSourceProvince().equals(unit.getLocation().getProvince())){
					if(mov.getTargetProvince().equals(tmpNode.getProvince())){
						if(mov.getType() == moveKind){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A move is illegal when an entry has an equal unit, source province, target province and the
	 * same type.
	 */
	private boolean isIllegalMove(Move move){
		
		for(Move mov: illegalMoves.getMoves()){
			if(mov.getUnit().equals(move.getUnit())){
				if(mov.getSourceProvince().equals(move.getSourceProvince())){
					if(mov.getTargetProvince().equals(move.getTargetProvince())){
						if(mov.getType() == move.getType()){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * For a fleet (type FLT) with at least two distinct coastal neighbour nodes, returns the first
	 * allied army (type AMY) in an adjacent province that is still in unitQueue and has no
	 * enemy-owned province within two steps; otherwise null.
	 */
	private Unit getBestUnitToConvoy(Unit convoyUnit, ConcurrentLinkedQueue<Unit> unitQueue){
		
		if(!convoyUnit.getUnitType().equals("FLT")){
			return null;
		}
		
		List<Node> convoySourceNodes = convoyUnit.getLocation().getAdjacentNodesListWithoutNull();
		LinkedList<Node> convoySouceNodesWithoutDuplicates = new LinkedList<Node>();
		for(Node n: convoySourceNodes){
			if(n.isCoast() && !convoySouceNodesWithoutDuplicates.contains(n)){
				convoySouceNodesWithoutDuplicates.add(n);
			}
		}
		if(convoySouceNodesWithoutDuplicates.size() < 2){
			return null;
		}
		
		
		List<Province> sources = convoyUnit.getLocation().getProvince().getAdjacentProvinces();
		
		LinkedList<Unit> listOfPossibleConvoyUnits = new LinkedList<Unit>();
				
		for(Province p: sources){
			Unit nextUnit = p.getUnit();
			if(isUnitAllied(nextUnit) && unitQueue.contains(nextUnit) && !listOfPossibleConvoyUnits.contains(nextUnit)){
				if(nextUnit.getUnitType().equals("AMY")){
					listOfPossibleConvoyUnits.add(nextUnit);
				}
			}
		}
		Iterator<Unit> iter;
		
		if(!listOfPossibleConvoyUnits.isEmpty()){
			iter = listOfPossibleConvoyUnits.iterator();
			// drop armies with enemy owned provinces within two steps
			while(iter.hasNext()){
				Unit currentUnit = iter.next();
				boolean removed = false;
				List<Node> targetNodes = currentUnit.getLocation().getAdjacentNodesListWithoutNull();
				Iterator<Node> it = targetNodes.iterator();
				while(it.hasNext() && !removed){
					Node n = it.next();
					Power p = n.getProvince().ownedBy();
					if(isPowerInPowerArray(p, this.enemies)){
						removed = true;
					}
					Iterator<Node> it2 = n.getAdjacentNodesListWithoutNull().iterator();
					while(it2.hasNext() && !removed){
						Node n2 = it2.next();
						Power p2 = n2.getProvince().ownedBy();
						if(isPowerInPowerArray(p2, this.enemies)){
							removed = true;
						}
					}
				}
				if(removed){
					listOfPossibleConvoyUnits.remove(currentUnit);
				}
			}
			if(!listOfPossibleConvoyUnits.isEmpty()){
				return listOfPossibleConvoyUnits.get(0);
			}
		}
		return null;
	}
	
	/**
	 * Returns the first province adjacent to the army's province that is not the fleet's province,
	 * or null when there is none.
	 */
	private Province getTargetProvinceForConvoy(Unit convoyMover, Unit bestUnitToConvoy){
		
		if(convoyMover == null){
			System.err.println("movingUnit is null !?");
		}
		if(bestUnitToConvoy == null){
			System.err.println("convoyingUnit is null !?");
		}
		
		for(Province p: bestUnitToConvoy.getLocation().getProvince().getAdjacentProvinces()){
			if(!p.equals(convoyMover.getLocation().getProvince())){
				return p;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Counts planned attacks and supports into the node's province, essential ones included. When
	 * adjacent enemies outnumber them, u joins, as attacker if none exists, else as support, with
	 * the surrounding allied units still to move; otherwise null. Example: 3 enemies and 1 attack
	 * give u as support, 2 being still below 3.
	 */
	private ConcurrentLinkedQueue<Unit> unitsToConquerOccupiedSupplyCenter(Unit u, Node n, ConcurrentLinkedQueue<Unit> unitsToMove, MovePackage alreadyFinalisedMoves){
		
		ConcurrentLinkedQueue<Unit> planedUnits = new ConcurrentLinkedQueue<Unit>();
		
		ConcurrentLinkedQueue<Unit> support = new ConcurrentLinkedQueue<Unit>();
		ConcurrentLinkedQueue<Unit> attack = new ConcurrentLinkedQueue<Unit>();
		
		ConcurrentLinkedQueue<Unit> sur = getSurroundingAlliedUnits(n);
		
		int enemySur = countSurroundingEnemies(n);
		int selected = 0;
		int supported = 0;
		for(Move ess: essentialMoves.getMoves()){
			if(ess.getTargetProvince().equals(n.getProvince())){
				if(ess.getType() == Move.MOVE){
					selected = selected + 1;
					attack.add(ess.getUnit());
				}
				if(ess.getType() == Move.SUPPORT_2_ATTACK){
					supported = supported + 1;
					support.add(ess.getUnit());
				}
			}
		}
		for(Move move: alreadyFinalisedMoves.getMoves()){
			if(move.getTargetProvince().equals(n.getProvince())){
				if(move.getType() == Move.MOVE){
					selected = selected + 1;
					attack.add(move.getUnit());
				}
				if(move.getType() == Move.SUPPORT_2_ATTACK){
					supported = supported + 1;
					support.add(move.getUnit());
				}
			}
		}
		
		if(enemySur > (selected + supported)){
			planedUnits.add(u);
			if(selected == 0){
				selected = selected + 1;
			}else{
				supported = supported + 1;
			}
			for(Unit unit: sur){
				if((enemySur > (selected + supported)) && unitsToMove.contains(unit)){
					planedUnits.add(unit);
					
				}
			}
		}else{
			planedUnits = null;
		}
		
		return planedUnits;
	}
	
	
	/**
	 * Allied units on nodes adjacent to the node; the Province overload below does the same over
	 * adjacent provinces.
	 */
	private ConcurrentLinkedQueue<Unit> getSurroundingAlliedUnits(Node node){
		ConcurrentLinkedQueue<Unit> union = new ConcurrentLinkedQueue<Unit>();
		
		for(Node n: node.getAdjacentNodesListWithoutNull()){
			Unit ownUnit = n.getUnit();
			if(ownUnit != null){
				if(isUnitAllied(ownUnit)){
					union.add(n.getUnit());
				}
			}
		}
		return union;
	}
	private ConcurrentLinkedQueue<Unit> getSurroundingAlliedUnits(Province tmpProv){
		ConcurrentLinkedQueue<Unit> union = new ConcurrentLinkedQueue<Unit>();
		
		for(Province p: tmpProv.getAdjacentProvinces()){
			Unit ownUnit = p.getUnit();
			if(ownUnit != null){
				if(isUnitAllied(ownUnit)){
					union.add(p.getUnit());
				}
			}
		}
		return union;
	}
	
	/**
	 * Essential moves are searched before planned ones; only MOVE orders count as attacks.
	 */
	private boolean checkIfProvinceAlreadyAttackedByUnit(Province tmpProv, MovePackage alreadyFinalisedMoves){
	
		for(Move m: essentialMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.MOVE)){
				return true;
			}
		}
		for(Move m: alreadyFinalisedMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.MOVE)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the unit of the first MOVE into the province, preferring an essential move over a
	 * planned one.
	 */
	private Unit getAttacker(Province tmpProv, MovePackage alreadyFinalisedMoves){
		
		for(Move m: essentialMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.MOVE)){
				return m.getUnit();
			}
		}
		for(Move m: alreadyFinalisedMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.MOVE)){
				return m.getUnit();
			}
		}
		return null;
		
	}
	private boolean checkIfProvinceHasHoldingUnit(Province tmpProv, MovePackage alreadyFinalisedMoves){
		
		for(Move m: essentialMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.HOLD)){
				return true;
			}
		}
		for(Move m: alreadyFinalisedMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.HOLD)){
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Same search as getAttacker for HOLD moves whose target province is the given one.
	 */
	private Unit getHoldingUnit(Province tmpProv, MovePackage alreadyFinalisedMoves){
		for(Move m: essentialMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.HOLD)){
				return m.getUnit();
			}
		}
		for(Move m: alreadyFinalisedMoves.getMoves()){
			if(m.getTargetProvince().equals(tmpProv) && (m.getType() == Move.HOLD)){
				return m.getUnit();
			}
		}
		return null;
	}
	
	/**
	 * Allied units around the province that are still in ufm, excluding the convoying unit itself.
	 */
	private ConcurrentLinkedQueue<Unit> unitsToSupport(Province prov, ConcurrentLinkedQueue<Unit> ufm, Unit convoyUnit){
		
		ConcurrentLinkedQueue<Unit> union = new ConcurrentLinkedQueue<Unit>();
		ConcurrentLinkedQueue<Unit> newUnion = new ConcurrentLinkedQueue<Unit>();
		
		union = getSurroundingAlliedUnits(prov);
		for(Unit u: union){
			if(!convoyUnit.equals(u) && ufm.contains(u)){
				newUnion.add(u);
			}
		}
		
		return newUnion;
	}
	
	/**
	 * Matches by power name, so a different Power object with the same name counts too;
	 * isPowerNeutral does the same.
	 */
	private boolean isPowerEnemy(Power o){
		
		for(int i = 0; i < enemies.length; i++){
			if(enemies[i].getName().equals(o.getName())){
				return true;
			}
		}
		
		return false;
	}
	private boolean isPowerNeutral(Power o){
		
		for(int i = 0; i < neutral.length; i++){
			if(neutral[i].getName().equals(o.getName())){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Deletes from currentMovePackage, in place, each move that the essential package contains by
	 * equals.
	 */
	private MovePackage removeEssentialMoves(MovePackage currentMovePackage){
		
		
		MovePackage mergedMovePack = new MovePackage();
		Queue<Move> currentMovePackageQueue = currentMovePackage.getMoves();
		Iterator<Move> nextMovePackageMove = currentMovePackageQueue.iterator();
		
		while(nextMovePackageMove.hasNext()){
			Move next = nextMovePackageMove.next();
			if(this.essentialMoves.getMoves().contains(next)){
				currentMovePackage.getMoves().remove(next);
			}
		}
		
		return mergedMovePack;
	}
	
	/**
	 * Builds a new package: the current moves of the units without an essential move first, then
	 * each essential move not already contained, so a promised order is its unit's only order.
	 * A move into the province of an essential move becomes a support of that move.
	 */
	private MovePackage addEssentialMoves(MovePackage currentMovePackage){
		
		MovePackage mergedMovePack = new MovePackage();
		Queue<Move> currentMovePackageQueue = currentMovePackage.getMoves();
		Iterator<Move> nextMovePackageMove = currentMovePackageQueue.iterator();
		List<Unit> occupiedUnits = returnOccupiedUnits();
		
		while(nextMovePackageMove.hasNext()){
			Move next = nextMovePackageMove.next();
			if(!occupiedUnits.contains(next.getUnit())){
				for(Move essential: this.essentialMoves.getMoves()){
					// Provinces are compared by reference, so both moves must hold the same
					// Province object. Example: a greedy move A to BUR and an essential move B to
					// BUR turn A's order into support of B into BUR, keeping A's fitness.
					if(next.getType() == Move.MOVE && essential.getType() == Move.MOVE && next.getTargetProvince() == essential.getTargetProvince()){
						next = new Move(Move.SUPPORT_2_ATTACK, next.getSourceProvince(), essential.getTargetProvince(), next.getUnit(), essential.getUnit(), next.getFitness());
					}
				}
				mergedMovePack.addOneMove(next);
			}
		}
		
		Queue<Move> essentialMovePackageQueue = this.essentialMoves.getMoves();
		Iterator<Move> nextEssentialMovePackageMove = essentialMovePackageQueue.iterator();
		
		while(nextEssentialMovePackageMove.hasNext()){
			Move next = nextEssentialMovePackageMove.next();
			// Skips essential moves already present by equals, so no essential move appears twice.
			if(!mergedMovePack.getMoves().contains(next)){
				mergedMovePack.addOneMove(next);
			}
		}
		
		return mergedMovePack;
	}
	
	/**
	 * When any illegal move is present, those moves are removed and their units planned again
	 * through the greedy pipeline against the cleaned package; illegalUnits also serves as the
	 * units-to-move queue, so only units being repaired can act as helpers. Otherwise the same
	 * package object is returned.
	 */
	private MovePackage repairWithIllegalMovesPollutedMovePackage(MovePackage movePackage){
		
		MovePackage repairedMovePack = new MovePackage();
		if(containsIllegalMoves(movePackage)){
			ConcurrentLinkedQueue<Unit> illegalUnits = new ConcurrentLinkedQueue<Unit>();
			illegalUnits = getIllegalMovesUnits(movePackage);
			MovePackage cleanMovePack = removeIllegalMoves(movePackage);
			// recompute orders for the units whose moves were illegal
			for(Unit u: illegalUnits){
				ArrayList<Node> foundReachableNodes = findReachableNodes(u, cleanMovePack);
				LinkedList<Node> sortedNodes = sortNodes(foundReachableNodes, u, cleanMovePack);
				LinkedList<Move> possibleMoves = createMove(sortedNodes, u, illegalUnits, cleanMovePack);
				Iterator<Move> it = possibleMoves.iterator();
				while(it.hasNext()){
					Move cmove = it.next();
					illegalUnits.remove(cmove.getUnit());
					cleanMovePack.addOneMove(cmove);
				}
			}
			repairedMovePack = cleanMovePack;
		}else{
			repairedMovePack = movePackage;
		}
		
		return repairedMovePack;
	}
	
	/**
	 * True as soon as any illegal move is contained by equals in the package.
	 */
	private boolean containsIllegalMoves(MovePackage mp){
		Queue<Move> illegalMovesQueue = this.illegalMoves.getMoves();
		Iterator<Move> nextIllegalMove = illegalMovesQueue.iterator();
			
		while(nextIllegalMove.hasNext()){
			Move next = nextIllegalMove.next();
			if(mp.getMoves().contains(next)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Collects the unit of each contained illegal move; a unit with two illegal moves appears
	 * twice.
	 */
	private ConcurrentLinkedQueue<Unit> getIllegalMovesUnits(MovePackage mp){
		
		ConcurrentLinkedQueue<Unit> cQueueOfUnits = new ConcurrentLinkedQueue<Unit>();
		Iterator<Move> moveIter = mp.getMoves().iterator();
		Move act;
		while(moveIter.hasNext()){
			act = moveIter.next();
			if(this.illegalMoves.getMoves().contains(act)){
				cQueueOfUnits.add(act.getUnit());
			}
		}
		
		return cQueueOfUnits;
		
	}
	
	/**
	 * Modifies the given package in place and returns that same object.
	 */
	private MovePackage removeIllegalMoves(MovePackage mp){
		Iterator<Move> moveIter = mp.getMoves().iterator();
		Move act;
		while(moveIter.hasNext()){
			act = moveIter.next();
			if(this.illegalMoves.getMoves().contains(act)){
				mp.getMoves().remove(act);
			}
		}
		return mp;
	}
	
	
	/**
	 * Returns the first move of that unit of any type, searching planned moves before essential
	 * ones, the reverse of getAttacker; null when the unit has no move.
	 */
	private Move getAttackingMove(Unit attacker, MovePackage alreadyFinalisedMoves){
		
		for(Move m: alreadyFinalisedMoves.getMoves()){
			if(m.getUnit().equals(attacker)){
				return m;
			}
		}
		for(Move m: essentialMoves.getMoves()){
			if(m.getUnit().equals(attacker)){
				return m;
			}
		}
		
		return null;
	}
	
}
