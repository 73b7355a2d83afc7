package tornedex.pg529;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.TreeSet;

/**
 * Keeps the moves twice: in insertion order in moves, and in sortedMoves, which holds only CONVOY,
 * HOLD, MOVE, MOVE_BY_CONVOY and the supports, ordered by source province. compareTo orders
 * packages by fitness, lowest first.
 */
public class MovePackage implements Comparable{
	protected Queue<Move> moves;
	/**
	 * Ordered by MoveProvComparator, so a second move from a province with the same name, ignoring
	 * case, is dropped by add.
	 */
	protected TreeSet<Move> sortedMoves;
	protected double fitness;
	protected HashMap<Node, HashMap<Node, Integer>> allAttackBFSTrees;
	protected HashMap<Node, HashMap<Node, Integer>> allDefendBFSTrees;
	/**
	 * Seeded from the clock, so the random picks in correctMovesStupid differ between runs.
	 */
	private static final Random r = new Random(System.currentTimeMillis());
	
	public double getFitness(){
		return this.fitness;
	}
	
	
	public MovePackage(){
		this.moves = new ArrayDeque<Move>();
		this.sortedMoves = new TreeSet<Move>(new MoveProvComparator());
	}
	
	public MovePackage(ArrayDeque<Move> arrayDeque) {
		// ArrayDeque.clone is shallow, so this package shares its Move objects with the caller's
		// deque, and changes made by correctMoves show there too.
		this.moves = arrayDeque.clone();
		this.sortedMoves = new TreeSet<Move>(new MoveProvComparator());
		for(Move m: arrayDeque)
			if(m.getType() == Move.CONVOY || m.getType() == Move.HOLD || m.getType() == Move.MOVE || 
			   m.getType() == Move.MOVE_BY_CONVOY || m.getType() == Move.SUPPORT_2_ATTACK || m.getType() == Move.SUPPORT_2_HOLD)
				this.sortedMoves.add(m);
		
	}

	@Override
	public Object clone(){
		// Each copied move goes into both collections, so edits stay in step. As in addOneMove,
		// only the types sorted there enter sortedMoves. Fitness is copied, not recomputed.
		EvoMovePackage clon = new EvoMovePackage();
		for(Move m: this.moves){
			Move ml = m.moveClone();
			clon.moves.add(ml);
			if(ml.getType() == Move.CONVOY || ml.getType() == Move.HOLD || ml.getType() == Move.MOVE ||
			   ml.getType() == Move.MOVE_BY_CONVOY || ml.getType() == Move.SUPPORT_2_ATTACK || ml.getType() == Move.SUPPORT_2_HOLD)
				clon.sortedMoves.add(ml);
		}
		clon.fitness = this.fitness;
		return clon;
	}

	/**
	 * 
	 * @param mp
	 *            moves of one Power
	 * @param depth
	 *            maximum level of the tree
	 */
	void buildBFSTree(MovePackage mp, int depth) {
		this.allAttackBFSTrees = new HashMap<Node, HashMap<Node, Integer>>();
		this.allDefendBFSTrees = new HashMap<Node, HashMap<Node, Integer>>();

		Node firstChild = null;
		ArrayDeque<Node> children = new ArrayDeque<Node>();
		HashMap<Node, Integer> levels = new HashMap<Node, Integer>();
		ArrayDeque<Node> neighbors = new ArrayDeque<Node>();
		Node neighbor = null;

		for (Move m : mp.sortedMoves) {
			HashMap<Node, Node> aBFSTree = new HashMap<Node, Node>();
			Node n = m.getSourceNode();
			aBFSTree.put(n, null);
			levels.put(n, 0);

			neighbors = new ArrayDeque<Node>(n.getAdjacentNodesListWithoutNull());

			Node last_node = n;

			while (children.size() > 0 && levels.get(last_node) < depth) {

				n = children.removeFirst();

				neighbors.addAll(n.getAdjacentNodesListWithoutNull());

				// add Neighbors to BFS
				// check whether the first neighbour fits the unit type
				if (!aBFSTree.containsKey(neighbors.getFirst())
						&& !(m.getUnit().getUnitType().equalsIgnoreCase("AMY") && neighbors.getFirst().isLand())
						&& (m.getUnit().getUnitType().equalsIgnoreCase("FLT") && !neighbors.getFirst().isLand()))
					;

			}

			aBFSTree.put(n, last_node);
		}

	}

