package tornedex.pg529;

import tornedex.pg529.util.DecomposeMoveOrder;
import tornedex.pg529.util.MapArchiv;
import tornedex.pg529.util.Matrix;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

public class EnemyFriend {


    private static EnemyFriend instance = null;
    /**
     * besteht aus 7 Zeilen und 7 Spalten, jede Zelle beinhaltet eine double
     * Zahl, wobei
     *
     * 0 definiert den Zustand "neutral"
     *
     * negative Werte definieren, dass die y-Nation eine Aggression gegen die
     * x-Nation gerade betreibt oder betrieben hat positive Werte definieren,
     * dass die y-Nation den Angriff verteidigt, oder eine Freundschaft mit der
     * x-Nation besteht
     */
    private Double[][] aktMatrix = new Double[7][7];
    private Double[][] lastMatrix = new Double[7][7];
    private List<String> whoIsWho = new LinkedList<String>();
    private Map aktMap = null;
    private List<List<String>> listOfMessages = new LinkedList<List<String>>();
    private String season;
    private Double[] intelligence = new Double[7];
    private Double[] intelligenceExternal = new Double[7];
    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static EnemyFriend getInstance() {
        if(instance == null){
            instance = new EnemyFriend();
            return instance;
        }else
            return instance;

    }

    @Deprecated
    public Double[][] getMatrix() {
        return aktMatrix;
    }

    /**
     * This map is used only for the distances in considerMovments. Ratings use the latest archived
     * map instead.
     */
    public void setMap(Map map) {
        this.aktMap = map;
    }



    /**
     * Messages are grouped by their third token, which is compared as the season. Only ORD and NOW
     * messages count, and they need at least three tokens.
     */
    public void consume(String[] messageWords){
        List<String> message = Arrays.asList(messageWords.clone());
        if(message.get(0).equalsIgnoreCase("ORD") || message.get(0).equalsIgnoreCase("NOW")){
           if(season == null)
               season = message.get(2);
           else {
               if (message.get(2).equals(season)) {
                   listOfMessages.add(message);
               } else {
                   /* Bevor eine neue Season startet, wird der Intelligenz- und der
                    * Aktmatrix Vektor noch aktualisiert...
                    */
                   updateIntelligence();
                   updateMatrix();
                   listOfMessages.clear();
                   season = message.get(2);
                   /* Setzt den übergang zur neuen Season fest... */
                   new Matrix().copy(aktMatrix, lastMatrix);
               }
           }

        }
    }

