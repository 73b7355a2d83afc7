/*
 * Models one order of a unit-and-province strategy game, built either from provinces, units and a
 * type code, or by parsing a token array, and it can turn itself back into tokens. Each
 * constructor fixes the type and the source and target provinces. It derives the source and target
 * nodes from the unit's location, the province node array or node adjacency, so the nodes depend
 * on the map state at construction time. Parsing a build order also places the new unit on the map
 * through createUnit. getOrder returns the parsed tokens when there are any and otherwise
 * regenerates them, and equalOrders compares moves through that token form.
 */
package tornedex.pg529;

import java.util.LinkedList;

/**
 * Klasse zum Erzeugen von Zugobjekten
 *
 */

public class Move {
    public static final int MOVE = 1; 	// (A LON - NTH) A ... power des startknotens.
    public static final int RETREAT = 3; 
    public static final int CONVOY = 4; // (F ENG) C ... power des convoy-knotens.
    public static final int HOLD = 6;
    public static final int SUPPORT_2_HOLD = 7;
    public static final int SUPPORT_2_ATTACK = 8;
    public static final int MOVE_BY_CONVOY = 9;	// (A HEL - HOL) A ... Power des startknotens.
    public static final int RETREAT_OF_THE_BOARD = 11;
    public static final int BUILD_UNIT = 12;
    public static final int REMOVE_UNIT = 13;
    public static final int WAVE_BUILD = 14;
    
    /**
     * Score supplied by the caller; the class only stores it, returns it and passes it on to
     * clones.
     */
    private double fitness;
    private int type; // Type eines Zuges (Move, Support, Convoy, ...)
    private Province sourceProvince; // Startprovinz des Zuges
    private Province targetProvince; // Zielprovinz des Zuges
    private Node sourceNode; // Startknoten des Zuges
    private Node targetNode; // Zielknoten des Zuges
    private Unit unit; // Zug wird ausgeführt von
    /**
     * Unit being supported or convoyed; the constructors set it only for SUPPORT_2_HOLD,
     * SUPPORT_2_ATTACK and CONVOY, and leave it null otherwise.
     */
    private Unit supportedUnit;
    private Province[] convoyVIA; // FEHLT WENN NICHT MOVE_BY_CONVOY!
	private Power power;
	/**
	 * Token array the move was parsed from; it is null for moves built from objects, and getOrder
	 * then regenerates the tokens.
	 */
	private String[] order;
	/**
	 * Set from outside through setWasDone; moveClone does not carry it over, so a clone starts
	 * with false.
	 */
	private boolean wasDone = false;

	/**
	 * für converted Moves 
	 * 
	 * @param sourceProvince Startprovinz des Zuges
	 * @param targetProvince Zielprovinz des Zuges
	 * @param unit Einheit, mit der der Zug ausgeführt wird
	 * @param vIAs Seekarte
	 */
	public Move(Province sourceProvince, Province targetProvince, Unit unit,
			double fitness, Province... vIAs) {
		// Always builds a MOVE_BY_CONVOY. The source node comes from the unit's current location,
		// not from sourceProvince, and the varargs array is stored as passed.
		this.type = Move.MOVE_BY_CONVOY;
		this.sourceProvince = sourceProvince;
		this.targetProvince = targetProvince;
		sourceNode = unit.getLocation();
		// Takes the first non-null land node of the target province; if there is none, targetNode
		// stays null.
		for (Node aNode : targetProvince.getNodeArray()) {
			if (aNode != null && aNode.isLand()) {
				targetNode = aNode;
				break;
			}
		}
		this.unit = unit;
		power = unit.getController();
		this.supportedUnit = null;
		this.convoyVIA = vIAs;
		this.fitness = fitness;
		this.order = null;
	}

	public Move(int type, Province sourceProvince, Province targetProvince, Unit unit, Unit supportedUnit, double fitness) {
		// Only the three types that involve a second unit are accepted; any other code is printed
		// and rejected with an Error.
		if (type == Move.SUPPORT_2_HOLD || type == Move.SUPPORT_2_ATTACK || type == Move.CONVOY) {
			this.type = type;
			this.sourceProvince = sourceProvince;
			this.targetProvince = targetProvince;
			this.sourceNode = unit.getLocation();
			this.supportedUnit = supportedUnit;

			if (type == Move.CONVOY) {
				// This loop has no break, so the last non-null land node of the target province is
				// kept.
				for (Node aNode : targetProvince.getNodeArray()) {
					if (aNode != null && aNode.isLand()) {
						targetNode = aNode;
					}
				}
			} else if (type == Move.SUPPORT_2_ATTACK) {
				// The target is the neighbour of the supported unit's node that lies in the target
				// province; targetNode stays null when no neighbour matches.
				for(Node supToNODE: this.supportedUnit.location.getAdjacentNodes()){
					if (supToNODE != null && supToNODE.getProvince() == this.targetProvince){
						targetNode = supToNODE;
						break;
					}
				}
	
			} else if (type == Move.SUPPORT_2_HOLD) {
				// Support to hold targets the node that the supported unit currently occupies.
				targetNode = supportedUnit.location;
			}

			this.unit = unit;
			power = unit.getController();
			this.convoyVIA = null;
			this.fitness = fitness;
			this.order = null;
		} else {
			System.out.println(type);
			throw new Error();
		}
	}