	public MovePackage(String[][] moves) {
	}
	
	/**
	 * Updates the legality of the moves in this {@code MovePackage} when a
	 * {@code Move}'s order changes.
	 * 
	 * @param originalMove
	 *            - The {@code Move} that changes order
	 * @param newMove
	 *            - The order it changes to
	 */
	void correctMoves(Move originalMove, Move newMove) {
		// Equal string forms count as no change, and the other moves are left as they are.
		if (originalMove.toString().equals(newMove.toString()))
			return;

		// Only a new move, hold or support starts a correction. Any other type leaves the
		// package as it is.
		switch (newMove.getType()) {
		case Move.MOVE:
		case Move.MOVE_BY_CONVOY:
			correctMoves_MoveChanged(originalMove);
			break;

		case Move.HOLD:
		case Move.SUPPORT_2_HOLD:
		case Move.SUPPORT_2_ATTACK:
			correctMoves_HoldChanged(originalMove);
		}

	}
	
	/**
	 * Ensures that all moves of this package are legal after
	 * {@code originalMove} has changed; the changed move itself is kept.
	 * 
	 * @param originalMove
	 *            - The {@code Move} that changes order
	 */
	private void correctMovesStupid(Move originalMove){
		// Repeats whole passes until one pass changes nothing. Any target province with two or
		// more MOVE orders marks the pass as changed.
		boolean wasChanged = true;
		
		while(wasChanged){
			wasChanged = false;
			Move m;
			Iterator<Move> it = this.sortedMoves.iterator();
			HashMap<Province, LinkedList<Move>> attackedProvinces = new HashMap<Province, LinkedList<Move>>(this.sortedMoves.size());
			
			// Group the moves by their target province
			while(it.hasNext()){
				m = it.next();
				if(m.getType() != Move.MOVE)
					continue;
				if(!attackedProvinces.containsKey(m.getTargetProvince())){
					attackedProvinces.put(m.getTargetProvince(), new LinkedList<Move>());
					attackedProvinces.get(m.getTargetProvince()).add(m);
				} else {
					attackedProvinces.get(m.getTargetProvince()).add(m);
                    wasChanged = true;
				}
			}
			
			Unit fightingUnit = null;
			Node fightingUnitTarget = null;
			int count;
			for(java.util.Map.Entry<Province, LinkedList<Move>> e: attackedProvinces.entrySet()){
				LinkedList<Move> moves = e.getValue();
				// Each group holds at least one move, so nextInt gets a positive bound. With three
				// moves, i is 0, 1 or 2.
				int i = r.nextInt(moves.size());
				count = 0;
				fightingUnit = null;
				fightingUnitTarget = null;
				
				// When originalMove is in the group it always keeps its order, and every other
				// move there becomes a SUPPORT_2_ATTACK behind it.
				if(!moves.contains(originalMove)){
					// one random move keeps going, the others support it
					for(Move m1: moves){
						if(count != i){
                            m1.setType(Move.SUPPORT_2_ATTACK);
						} else {
							m1.setType(Move.MOVE);
							fightingUnit = m1.getUnit();
							fightingUnitTarget = m1.getTargetNode();
						}
						count++;
					}
					
					for(Move m1: moves){
                        if(m1.getType() == Move.SUPPORT_2_ATTACK){
                            m1.setSupportingUnit(fightingUnit); 
                            m1.setTargetNode(fightingUnitTarget);
                            wasChanged = true;
						}
					}
					
				} else {
					for(Move m1: moves){
						// Moves are matched by string form, so any move that prints like
						// originalMove is skipped.
						if(m1.toString().equals(originalMove.toString()))
							continue;
                        m1.setType(Move.SUPPORT_2_ATTACK);
                        m1.setSupportingUnit(originalMove.getUnit());
                        m1.setTargetNode(originalMove.getTargetNode());
						wasChanged = true;
					}
				}
			}
			
			Move tempMove = null;
			
			// A move onto a province held by an own unit becomes a support
            for(Move m1: this.sortedMoves){
				if(m1.toString().equals(originalMove.toString()))
					continue;
				if((m1.getType() == Move.MOVE_BY_CONVOY || m1.getType() == Move.MOVE)){
					if(!m1.getTargetNode().getProvince().isOccupied())
						continue;

					if(!m1.getTargetNode().getProvince().getUnit().getController().equals(m1.getUnit().getController()))
						continue;
					
					// The probe is never added. It only finds the move from the target province in
					// sortedMoves, which compares source provinces alone.
					tempMove = new Move(Move.HOLD, m1.getTargetProvince(), m1.getUnit(), m1.getFitness());
					 
					// ceiling(x) is the first move from the target province or, when it has none, a
					// move from a later one, which is not the holder.
					Move lower = this.sortedMoves.ceiling(tempMove);
					if(lower!=null && lower.getSourceProvince() == m1.getTargetProvince() && (lower.getType() == Move.HOLD || lower.getSourceNode() == lower.getTargetNode())){
						
						m1.setType(Move.SUPPORT_2_HOLD);
						m1.setSupportingUnit(lower.getUnit());
						m1.setTargetNode(lower.getTargetNode());
						wasChanged = true;
					}
					
				}
			}
			
			// Map each source province to its move onto an occupied province
			HashMap<Province, Move> toProvinceMap = new HashMap<Province, Move>(this.sortedMoves.size());
			// One entry per source province. A later move from the same province replaces an
			// earlier one.
			for(Move m1: this.sortedMoves){
				if(m1.getType() != Move.MOVE) continue;
					
				if(m1.getTargetProvince().getUnit()!=null) 
					toProvinceMap.put(m1.getSourceProvince(), m1);
			}
			
			// Follow the chains of moves and turn the moves of a cycle into supports
			HashSet<Move> triples = new HashSet<Move>(this.sortedMoves.size());
			// Walks a chain from any move, recording the path in triples. Reaching a move already
			// on the path means a cycle, and the walk then turns the moves from that point on into
			// SUPPORT_2_HOLD orders backing the unit in their target. For A to B, B to C and C to B,
			// B and C change and A stays. originalMove is never changed.
			while(!toProvinceMap.isEmpty()){
				m = toProvinceMap.values().iterator().next();
				triples.add(m);
				Move forUnit = toProvinceMap.get(m.getTargetProvince());
				while(forUnit!= null && !triples.contains(forUnit)){
					triples.add(forUnit);
					forUnit = toProvinceMap.get(forUnit.getTargetProvince());
				}
				if(forUnit != null){
					while(forUnit !=null){
						if(!forUnit.toString().equals(originalMove.toString())){
							forUnit.setType(Move.SUPPORT_2_HOLD);
							forUnit.setSupportingUnit(forUnit.getTargetProvince().getUnit());
						}
					    triples.remove(forUnit);
					    toProvinceMap.remove(forUnit.getSourceProvince());
					    forUnit = toProvinceMap.get(forUnit.getTargetProvince());
					    wasChanged = true;
					}
				}
				// Path moves outside a cycle leave the map unchanged, so each move is walked once
				// per pass.
				for(Move _m: triples){
					toProvinceMap.remove(_m.getSourceProvince());
				}
				triples.clear();
			}
		}
	}
	