    private void updateIntelligence() {
        Map aktualMap = MapArchiv.getInstance().getLatestMap();
        Integer aktualYear = MapArchiv.getInstance().getLatestYear();
        for(String aktPower : whoIsWho){
            /* Für jede Power wird ein StrategyCore aufgebaut, in dem sie selbst
             * befreundet ist und alle übrigen Powers aktiv sind...
             */

             PriorityBlockingQueue<MovePackage> penaltyTable = new PriorityBlockingQueue<MovePackage>();
             Power[] listOfFriendlyPower = {aktualMap.getPower(aktPower)};
             Power[] listOfEnemyPower = {};
             Power[] listOfActivePowers = new Power[6];
             int counter = 0;
             for(String someOtherPower : whoIsWho){
                 if(someOtherPower.equals(aktPower))
                     continue;
                 else{
                     listOfActivePowers[counter] = aktualMap.getPower(someOtherPower);
                     counter++;
                 }

             }
             // whoIsWho holds seven distinct names, so exactly six others fill the array.
             assert counter == 6 : "das hat wohl nicht geklappt: " + counter;
             Power[] listOfInactivePowers = {};

             StrategyCore strat = null;
             try {
                  strat = new StrategyCore(null, penaltyTable, listOfFriendlyPower,
                                                 listOfEnemyPower, listOfActivePowers,
                                                 listOfInactivePowers, aktualMap, aktualYear,
                                                 aktualMap.getSeason(), null);
             } catch (DataFormatException ex) {
                 // If the core cannot be built, strat stays null and this power is rated 0.0 for
                 // the season.
                 Logger.getLogger(EnemyFriend.class.getName()).log(Level.SEVERE, null, ex);
             }
             /* Aus den ORD Strings der Power werden ihre Moves gesammelt... */
             List<Move> actMessages = new LinkedList<Move>();
             for(List<String> aktMessage : listOfMessages){
                 // Only the move orders of the power being rated go into its package.
                 if(aktMessage.contains("ORD") && aktMessage.contains("MTO") && new DecomposeMoveOrder(aktMessage).getPower().equals(aktPower)){
                     OrdMessage ord = null;
                        try {
                            ord = new OrdMessage(aktMessage.toArray(new String[0]), aktualMap);
                        } catch (MessageTypeException ex) {
                           Logger.getLogger(EnemyFriend.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if(ord != null){
                            actMessages.add(ord.getMove());
                        }
                  }
             }
             /* Jetzt werden alle Moves von diesem Player, die er einbrachte,
              * in ein MovePackage eingefügt
              */
             MovePackage pack = new MovePackage();
             for(Move oneMove : actMessages)
                 pack.addOneMove(oneMove);
             Double totalRating = new Double(0.0);
             if(strat != null){
                 totalRating = strat.rateMovePackage(pack);
             }

             // Ratings add up across seasons, because intelligence is reset only in init. The
             // normalized values therefore compare whole-game totals.
             intelligence[whoIsWho.indexOf(aktPower)] += totalRating;

        }
        /* Kleinste (höchstens 0) und größte (mindestens 0) Einschätzung suchen... */
        Double min = 0.0;
        Double max = 0.0;
        for(Double aktValue : intelligence){
            if(aktValue < min)
                min = aktValue;
            if(aktValue > max)
                max = aktValue;
        }
        // min and max both start at 0, so min <= 0 <= max and the range is max - min. Scores of
        // -2, 1 and 6 give a range of 8.
        Double range = Math.abs(min.doubleValue() - max.doubleValue());
        /* Bei zu kleiner Spannweite gelten alle als gleich, sonst wird auf -1;1 normalisiert */
        if(range < 0.05){
            for(int i = 0; i < intelligenceExternal.length; i++)
                intelligenceExternal[i] = 0.0;
        }else{
            // Maps min to -1 and max to 1 linearly. Both branches compute (value - min) / (range /
            // 2) - 1. With min -2 and range 8, a score of 2 gives 4 / 4 - 1 = 0 and a score of 6
            // gives 1.
            for(int i = 0; i < intelligence.length; i++){
                if(min < 0.0)
                    intelligenceExternal[i] = (intelligence[i] + -min) / (range / 2.0) - 1.0;
                else
                    intelligenceExternal[i] = (intelligence[i] - min) / (range / 2.0) - 1.0;
            }
        }
    }


    /**
     * Order matters. The season's raw scores are added first, then the matrix is made symmetric,
     * and only then normalized, so both directions of a pair end with the same value. Scores are
     * added onto the previous matrix, which init alone clears.
     */
    private void updateMatrix() {
      considerViolationsOfSpecificAgreements();
      considerAttacks();
      considerCoordinatedMoves();
      considerMovments();
     /* zum Abschluss wird die gesamte Matrix noch mit symmetric Realationshios geupdatet...
      * */
      symmetricRealationship();
      /*Jetzt wird die Matrix wieder erfolgreich normalsiert...*/
     new Matrix().normalize(this.aktMatrix);
     }


    private void considerViolationsOfSpecificAgreements() {
        /* Noch nicht umgesetzt. */
    }

    private void symmetricRealationship() {
        /*Erst copieren wir die gesamte Matrix, um dann dir gespiegelte
         * Matrix mit der ersten zu addieren...
         */
        Double[][] invertedMatrix = new Double[7][7];
        new Matrix().copy(this.aktMatrix, invertedMatrix);
        new Matrix().transpose(invertedMatrix);
        // Each cell becomes A[i][j] + A[j][i]. A penalty of -1.0 from i to j and 0.6 from j to i
        // give -0.4 in both cells.
        this.aktMatrix = new Matrix().add(aktMatrix, invertedMatrix);


    }

    private void considerAttacks() {
       /* Attacken sind:
        * 1. MTO einer anderen Power an dieselbe Province
        * 2. HLD einer anderen Power
        */

        for(List<String> message : listOfMessages){
            // Only plain moves count as attacks. Messages with SUP or SUC are skipped.
            if(!message.contains("MTO") || message.contains("SUP") || message.contains("SUC"))
                continue; /*Dann ist es keine echte Attacke...*/
            else{

                DecomposeMoveOrder decMessage = new DecomposeMoveOrder(message);
                /* ++ offene Drohung ++ */
                for(List<String> otherMessage : listOfMessages){
                        // Each move order of another power to the same destination costs 1.0. The
                        // outer loop visits both orders, so each direction of the pair loses 1.0.
                        if(otherMessage.contains("MTO") && new DecomposeMoveOrder(otherMessage).getDestProvince().equals(decMessage.getDestProvince()) && !new DecomposeMoveOrder(otherMessage).getPower().equals(decMessage.getPower())){
                            String opposingPower = new DecomposeMoveOrder(otherMessage).getPower();
                            subtractValue(decMessage.getPower(), opposingPower, 1.0);

                    }else
                            if(otherMessage.contains("HLD")&& !otherMessage.get(7).equals(decMessage.getPower())){ //Die 7 gibt den Power an, der hält, wenn ich move orders absende...
                               // Token 7 is read as the holding power, so HLD messages need at
                               // least eight tokens. A hold costs 0.9.
                               subtractValue(decMessage.getPower(), otherMessage.get(7), 0.9);
                         }
                  }
            }
        }
    }

    private void considerCoordinatedMoves() {
        /* Noch nicht umgesetzt. */

    }



    private void considerMovments() {
        for(List<String> aktMessage : listOfMessages){
            /* Für Angriffe werden zunächst zwei Erfahrungswerte herausgesucht:
             * 1. Distanz vom ServiceCenter an die Source Province des angreifenden
             * 2. Distanz vom ServiceCenter an die zu attackierenden Destination Province
             */
            if(aktMessage.contains("MTO")){
                DecomposeMoveOrder decMessage = new DecomposeMoveOrder(aktMessage);
                for(String enemyName : whoIsWho){
                    if(enemyName.equals(decMessage.getPower()))
                        continue;
                    else{
                        // aktMap must be set before a season with move orders ends, or this call
                        // fails with a NullPointerException. Distances are measured from the other
                        // power's nearest service centre.
                        String distanceNodeSrcDest = aktMap.getNearestServiceCenterOfPowerFromProvinceAsString(enemyName, decMessage.getSourceProvince());
                        if(distanceNodeSrcDest!= null){
                            Integer p_ND = aktMap.getDistance(distanceNodeSrcDest, decMessage.getSourceProvince());
                            Integer p_ND1 = aktMap.getDistance(distanceNodeSrcDest, decMessage.getDestProvince());
                            if(p_ND != null && p_ND1 != null){
                            /* In welchem Radius gehe ich von einem Angriff aus?*/
                                Double specialIntelligence = new Double(0.0);
                                // The weight is (5 - d) / 5 for a destination distance d below 5,
                                // else 0. So d = 2 gives 0.6 and d = 0 gives 1.
                                int radiusDegree = 5;
                                 if(p_ND1 < radiusDegree)
                                        specialIntelligence = (radiusDegree - p_ND1) / (double)radiusDegree; //Jetzt müsste das Spektrum normalisiert sein...
                                // A destination nearer the centre than the source adds 1.1 times
                                // the weight. A farther one subtracts the weight, and equal
                                // distances change nothing. Source 3 and destination 2 add 0.66.
                                if(p_ND > p_ND1)
                                    addValue(decMessage.getPower(), enemyName, specialIntelligence * 1.1);
                                else
                                    if(p_ND < p_ND1){
                                        subtractValue(decMessage.getPower(), enemyName, specialIntelligence);
                                    }
                            }
                        }
                    }

                }


            }
        }

    }

    /**
     * Row A, column B. The asserts run only with -ea; without them, an unknown name gives index -1
     * and an ArrayIndexOutOfBoundsException.
     */
    public Double powerALovesBLike(String foreignA, String foreignB){
        int idxA = whoIsWho.indexOf(foreignA); // liefert -1 wenn nicht gefunden
        int idxB = whoIsWho.indexOf(foreignB);
        assert idxA != -1;
        assert idxB != -1;
        assert idxA != idxB;
        return aktMatrix[idxA][idxB];
    }

    /**
     * Returns a value in [-1, 1], or 0.0 for every power while the ratings lie less than 0.05
     * apart. An unknown name fails with index -1.
     */
    public Double getIntelligence(String foreign){
        return intelligenceExternal[whoIsWho.indexOf(foreign)];

    }

    private void setWhoPowerALovesB(String foreignA, String foreignB, Double likeValue){
        int idxA = whoIsWho.indexOf(foreignA);
        int idxB = whoIsWho.indexOf(foreignB);
        aktMatrix[idxA][idxB] = likeValue;
    }

    private void subtractValue(String powerA, String powerB, Double subValue){
         int idxA = whoIsWho.indexOf(powerA);
         int idxB = whoIsWho.indexOf(powerB);
         assert idxA != -1;
         assert idxB != -1;
         aktMatrix[idxA][idxB] = aktMatrix[idxA][idxB] - subValue;
    }
    private void addValue(String powerA, String powerB, Double addValue){
         int idxA = whoIsWho.indexOf(powerA);
         int idxB = whoIsWho.indexOf(powerB);
         aktMatrix[idxA][idxB] = aktMatrix[idxA][idxB] + addValue;
    }

    private EnemyFriend(){
        this.init();
    }

    /**
     * The list order set here fixes each power's row, column and intelligence index. All arrays
     * and loops assume exactly seven names.
     */
    private void init() {
        /* Zunächst werden alle Power-Beziegungen auf "0.0" gesetzt */
        for(int i = 0; i < 7; i++)
            for(int j = 0; j < 7; j++)
                 aktMatrix[i][j] = 0.0;
        /* Dann werden die Power-Namen in der Liste gespeichert, wobei das Index mit der Position
         * in der Matrix übereinstimmt...
         */
        whoIsWho.add("TUR"); //dort steht die 0. Position in der Matrix...
        whoIsWho.add("GER"); //dort steht die 1. Position in der Matrix
        whoIsWho.add("AUS"); //dort steht die 2. Position in der Matrix
        whoIsWho.add("ITA"); //und so weiter...
        whoIsWho.add("RUS");
        whoIsWho.add("FRA");
        whoIsWho.add("ENG");
        for(int i = 0; i < 7; i++){
            this.intelligence[i] = 0.0;
            intelligenceExternal[i] = 0.0;
        }


    }



    @Override
    public String  toString(){
        // One line per row, with cells separated by " : ".
        StringBuffer buff = new StringBuffer();
         for(int i = 0; i < 7; i++){
            for(int j = 0; j < 7; j++){
              buff.append(this.aktMatrix[i][j]);
              if(j < 6)
                  buff.append(" : ");


            }
            buff.append("\n");
        }
        return buff.toString();
    }

}