	/**
	 * für converted Moves vom Typ MOVE und RETREAT
	 * 
	 * @param type des Moves
	 * @param sourceProvince Startprovinz des Zuges
	 * @param targetProvince Zielprovinz des Zuges
	 * @param unit Einheit, mit der der Zug ausgeführt wird
	 */
	public Move(int type, Province sourceProvince, Province targetProvince, Unit unit, double fitness) {
		// Both types search the neighbours of the unit's current node and take the first one in
		// targetProvince; if that province is not adjacent, targetNode stays null.
		if (type == Move.RETREAT || type == Move.MOVE) {
			this.type = type;
			this.sourceProvince = sourceProvince;
			this.targetProvince = targetProvince;
			sourceNode = unit.getLocation();
			for(Node moveToNode: sourceNode.getAdjacentNodes()){
				if (moveToNode != null && moveToNode.getProvince() == targetProvince){
					targetNode = moveToNode;
					break;
				}
			}
			this.power = unit.getController();
			this.unit = unit;
			this.supportedUnit = null;
			this.convoyVIA = null;
			this.fitness = fitness;
			this.order = null;
		} else {
			System.out.println(type);
			throw new Error();
		}
	}

	/**
	 * für converted Moves vom Typ Hold, Build, Remove und Retreat-of-the-Board
	 * 
	 * @param type
	 * @param sourceProvince Startprovinz des Zuges
	 * @param unit Einheit, mit der der Zug ausgeführt wird
	 */
	public Move(int type, Province sourceProvince, Unit unit, double fitness) {
		// These four types act in place, so the target province and node are set equal to the
		// source ones.
		if (type == Move.RETREAT_OF_THE_BOARD
				|| type == Move.HOLD || type == Move.BUILD_UNIT
				|| type == REMOVE_UNIT) {
			this.type = type;
			this.sourceProvince = sourceProvince;
			this.targetProvince = sourceProvince;
			sourceNode = unit.getLocation();
			targetNode = sourceNode;
			power = unit.getController();
			this.unit = unit;
			this.supportedUnit = null;
			this.convoyVIA = null;
			this.fitness = fitness;
			this.order = null;
		} else {
			System.out.println(type);
			throw new Error();
		}
	}
	
	/**
	 * for "null" waves. (WVE)
	 * 
	 * @param power whose turn it is to skip the wave
	 */
	public Move(Power power, double fitness){
		// A wave has no unit or location; only the power and the fitness are kept, so the node and
		// province getters return null.
		this.type = Move.WAVE_BUILD;
		sourceProvince = null;
		targetProvince = null;
		sourceNode = null;
		targetNode = null;
		this.power = power;
		unit = null;
		supportedUnit = null;
		convoyVIA = null;
		this.fitness = fitness;
		this.order = null;
	}
	