	/**
	 * Correction runs only when originalMove's type is not 6, 7 or 8.
	 */
	private void correctMoves_HoldChanged(Move originalMove) {
		// Only a move that no longer holds or supports needs correction
		switch(originalMove.getType()){
			case Move.HOLD: case Move.SUPPORT_2_ATTACK: case Move.SUPPORT_2_HOLD:
				break;
			default: correctMovesStupid(originalMove);
		}
	}

	/**
	 * If a {@code Move} changes its {@code MOVE To} destination then it may
	 * make other {@code Move}s illegal. This method updates those {@code Move}
	 * s making them all legal.
	 * 
	 * @param movedPiece
	 */
	private void correctMoves_MoveChanged(Move movedPiece) {
		correctMovesStupid(movedPiece);
	
	}

	private Iterator<Move> iterator() {
		return this.moves.iterator();
	}

	/**
	 * Gets this MovePackage's Moves.
	 * 
	 * @return the moves
	 */
	Queue<Move> getMoves() {
		return moves;
	}
	
	/**
	 * Deep copy in queue order, made with moveClone.
	 */
	public Queue<Move> getMovesCopy(){
		Queue <Move> result = new ArrayDeque<Move>();
		Iterator<Move> i = iterator();
		while(i.hasNext()){
			result.add(i.next().moveClone());
		}
		return result;
	}

