package tornedex.pg529;

import ea.Individual;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * An evolutionary individual built on a MovePackage. Its fitness is the StrategyCore rating of its
 * corrected moves.
 */
public class EvoMovePackage extends MovePackage implements Individual {

    private Random rand;
    protected double own_sigma;
    private StrategyCore sc;
    protected int rank;

    public EvoMovePackage(StrategyCore sc){
        super();
        this.sc = sc;
    }

    public EvoMovePackage(){
        super();
    }

    /**
     * Wandelt ein MovePackage in ein EvoMovePackage um, das dieselben
     * Move-Listen verwendet.
     */
    public static EvoMovePackage toEvoMovePackage(MovePackage mp, StrategyCore sc){
        // The new package shares both move lists with mp, so a change to either is seen by both.
        // rand stays null, so setRandom must be called before calcFitness.
        EvoMovePackage emp = new EvoMovePackage(sc);
        emp.fitness = 0.0;
        emp.moves = mp.moves;
        emp.sortedMoves = mp.sortedMoves;
        emp.own_sigma = 1.0;
        return emp;
    }


    @Override
    public Individual new_individual() {
        EvoMovePackage indiv = (EvoMovePackage) copy_me();
        indiv.setRandom(rand);
        return indiv;
    }

    @Override
    public Individual copy_me() {
        EvoMovePackage indiv = new EvoMovePackage();

        // Each move is cloned once and the same clone goes into both lists, which keeps moves and
        // sortedMoves in step. rank is not copied.
        for(Move m : moves){
            Move mCopy = m.moveClone();
            indiv.moves.add(mCopy);
            indiv.sortedMoves.add(mCopy);
        }
        indiv.setRandom(rand);
        indiv.sc = sc;
        indiv.fitness = fitness;
        indiv.rand = rand;
        indiv.own_sigma = own_sigma;
        return indiv;
    }

    @Override
    public double getFitness() {
        return fitness;
    }

    @Override
    public void calcFitness() {
        // Correction runs first and may change moves in place, so the rating is of the corrected
        // package. Needs rand and sc; the no-argument constructor leaves sc null.
        correctIllegalMoves(rand);
        fitness = sc.rateMovePackage(this);
    }

    public String toString(){
        StringBuilder sb = new StringBuilder();

        for(Move m : sortedMoves){
            sb.append(m.toString());
            sb.append("; ");
        }
        sb.append("Fitness: ");
        sb.append(fitness);

        return sb.toString();
    }

    @Override
    public void mutate_me(Individual parent, double sigma, boolean indexed) {
        EvoMovePackage p = (EvoMovePackage) parent;
        if(rand == null){
            rand = new Random(System.currentTimeMillis());

        }
        // Rebuilt from clones of the parent's moves, so the parent is never changed.
        moves.clear(); sortedMoves.clear();
        for(Move m : p.sortedMoves){
            addOneMove(m.moveClone());
        }
        for(Move m : sortedMoves){
            // Each eligible move is picked with chance 1 / size, so about one move per call
            // changes. With 8 moves each has a 1 in 8 chance.
            if((rand.nextInt(sortedMoves.size()) == 0)
                    && ( m.getType() == Move.CONVOY || m.getType() == Move.HOLD
                        || m.getType() == Move.MOVE || m.getType() == Move.MOVE_BY_CONVOY
                        || m.getType() == Move.SUPPORT_2_ATTACK || m.getType() == Move.SUPPORT_2_HOLD)){

                List<Node> neighbourNodes = m.getSourceNode().getAdjacentNodesListWithoutNull();

                neighbourNodes.add(m.getSourceNode());

                LinkedList<Node> toRemove = new LinkedList<Node>();

                // Fleets keep only non-land nodes and armies only land nodes. The source node was
                // added and is filtered the same way.
                if(m.getUnit() instanceof Fleet){

                    // nur Seenachbarn behalten

                    for(Node node : new LinkedList<Node>(neighbourNodes))
                        if(node.isLand())
                          neighbourNodes.remove(node);
                }else{

                    // nur Landnachbarn behalten

                    for(Node node : new LinkedList<Node>(neighbourNodes))
                        if(!node.isLand()){
                          neighbourNodes.remove(node);
                          toRemove.add(node);
                         }
                }

                HashMap<Node, LinkedList<Move>> argumentDependencies = new HashMap<Node, LinkedList<Move>>();


                for(Node node : toRemove){
                }

                boolean done = false;
                do{
                    // Zufällige Wahl eines Nachbarknotens, sonst wird gehalten
                    int rr = rand.nextInt(neighbourNodes.size()+1);

                    // rr runs from 0 to the list size. Both 0 and the size leave the unit in place
                    // as HOLD. Any other rr makes the rr-th node in list order the target, with
                    // MOVE. An empty list always gives HOLD.
                    Iterator<Node> it = neighbourNodes.iterator();
                    Node targetNode = null;
                    if(rr == neighbourNodes.size()){
                        m.setTargetNode(m.getSourceNode());
                        m.setType(Move.HOLD);
                        done = false;
                    }else{
                        for(int i = 0; it.hasNext() && (i < rr); i++){
                            targetNode = it.next();
                        }
                        if(targetNode == null){
                            m.setTargetNode(m.getSourceNode());
                            m.setType(Move.HOLD);
                            done = false;
                        }else{
                            m.setTargetNode(targetNode);
                            m.setType(Move.MOVE);
                        }
                    }
                }
                while(done);
            }
        }

    }