	/**
	 * für benutzereingebbare Moves
	 * @param order
	 */
	public Move (String[] order, Map theMap, double fitness){
		// Type -1 remains when the command token matches none of the branches below, and moveClone
		// throws for such a move.
		this.type = -1;
		sourceProvince = null;
		targetProvince = null;
		sourceNode = null;
		targetNode = null;
		power = null;
		unit = null;
		supportedUnit = null;
		convoyVIA = null;
		this.fitness = fitness;
		this.order = order;
		// A wave order is the power followed by WVE. Every other order starts with a bracketed
		// unit: power at index 1, unit type at 2, location at 3 and the closing bracket at 4,
		// which puts the command at index 5.
		if (order[1].equals("WVE")) {
			type = Move.WAVE_BUILD;
			power = theMap.getPower(order[0]);
			return;
		} else {
			boolean bicoast = false;
			// A coast-qualified location is written as ( province coast ), four tokens instead of
			// one. The bicoast offset therefore shifts every later index by 3; for example, the
			// command moves from index 5 to 8.
			if (order[3].equals("(")) {
				sourceProvince = theMap.listOfProvinces.get(order[4]);
				bicoast = true;
			} else {
				sourceProvince = theMap.listOfProvinces.get(order[3]);
			}
			// A unit to be built does not exist yet, so only non-build orders read the occupant of
			// the source province here.
			if (!order[5 + (bicoast ? 3 : 0)].equals("BLD")) {
				unit = sourceProvince.getUnit();
				sourceNode = unit.getLocation();
			}
			if (order[5 + (bicoast ? 3 : 0)].equals("HLD")) {
				type = Move.HOLD;
				targetProvince = sourceProvince;
				targetNode = sourceNode;
			} else if (order[5 + (bicoast ? 3 : 0)].equals("MTO")) {
				type = Move.MOVE;
				// A bracketed destination puts the province name one index later. The coast token
				// itself is not read, because the node is chosen by adjacency below.
				if (order[6 + (bicoast ? 3 : 0)].equals("(")) {
					targetProvince = theMap.listOfProvinces.get(order[7 + (bicoast ? 3 : 0)]);
				} else {
					targetProvince = theMap.listOfProvinces.get(order[6 + (bicoast ? 3 : 0)]);
				}
				// The destination node is the first neighbour of the unit's node that lies in the
				// target province.
				for (Node aNode : sourceNode.getAdjacentNodes()) {
					if (aNode != null && aNode.getProvince() == targetProvince) {
						targetNode = aNode;
						break;
					}
				}
			} else if (order[5 + (bicoast ? 3 : 0)].equals("SUP")) {
				// The supported unit is written as a bracketed unit starting at index 6, so its
				// province is at 9, or at 10 when a coast is given.
				if (order[9 + (bicoast ? 3 : 0)].equals("(")) {
					supportedUnit = theMap.listOfProvinces.get(order[10 + (bicoast ? 3 : 0)]).getUnit();
					// With a coast on the supported unit, it ends at index 13. A length above 14
					// means an MTO token at 14, read as support to move, and the target province
					// is at 15.
					if (order.length > 14+(bicoast?3:0)) {
						type = Move.SUPPORT_2_ATTACK;
						targetProvince = theMap.listOfProvinces.get(order[15 + (bicoast ? 3 : 0)]);
						assert(targetProvince != null);
						// The neighbour is matched by province name, not by object identity.
						for (Node supToNODE : supportedUnit.location.getAdjacentNodesListWithoutNull()){
							if (supToNODE != null && supToNODE.getProvince().getName().equals(targetProvince.getName())){
								targetNode = supToNODE;
								break;
							}
						}
						assert(targetNode!= null);
					} else {
						type = Move.SUPPORT_2_HOLD;
						targetProvince = theMap.listOfProvinces.get(order[10+(bicoast?3:0)]);
						targetNode = supportedUnit.location;
						}
				} else {
					supportedUnit = theMap.listOfProvinces.get(order[9 + (bicoast ? 3 : 0)]).getUnit();
					// Without a coast, the supported unit ends at index 10, so more than 11 tokens
					// means MTO at 11 and the target at 12. For example, a 13-token order becomes
					// SUPPORT_2_ATTACK.
					if (order.length > 11+(bicoast?3:0)) {
						type = Move.SUPPORT_2_ATTACK;
						targetProvince = theMap.listOfProvinces.get(order[12+(bicoast?3:0)]);
						assert(targetProvince != null);
						for(Node supToNODE : supportedUnit.location.getAdjacentNodesListWithoutNull()){
							if (supToNODE != null && supToNODE.getProvince().getName().equals(targetProvince.getName())){
								targetNode = supToNODE;
								break;
							}
						}
						assert(targetNode!= null);
					} else {
						type = Move.SUPPORT_2_HOLD;
						// For support to hold, the target province is the supported unit's own
						// province.
						targetProvince = theMap.listOfProvinces.get(order[9+(bicoast?3:0)]);
						targetNode = supportedUnit.location;
					}
				}
			} else if (order[5 + (bicoast ? 3 : 0)].equals("CVY")) {
				type = Move.CONVOY;
				// The convoyed unit spans indices 6 to 10, or 6 to 13 with a coast, followed by
				// CTO. The destination is therefore at 12 or 15, or one index later if it is
				// bracketed with a coast.
				if (order[9 + (bicoast ? 3 : 0)].equals("(")) {
					supportedUnit = theMap.listOfProvinces.get(order[10 + (bicoast ? 3 : 0)]).getUnit();
					if (order[15+(bicoast?3:0)].equals("(")) {
						targetProvince = theMap.listOfProvinces.get(order[16 + (bicoast ? 3 : 0)]);
						// The first land node of the destination is used as the target node.
						for(Node ttn: targetProvince.getNodeArray()){
							if (ttn!= null && ttn.isLand()){
								targetNode = ttn;
								break;
							}
						}
					} else{
						targetProvince = theMap.listOfProvinces.get(order[15 + (bicoast ? 3 : 0)]);
						for(Node ttn: targetProvince.getNodeArray()){
							if (ttn!= null && ttn.isLand()){
								targetNode = ttn;
								break;
							}
						}
					}
				} else{
					supportedUnit = theMap.listOfProvinces.get(order[9 + (bicoast ? 3 : 0)]).getUnit();
					if (order[12+(bicoast?3:0)].equals("(")) {
						targetProvince = theMap.listOfProvinces.get(order[13 + (bicoast ? 3 : 0)]);
						for(Node ttn: targetProvince.getNodeArray()){
							if (ttn!= null && ttn.isLand()){
								targetNode = ttn;
								break;
							}
						}
					} else{
						targetProvince = theMap.listOfProvinces.get(order[12 + (bicoast ? 3 : 0)]);
						for(Node ttn: targetProvince.getNodeArray()){
							if (ttn!= null && ttn.isLand()){
								targetNode = ttn;
								break;
							}
						}
					}
				}
			} else if (order[5 + (bicoast ? 3 : 0)].equals("CTO")) {
				// After CTO come the destination, VIA, an opening bracket, the sea provinces, and
				// a closing bracket as the last token.
				type = Move.MOVE_BY_CONVOY;
				if (order[6 + (bicoast ? 3 : 0)].equals("(")) {
					targetProvince = theMap.listOfProvinces.get(order[7 + (bicoast ? 3 : 0)]);
					// With a coast-qualified destination, the province list starts at index 12 and
					// stops before the last token, which gives length - 13 entries. For example,
					// 15 tokens yield indices 12 and 13, so two entries.
					convoyVIA = new Province[order.length - 9 - 4 - (bicoast ? 3 : 0)];
					int i=0;
					for(int s=4+8+(bicoast?3:0); s<order.length-1;s++){
						convoyVIA[i++] = theMap.listOfProvinces.get(order[s]);
					}
				} else {
					targetProvince = theMap.listOfProvinces.get(order[6 + (bicoast ? 3 : 0)]);
					// With a plain destination, VIA is at 7 and the bracket at 8, and the
					// provinces run from 9 to length - 2, which gives length - 10 entries. A
					// 12-token order yields two.
					convoyVIA = new Province[order.length - 10 - (bicoast ? 3 : 0)];
					int i=0;
					for(int s=9+(bicoast?3:0); s<order.length-1;s++){
						convoyVIA[i++] = theMap.listOfProvinces.get(order[s]);
					}
				}
				for(Node ttn: targetProvince.getNodeArray()){
					if (ttn!= null && ttn.isLand()){
						targetNode = ttn;
						break;
					}
				}
			} else if (order[5 + (bicoast ? 3 : 0)].equals("RTO")) {
				type = Move.RETREAT;
				// The retreating unit is looked up among the units of the power at index 1, by
				// mustRetreat and province, and it overwrites the occupant read earlier; if
				// several match, the last one is kept.
				for(Unit retreater: theMap.getPower(order[1]).getUnits()){
					if (retreater.mustRetreat() && retreater.getLocation().getProvince() == sourceProvince){
						sourceNode=retreater.getLocation();
						unit=retreater;
					}
				}
				if (order[6 + (bicoast ? 3 : 0)].equals("(")) {
					targetProvince = theMap.listOfProvinces.get(order[7 + (bicoast ? 3 : 0)]);
				} else {
					targetProvince = theMap.listOfProvinces.get(order[6 + (bicoast ? 3 : 0)]);
				}
				// The retreat destination is the first neighbour of the retreating unit's node
				// that lies in the target province.
				for (Node aNode : sourceNode.getAdjacentNodes()) {
					if (aNode != null && aNode.getProvince() == targetProvince) {
						targetNode = aNode;
						break;
					}
				}
			} else if (order[5 + (bicoast ? 3 : 0)].equals("DSB")) {
				// A disband searches for the unit the same way as a retreat and then stays in
				// place.
				type = Move.RETREAT_OF_THE_BOARD;
				for(Unit retreater: theMap.getPower(order[1]).getUnits()){
					if (retreater.mustRetreat() && retreater.getLocation().getProvince() == sourceProvince){
						sourceNode=retreater.getLocation();
						unit=retreater;
					}
				}
				targetProvince = sourceProvince;
				targetNode = sourceNode;
			} else if (order[5 + (bicoast ? 3 : 0)].equals("BLD")) {
				// Copies only the unit part of the order, the first 5 tokens or 8 with a coast,
				// into a new array and passes it to createUnit. The new unit is then read back
				// from the province.
				type = Move.BUILD_UNIT;
				targetProvince = sourceProvince;
				String[] buildOrder;
				if (order[3].equals("(")) {
					buildOrder = new String[8];
				} else{
					buildOrder = new String[5];
				}
				for(int s=0; s<buildOrder.length;s++){
					buildOrder[s] = order[s];
				}
				createUnit(buildOrder,theMap);
				unit = sourceProvince.getUnit();
				sourceNode = unit.getLocation();
				targetNode = sourceNode;
			} else if (order[5 + (bicoast ? 3 : 0)].equals("REM")) {
				// A removal keeps the occupant read above as its unit, with source and target
				// equal.
				type = Move.REMOVE_UNIT;
				targetProvince = sourceProvince;
				targetNode = sourceNode;
			}
		}
		this.fitness = fitness;
		// Every non-wave order takes its power from the unit's controller.
		this.power = this.unit.getController();
		}
	