	/**
	 * Sets this MovePackage's Moves.
	 * 
	 * @param moves
	 *            the moves to set
	 */
	public void setMoves(Queue<Move> moves) {
		// Replaces only the queue. sortedMoves and fitness keep describing the previous moves.
		this.moves = moves;
	}

	/**
	 * Adds one move to this {@code MovePackage}.
	 * 
	 * @param move
	 *            a move to add.
	 */
	public void addOneMove(Move move) {
		this.moves.add(move);
		if(move.getType() == Move.CONVOY || move.getType() == Move.HOLD || move.getType() == Move.MOVE 
		   || move.getType() == Move.MOVE_BY_CONVOY  || move.getType() == Move.SUPPORT_2_ATTACK ||  move.getType() == Move.SUPPORT_2_HOLD)
		this.sortedMoves.add(move);
		// Fitness becomes the mean over all queued moves, sorted or not. For example, 2.0 and 4.0
		// give 3.0. The queue has just grown, so the count is never zero.
		int zaehler = 0;
		double sum = 0;
		for (Move m : this.moves) {
			zaehler++;
			sum += m.getFitness();
		}
		this.fitness = sum / zaehler;
	}

	/**
	 * Generates the {@code String[]} representation of this {@code Move}'s
	 * Orders used to communicate with the server.
	 * 
	 * @return a {@code String[]} of Orders.
	 */
	public String[] getSUBmessage(Power myPower) {
		LinkedList<String> orderList = new LinkedList<String>();
		// Builds "SUB ( tokens ) ( tokens )". Only moves of myPower, matched by name ignoring
		// case, whose order is not empty are included. With moves of other powers only, the result
		// is just "SUB".
		if(moves.size() > 0) orderList.add("SUB");
		String[] tornedexOrders;
		
		LinkedList<String> list = new LinkedList<String>();
		for(Move m: this.moves){
			if(!m.getPower().getName().equalsIgnoreCase(myPower.getName())) continue;
			if(m.toTornedexOrder().size()>0){
				orderList.add("(");
				list = m.toTornedexOrder();
				orderList.addAll(list);
				orderList.add(")");
			}
		}
		
		int size = orderList.size();
		tornedexOrders = new String[size];
		for(int i=0;i<size; i++)
			tornedexOrders[i] = orderList.poll();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tornedexOrders.length; i++) {
			builder.append(tornedexOrders[i]);
			builder.append(" ");
		}