    @Override
    public void recombinate(Individual p1, Individual p2) {

        MovePackage m1 = (MovePackage) p1;
        MovePackage m2 = (MovePackage) p2;

        // Parents of different sizes leave this package unchanged. Otherwise each position takes a
        // clone from one parent chosen at random.
        if(m1.sortedMoves.size() == m2.sortedMoves.size()){

            Iterator<Move> mit1 = m1.sortedMoves.iterator();
            Iterator<Move> mit2 = m2.sortedMoves.iterator();

            int size = m1.sortedMoves.size();

            if(rand == null){
                rand = new Random(System.currentTimeMillis());

            }

            moves.clear();
            sortedMoves.clear();
            Move orderToChange = null;
            double fitnessSum = 0;

            for(int i = 0; i < size; i++){
                Move m;
                Move move1 = mit1.next();
                Move move2 = mit2.next();

                if(rand.nextInt(2) == 0){
                    m = move1.moveClone();

                }else{
                    m = move2.moveClone();

                }
                moves.add(m);
                sortedMoves.add(m);
                fitnessSum+=m.getFitness();


            }
            // Until the next calcFitness, fitness is the mean of the chosen moves' own values.
            // Moves rated 2 and 4 give 3.
            this.fitness = fitnessSum / size;
        }
    }

    @Override
    public void setRandom(Random lr) {
        rand = lr;
    }

    @Override
    public void setRank(int r) {
        rank = r;
    }

    @Override
    public void increaseRank() {
        rank++;
    }

    @Override
    public void flushRank() {
        rank = 0;
    }