	public double getFitness(){
		return fitness;
	}
	
	/**
	 * Rebuilds the move through the constructor that matches its type, so source and target nodes
	 * are recomputed from the unit's current location rather than copied. order and wasDone are
	 * not carried over, and a MOVE_BY_CONVOY clone shares the original's convoyVIA array.
	 */
	public Move moveClone(){
		Move clonedMove = null;
		switch (type){
			case Move.MOVE:{
				clonedMove = new Move(type, sourceProvince, targetProvince, unit, fitness);
				break;
			}
			case Move.RETREAT:{
				clonedMove = new Move(type, sourceProvince, targetProvince, unit, fitness);
				break;
			}
			case Move.CONVOY:{
				clonedMove = new Move(type, sourceProvince, targetProvince, unit, supportedUnit, fitness);
				break;
			}
			case Move.HOLD:{
				clonedMove = new Move(type, sourceProvince, unit, fitness);
				break;
			}
			case Move.SUPPORT_2_HOLD:{
				clonedMove = new Move(type, sourceProvince, targetProvince, unit, supportedUnit, fitness);
				break;
			}
			case Move.SUPPORT_2_ATTACK:{
				clonedMove = new Move(type, sourceProvince, targetProvince, unit, supportedUnit, fitness);
				break;
			}
			case Move.MOVE_BY_CONVOY:{
				clonedMove = new Move(sourceProvince, targetProvince, unit, fitness, convoyVIA);
				break;
			}
			case Move.RETREAT_OF_THE_BOARD:{
				clonedMove = new Move(type, sourceProvince, unit, fitness);
				break;
			}
			case Move.BUILD_UNIT:{
				clonedMove = new Move(type, sourceProvince, unit, fitness);
				break;
			}
			case Move.REMOVE_UNIT:{
				clonedMove = new Move(type, sourceProvince, unit, fitness);
				break;
			}
			case Move.WAVE_BUILD:{
				clonedMove = new Move(power,fitness);
				break;
			}
			// Reached by type -1 from an unrecognised parsed order, or by any other code set
			// through setType.
			default: throw new RuntimeException("can't clone");
		}
		return clonedMove;
	}