		return tornedexOrders;
	}

	/**
	 * Checks if two packages contain conflicting moves.
	 * 
	 * @param moves
	 * @return true if there are conflicting moves, false otherwise.
	 */
	public boolean conflicts(MovePackage moves) {
		
		// An empty package never conflicts.
		if (moves.getMoves().isEmpty() || this.getMoves().isEmpty())
			return false;

		// Shared by both packages. Two different units aimed at one province conflict, and so does
		// one unit given a different type or target in each package.
		Hashtable<Province, Unit> destinies = new Hashtable<Province, Unit>();
		Queue<Move> packageMoves = moves.getMoves();
		Queue<Move> myMoves = this.getMoves();

		for (Move move : packageMoves) {
			if (move.getType() == Move.MOVE) {
				if (destinies.containsKey(move.getTargetProvince())) {
					if (!destinies.get(move.getTargetProvince()).equals(move.getUnit()))
						return true;
				} else
					destinies.put(move.getTargetProvince(), move.getUnit());
			}

			for (Move otherMove : myMoves) {
				if (otherMove.getType() == Move.MOVE) {
					if (destinies.containsKey(otherMove.getTargetProvince())) {
						if (!destinies.get(otherMove.getTargetProvince()).equals(otherMove.getUnit()))
							return true;
					} else
						destinies.put(otherMove.getTargetProvince(), otherMove.getUnit());
				}
				if (move.getUnit().equals(otherMove.getUnit()))
					if(move.getType() != otherMove.getType() ||
						!move.getTargetProvince().equals(otherMove.getTargetProvince()))
							return true;
			}

		}

		return false;

	}
	
	/**
	 * Checks if the move package doesn't have any illegal orders.
	 * 
	 * Exceptions:
	 * Armies in sea or fleets in land
	 * Moves to non adjacents provinces.
	 * 
	 * @return true if there is no illegal orders. false otherwise.
	 */
	public boolean isLegal(){
		// Checks MOVE orders only: the target must be adjacent, an Army must end on land and any
		// other unit off land. Stops at the first failure.
		boolean okFlag = true;
		Iterator<Move> iterator = this.iterator();
		int count = 0;
		while(okFlag && iterator.hasNext()){
			Move move = iterator.next();
			if(move.getType()==Move.MOVE){
				if(!(move.getSourceNode().getAdjacentNodesListWithoutNull().contains(move.getTargetNode())))
					okFlag = false;
				if(move.getUnit() instanceof Army){
					if(!move.getTargetNode().isLand())
						okFlag = false;
				} else {
					if(move.getTargetNode().isLand())
						okFlag = false;
				}
			}
		}
		return okFlag;
	}
	
	
	
	public void setFitness(double value){
		this.fitness = value;
	}
	
	@Override
	public int compareTo(Object arg0) {
		MovePackage mp = (MovePackage) arg0;
		if(mp.getFitness() > this.getFitness())
			return -1;
		if(mp.getFitness() < this.getFitness())
			return 1;
		return 0;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		// Lists sortedMoves only, in province order, with no separator.
		for(Move m: this.sortedMoves){
			builder.append(m.toString());
		}
		return builder.toString();
	}

	/**
	 * Method to know whether the Bot can safely update its own information about
	 * the Board, or it has to wait to know if it was successful in modifying
	 * the Board as its Message > REJ (One of its) orders
	 * 
	 * @return True if all the Orders were successfully excecuted by the Server,
	 *         False if at least one of them was not
	 */
	public boolean getWasDone() {
		// True for an empty package.
		boolean ok = true;
		Iterator<Move> i = iterator();
		while(ok && i.hasNext())
			ok = i.next().getWasDone();
		return ok;
	}
	
	public boolean containsOrder(Move m){
		Iterator<Move> i = iterator();
		while(i.hasNext())
			if(i.next().equalOrders(m))
				return true;
		return false;
	}
	
	public boolean containsOrder(String[] order){
		Iterator<Move> i = iterator();
		while(i.hasNext())
			if(i.next().equalOrders(order))
				return true;
		return false;
	}


	protected boolean iAmAlliedTo(Power power) {
		// Always false here.
		return false;
	}


	

	
	
}