    @Override
    public int getRank() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int[] generatePermutation(int n) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getSimpsonRand(double a, double b, double c) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    public boolean correctIllegalMoves(Random r){

        // The given Random replaces this package's own and must not be null.
        rand = r;
        if(rand == null)
            throw new RuntimeException("Rand ist null");

        Iterator<Move> mit = sortedMoves.iterator();
        boolean randomCorrection = false;

        /* hält KOLLISIONEN VON MOVES FEST */

            HashMap<Province, LinkedList<Move>> collisionsMap = new HashMap<Province, LinkedList<Move>>(sortedMoves.size());
            // Groups MOVE orders by target province. A second move into the same province marks a
            // correction.
            while(mit.hasNext()){

                Move aktMove = mit.next();
                if(aktMove.getType() != Move.MOVE)
                    continue;
                  if(collisionsMap.containsKey(aktMove.getTargetProvince())){
                             collisionsMap.get(aktMove.getTargetProvince()).add(aktMove);
                             randomCorrection = true;
                  }else{
                          collisionsMap.put(aktMove.getTargetProvince(), new LinkedList<Move>());
                          collisionsMap.get(aktMove.getTargetProvince()).add(aktMove);
                  }
            }
        /* RECHTE BEHANDLUNG VON KOLLISIONEN DER MOVES */

        for(java.util.Map.Entry<Province, LinkedList<Move>> aktEntry : collisionsMap.entrySet() ){
                //Wir nehmen willkulich eine Unit, die bleibt wie sie ist die anderen müssen eine alternative finden...
              final int randomSingleMove = rand.nextInt(aktEntry.getValue().size());
              // One move per province, chosen at random, stays MOVE. The others become
              // SUPPORT_2_ATTACK, aimed at its target with its unit set as supported unit. A province
              // with a single move keeps it.
              Iterator<Move> moveIt = aktEntry.getValue().iterator();
              int counter = 0;
              Unit randomUnit = null;
              Node  randomTo = null;
              while(moveIt.hasNext()){
                  Move currentMove = moveIt.next();
                  if(counter != randomSingleMove){
                       currentMove.setType(Move.SUPPORT_2_ATTACK);

                  }else{
                      currentMove.setType(Move.MOVE);
                      randomUnit  = currentMove.getUnit();
                      randomTo = currentMove.getTargetNode();
                  }
                  counter++;
              }
              /*Die übrigen Moves unterstützen den zufällig gewählten Move...*/
              moveIt = aktEntry.getValue().iterator();
              while(moveIt.hasNext()){
                  Move currentMove = moveIt.next();
                  if(currentMove.getType() == Move.SUPPORT_2_ATTACK){
                      currentMove.setSupportingUnit(randomUnit);
                      currentMove.setTargetNode(randomTo);
                  }

              }


        }
       /* Moves auf eine Province, die von einer eigenen Einheit besetzt ist,
        * werden nach Möglichkeit zu Unterstützungen dieser Einheit
        */
        for(Move exMove : sortedMoves){
          // Only a MOVE or MOVE_BY_CONVOY into a province held by a unit of the same controller is
          // considered here.
          if(!((exMove.getType() == Move.MOVE || exMove.getType() == Move.MOVE_BY_CONVOY) && exMove.getTargetNode().getProvince().isOccupied() && exMove.getTargetNode().getProvince().getUnit().getController().equals(exMove.getUnit().getController())))
              continue;
          Move fixe = new Move(Move.HOLD, exMove.getTargetProvince(), exMove.getUnit(), exMove.getFitness());
          // lower followed by higher yields the smallest element not below the probe, or null when
          // nothing sorts below it. Only a hold found there turns exMove into a SUPPORT_2_HOLD.
          Move highFix = sortedMoves.lower(fixe);
          if(highFix != null)
            highFix = sortedMoves.higher(highFix);
          if(highFix != null && (highFix.getType() == Move.HOLD || (highFix.getSourceNode() == highFix.getTargetNode()))){
              exMove.setType(Move.SUPPORT_2_HOLD);
              exMove.setSupportingUnit(highFix.getUnit());
              exMove.setTargetNode(highFix.getTargetNode());
              randomCorrection = true;

          }

        }
        /* AUFLÖSEN VON CIRCLEN */
        HashMap<Province, Move> numCircle = new  HashMap<Province, Move>(sortedMoves.size());
        // Maps each source province to its MOVE into a province that currently holds a
        // unit, so chains of moves can be followed.
        for(Move singleMove : sortedMoves){
              if((singleMove.getType() == Move.MOVE) && (singleMove.getTargetProvince().getUnit() != null))
                  numCircle.put(singleMove.getSourceProvince(), singleMove );

        }
        HashSet<Move> hs = new HashSet<Move>(sortedMoves.size());
        while(!numCircle.isEmpty()){
            Move rootHead = numCircle.values().iterator().next();
            hs.add(rootHead);
            Move nextMove;
            // Follows the chain until it ends or reaches a move already seen in this walk; such a
            // move lies on a cycle.
            for(nextMove = numCircle.get(rootHead.getTargetProvince()); nextMove != null && !hs.contains(nextMove); nextMove = numCircle.get(nextMove.getTargetProvince())){
                hs.add(nextMove);
            }
            /* Die Moves des gefundenen Kreises werden zu Unterstützungen */
            for(; nextMove != null; nextMove = numCircle.get(nextMove.getTargetProvince())){
                // Walks the cycle once, making each move a SUPPORT_2_HOLD of the unit in its
                // target province. Removing each move ends the walk at its start. A to B, B to C
                // and C to A turn all three.
                nextMove.setType(Move.SUPPORT_2_HOLD);
                nextMove.setSupportingUnit(nextMove.getTargetProvince().getUnit());
                hs.remove(nextMove);
                numCircle.remove(nextMove.getSourceProvince());
            }
            // Moves leading into a cycle or along an ending chain are dropped unchanged. Each pass
            // removes at least the head, so the loop ends.
            for(Move copyMove : hs){

                numCircle.remove(copyMove.getSourceProvince());
            }
            hs.clear();
        }

        // True after a collision or a support change. Cycle changes alone do not set it.
        return randomCorrection;

    }

      private LinkedList<Move> findCircle() {
            LinkedList<Move> moveCircle = new LinkedList<Move>();


            return moveCircle;
        }
}