	@Override
	public String toString() {
		// Builds one readable line per type; a type not listed gives an empty string, and
		// WAVE_BUILD prints the numeric type.
		String str = "";
			switch (type){
				case Move.MOVE:{
					str += "Power: "+power.getName();
					str += ", type: MOVE, from: "+sourceNode.toString();
					str += ", to: "+targetNode.toString();
					str += ", Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.RETREAT:{
					str += "Power: "+power.getName();
					str += ", type: RETREAT, from: "+sourceNode.toString();
					str += ", to: "+targetNode.toString();
					str += ", Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.CONVOY:{
					str += "Power: "+power.getName();
					str += ", type: CONVOY, from: "+sourceNode.toString();
					str += ", to: "+targetNode.toString();
					str += ", CONVOY-granting-Unit-Type: "+unit.getUnitType();
					str += ", CONVOY-taking-Unit-Type: "+supportedUnit.getUnitType();
					break;
				}
				case Move.HOLD:{
					str += "Power: "+power.getName();
					str += ", type: HOLD, in : "+sourceNode.toString();
					str += ", Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.SUPPORT_2_HOLD:{
					str += "Power: "+power.getName();
					str += ", type: SUPPORT_2_HOLD, from: "+sourceNode.toString();
					str += ", to: "+targetNode.toString();
					str += ", Supporting-Unit-Type: "+unit.getUnitType();
					str += ", SupportED-Unit-Type: "+supportedUnit.getUnitType();
					break;
				}
				case Move.SUPPORT_2_ATTACK:{
					str += "Power: "+power.getName();
					str += ", type: SUPPORT_2_ATTACK, from: "+sourceNode.toString();
					str += ", to: "+targetNode.toString();
					str += ", Supporting-Unit-Type: "+unit.getUnitType();
					str += ", SupportED-Unit-Type: "+supportedUnit.getUnitType();
					break;
				}
				case Move.MOVE_BY_CONVOY:{
					str += "Power: "+power.getName();
					str += ", type: MOVE_BY_CONVOY, from: "+sourceNode.toString();
					str += ", to: "+targetNode.toString();
					str += ", CONVOY-taking-Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.RETREAT_OF_THE_BOARD:{
					str += "Power: "+power.getName();
					str += ", type: RETREAT_OF_THE_BOARD, from: "+sourceNode.toString();
					str += ", Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.BUILD_UNIT:{
					str += "Power: "+power.getName();
					str += ", type: BUILD, in : "+sourceNode.toString();
					str += ", Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.REMOVE_UNIT:{
					str += "Power: "+power.getName();
					str += ", type: REMOVE_UNIT, in: "+sourceNode.toString();
					str += ", Unit-Type: "+unit.getUnitType();
					break;
				}
				case Move.WAVE_BUILD:{
					str += "Power: "+power.getName();
					str += " type: "+type;
					break;
				}
			}
		return str;
		}

	@Override
	public Object clone() {
		// Delegates to moveClone, so it throws for the same types.
		return moveClone();
	}
	/**
	 * Drains the given list: each element is polled into the array, so the list is empty
	 * afterwards. A null or empty list gives an empty array.
	 */
	public String[] toStringArray(LinkedList<String> order){
		if (order != null && order.size()>0){
		String[] orderArray = new String[order.size()];
		for(int i=0; i<orderArray.length;i++){
			orderArray[i]=order.poll();
		}
		return orderArray;
		} 
		return new String[0];
	}
	/**
	 * Produces order tokens: the unit's own syntax, then the command keyword and its arguments.
	 */
	public LinkedList<String> toTornedexOrder(){
		LinkedList<String> order = new LinkedList<String>();
		boolean convert = true;
		switch (type){
			case Move.MOVE:{
				order.addAll(unit.toUnitSyntax());
				order.add("MTO");
				// Characters at index 3 to 5 of the target node name are taken as its coast part.
				// A fleet whose coast part is not flt gets the bracketed province-and-coast form;
				// everything else gets just the province name.
				String targetNodeCoast = targetNode.getName().substring(3,6);
				if (unit.getUnitType().equalsIgnoreCase("flt") && !targetNodeCoast.equalsIgnoreCase("flt")) {
					order.add("(");
					order.add(targetProvince.getName());
					order.add(targetNodeCoast);
					order.add(")");
				} else {
					order.add(targetProvince.getName());
				}
				break;
			}
			case Move.RETREAT:{
				order.addAll(unit.toUnitSyntax());
				order.add("RTO");
				String targetNodeCoast = targetNode.getName().substring(3,6);
				if (unit.getUnitType().equalsIgnoreCase("flt") && !targetNodeCoast.equalsIgnoreCase("flt")) {
					order.add("(");
					order.add(targetProvince.getName());
					order.add(targetNodeCoast);
					order.add(")");
				} else {
					order.add(targetProvince.getName());
				}
				break;
			}
			case Move.CONVOY:{
				// A convoy is written out only for a fleet carrying an army to a land node; any
				// other combination throws with the move's description.
				if (unit instanceof Fleet){
					order.addAll(unit.toUnitSyntax());
					order.add("CVY");
					if (supportedUnit instanceof Army){
						order.addAll(supportedUnit.toUnitSyntax());
						order.add("CTO");
						if (targetNode.isLand()){
							order.add(targetProvince.getName());
						} else throw new RuntimeException("Target-Node of Move "+toString()+" is purely a Land-Node. Has to be a coastal-Node");
					} else throw new RuntimeException("Convoy-taking Unit of Move "+toString()+" is not an Army");
				} else throw new RuntimeException("Convoy-granting Unit of Move "+toString()+" is not a Fleet");
				break;
			}
			case Move.HOLD:{
				order.addAll(unit.toUnitSyntax());
				order.add("HLD");
				break;
			}
			case Move.SUPPORT_2_HOLD:{
				order.addAll(unit.toUnitSyntax());
				order.add("SUP");
				// Support to hold ends with the supported unit's syntax and names no province.
				order.addAll(supportedUnit.toUnitSyntax());
				break;
			}
			case Move.SUPPORT_2_ATTACK:{
				order.addAll(unit.toUnitSyntax());
				order.add("SUP");
				order.addAll(supportedUnit.toUnitSyntax());
				order.add("MTO");
				// Support to move names only the target province, never a coast.
				order.add(targetProvince.getName());
				break;
			}
			case Move.MOVE_BY_CONVOY:{
				order.addAll(unit.toUnitSyntax());
				order.add("CTO");
				order.add(targetProvince.getName());
				order.add("VIA");
				order.add("(");
				// Every province in convoyVIA is listed in array order between brackets.
				for(int i =0; i<convoyVIA.length;i++){
					order.add(convoyVIA[i].getName());
				}
				order.add(")");
				break;
			}
			case Move.RETREAT_OF_THE_BOARD:{
				order.addAll(unit.toUnitSyntax());
				order.add("DSB");
				break;
			}
			case Move.BUILD_UNIT:{
				order.addAll(unit.toUnitSyntax());
				order.add("BLD");
				break;
			}
			case Move.REMOVE_UNIT:{
				order.addAll(unit.toUnitSyntax());
				order.add("REM");
				break;
			}
			case Move.WAVE_BUILD:{
				// A wave is the power name followed by WVE, the same two tokens the parsing
				// constructor checks.
				order.add(power.getName());
				order.add("WVE");
				break;
				}
		}
		if(convert) return order;
		else return new LinkedList<String>();
	}
	
	/**
	 * Methode um auf die Startprovinz eines Zuges zuzugreifen
	 * @return Startprovinz des Zuges
	 */
	public Province getSourceProvince() {
		return sourceProvince;
	}
	public Province getTargetProvince() {
		return targetProvince;
	}
	
	public Node getSourceNode() {
		return sourceNode;
	}

	public Node getTargetNode() {
		return targetNode;
	}
	
	/**
	 * Keeps sourceProvince in step with the node; null clears both.
	 */
	public void setSourceNode(Node newSourceNode){
		if (newSourceNode==null){
			sourceNode = null;
			sourceProvince = null;
		}
		else if (newSourceNode!=null){
			sourceNode = newSourceNode;
			sourceProvince = newSourceNode.getProvince();
		}
	}
	
	/**
	 * A null node clears the target node and province and then always throws. HOLD, MOVE and both
	 * support types get an IllegalArgumentException that names the type; all others get a
	 * RuntimeException that includes the source node.
	 */
	public void setTargetNode(Node newTargetNode){
		if (newTargetNode==null){
			targetNode=null;
			targetProvince=null;
			if(type!=Move.HOLD && type!=Move.MOVE && type!=Move.SUPPORT_2_ATTACK && type!=Move.SUPPORT_2_HOLD){
				throw new RuntimeException("TargetNode is set on null. Type: "+type+" from:"+sourceNode.toString()+" ");
			}else{
				String moveType=null;
				switch(type){
					case Move.MOVE: moveType="Move";
					break;
					case Move.HOLD: moveType="Hold";
					break;
					case Move.SUPPORT_2_ATTACK: moveType="Move";
					break;
					case Move.SUPPORT_2_HOLD: moveType="Move";
					break;
					default: moveType="unknown ("+type+")";
				}
				throw new IllegalArgumentException("TargetNode eines Moves vom Type "+moveType+" wurde auf null gesetzt.");
			}
		}
		else{
			targetNode=newTargetNode;
			targetProvince=newTargetNode.getProvince();
		}
	}
	
	/**
	 * Methode um auf den Zugtyp zuzugreifen
	 * @return Typ des Zuges
	 */
	public int getType() {
		return type;
	}
	
	public Unit getUnit() {
		return unit;
	}
	
	public void setFitness(double fitness) {
		this.fitness = fitness;
	}
	
	/**
	 * Changes only the province and leaves sourceNode as it was, unlike setSourceNode.
	 */
	public void setSourceProvince(Province source) {
		sourceProvince = source;
	}

	/**
	 * Changes only the province and leaves targetNode as it was, unlike setTargetNode.
	 */
	public void setTargetProvince(Province target) {
		targetProvince = target;
	}

	/**
	 * Changing the type does not recompute the nodes, the supported unit or the VIA list.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	/**
	 * convoyVIA is null for every type except MOVE_BY_CONVOY, so this call needs such a move.
	 */
	public int countVIAs() {
		return convoyVIA.length;	
	}

	/**
	 * Get order in string representation.
	 * if no order was initialized the order will be converted by itself and array will be returned.
	 * if order was initialized the initialized order will be returned.
	 * @return String[]
	 */
	public String[] getOrder(){
		// For parsed moves this returns the stored array itself, so changes to it affect this
		// move.
		if(order != null && order.length>0)return order;
		else return toStringArray(toTornedexOrder());
	}
	/**
	 * Reads the power at index 1, the unit type at 2 and the location from 3 on. An army goes on
	 * node 0 of the province, a fleet with a coast on the node keyed by province plus coast, and
	 * any other fleet on node 1. The unit then occupies the node and is added to the power.
	 */
	public static void createUnit(String[] order, Map theMap){
		Power power = theMap.listOfPowers.get(order[1]);
		if(order[2].equals("AMY")){
			Node[] provinceNodes=theMap.listOfProvinces.get(order[3]).getNodeArray();
			Unit u = new Army(power, provinceNodes[0]);
			provinceNodes[0].occupy(u);
			power.addUnit(u);
		}
		else if(order[3].equals("(")){
			Node placedNode = theMap.listOfNodes.get(order[4]+order[5]);
			Unit u = new Fleet(power,placedNode);
			placedNode.occupy(u);
			power.addUnit(u);
		}
		else{
			Node[] provinceNodes=theMap.listOfProvinces.get(order[3]).getNodeArray();
			Unit u = new Fleet(power, provinceNodes[1]);
			provinceNodes[1].occupy(u);
			power.addUnit(u);
		}
	}

	public void setWasDone(boolean wasDone) {
		this.wasDone = wasDone;
	}

	public boolean getWasDone() {
		return wasDone;
	}

	public Power getPower() {
		return this.power;
	}
	public Province[] getConvoyVIA(){
		return this.convoyVIA;
	}

	/**
	 * Returns supportedUnit, which is null except for support and convoy moves.
	 */
	public Unit getSupportingUnit() {
		return this.supportedUnit;
	}

	/**
	 * Setzt die unterstützte Einheit eines Support-Zuges.
	 * @param supportingUnit
	 */
	protected void setSupportingUnit(Unit supportingUnit) {
		// Only the two support types accept a unit. For SUPPORT_2_HOLD the target node moves to
		// the unit's location, SUPPORT_2_ATTACK keeps its target node, and neither updates
		// targetProvince.
		if(supportingUnit==null){
			throw new RuntimeException("Unit which is supporting is null.");
		} else
			switch (this.type) {
			case Move.SUPPORT_2_HOLD:
				this.supportedUnit = supportingUnit;
				this.targetNode=supportingUnit.getLocation();
				break;
			case Move.SUPPORT_2_ATTACK:
				this.supportedUnit = supportingUnit;
				break;
			default:
				throw new RuntimeException("setting a supporting unit for a Move which is not of the type SUPPORT_2_ATTACK or SUPPORT_2_HOLD");
			}
	}
	/**
	 * 
	 * @param otherMove
	 * @return true is the moves have the same order statement
	 */
	public boolean equalOrders(Move otherMove) {
		// Compares the token forms element by element. A parsed move and an object-built move are
		// equal only when the regenerated tokens match the parsed ones exactly.
		String[] orderA = this.getOrder();
		String[] orderB = otherMove.getOrder();
		if (orderA.length == orderB.length) {
			boolean equal = true;
			for (int i = 0; i < orderA.length; i++) {
				equal = equal && orderA[i].equals(orderB[i]);
			}
			return equal;
		}
		return false;
	}
	/**
	 * 
	 * @param orderB
	 * @return true is the moves have the same order statement
	 */
	public boolean equalOrders(String[] orderB) {
		// Same element-by-element comparison, against a raw token array that must not be null.
		String[] orderA = this.getOrder();
		if (orderA.length == orderB.length) {
			boolean equal = true;
			for (int i = 0; i < orderA.length; i++) {
				equal = equal && orderA[i].equals(orderB[i]);
			}
			return equal;
		}
		return false;
	}

}
