package tornedex.pg529;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class MapAdjuster adjusts attractive values for the provinces
 * for specific strategies.
 */
public class MapAdjuster {
    /**
     * Every call in the process shares this queue. setBlurringFactors rewrites it only for seasons
     * 0 and 2, so any other season blurs with whatever those left behind, or with an empty queue
     * before either has run.
     */
    private static ConcurrentLinkedQueue<Double> blurFactors = new ConcurrentLinkedQueue<Double>();

    /**
     * Method adjusts attractive values for the provinces
     * like the former diplominator.
     *
     * @param map   Map of the game.
     * @param power my Power.
     */
    public static void adjustMapLikeDiplominator(Map map, Power power) {
        // Seasons 1 and 3 each use their own factor pair and proximity weight. Every other season
        // value falls through to the build-or-removal branch.
        int season = map.getSeason();
        if (season == 1) {
            map.calcFactors(power, 700, 200);
            map.initStrCompValues(power);
            map.calcDestValue(power, Map.m_spr_prox_weight, 1000, 1000);
        } else if (season == 3) {
            map.calcFactors(power, 600, 300);
            map.initStrCompValues(power);
            map.calcDestValue(power, Map.m_fall_prox_weight, 1000, 1000);
        } else {
            map.calcFactors(power, 700, 200);
            // Units are counted against supply centres next. For example, 5 armies plus 3 fleets
            // is 8 against 7 centres, which selects the removal weight. 8 against 8 selects the
            // build weight.
            map.initStrCompValues(power);
            //should remove or build unit in this season?
            if (power.getArmySize() + power.getFleetSize() > power.countSCs()) {
                //remove unit
                map.calcWinDestVal(power, Map.m_rem_prox_weight, 1000);
            } else
                //build unit
                map.calcWinDestVal(power, Map.m_build_prox_weight, 1000);
        }
    }

    /**
     * Method adjusts attractive values for the provinces
     * so that if we hold the central SCs we'll defend them.
     *
     * @param map   Map of the game.
     * @param power my Power.
     */
    public static void adjustMapTake1(Map map, Power power) {
        int season = map.getSeason();
        Power gotProvOf, controlledBy;
        Province currentProv, enemyProv;

        // Only seasons 0 and 3 rate provinces here. Every other season keeps the current
        // attractive values but still reaches the blurring step below.
        switch (season) {
            case 0:
            case 3:
                //Go through all provinces.
                for (Enumeration<Province> e = map.listOfProvinces.elements(); e.hasMoreElements(); ) {
                    //Get the next province.
                    currentProv = e.nextElement();
                    // A null entry aborts the whole pass with an exception instead of being
                    // skipped.
                    if (currentProv == null)
                        throw new NullPointerException("The Province which was get was null! "
                                + "Should not be possible according to Enumeration!");
                    if (currentProv.isSC()) {
                        // The null check on gotProvOf has to come first, before any method is
                        // called on the owner. The branches run in order, so a power that is at
                        // war or neutral is never rated by its peace or alliance flags. A power
                        // that accepted both peace and alliance gets -18 here.
                        gotProvOf = currentProv.ownedBy();
                        if (gotProvOf == null || gotProvOf.isInWar() || gotProvOf.isNeutral()) {
                            // containsKey guards the get, so a province absent from homeSupCenter
                            // never has equals called on a null result.
                            if (map.homeSupCenter.containsKey(currentProv) && map.homeSupCenter.get(currentProv).equals(power)) {
                                currentProv.setAttVal(50);
                            } else {
                                currentProv.setAttVal(10);
                            }
                            continue;
                        } else if (gotProvOf == power || gotProvOf.equals(power)) {
                            //Get the adjacent provinces of this province.
                            LinkedList<Province> adjacentProv = (LinkedList<Province>) currentProv.getAdjacentProvinces();
                            // This loop consumes the returned list from the front and stops at the
                            // first neighbour held by a unit of a warring or neutral power. An
                            // empty list counts as no threat. The cast requires
                            // getAdjacentProvinces to return a LinkedList.
                            int found = 0;
                            while (found == 0 && adjacentProv.size() > 0) {
                                enemyProv = adjacentProv.removeFirst();
                                if (enemyProv.isOccupied() && (enemyProv.getUnit().getController().isInWar() || enemyProv.getUnit().getController().isNeutral())) {
                                    found = 1;
                                }
                            }
                            // A threatened own centre gets 50 if it is this power's home centre
                            // and 20 otherwise. An unthreatened one falls back to its reset value.
                            if (found != 0) {
                                if (map.homeSupCenter.containsKey(currentProv) && map.homeSupCenter.get(currentProv).equals(power)) {
                                    currentProv.setAttVal(50);
                                } else {
                                    currentProv.setAttVal(20);
                                }
                            } else {
                                currentProv.resetAttVal();
                            }
                            continue;
                        } else if (gotProvOf.acceptedPeace()) {
                            //A non-neutral Power which accepted peace.
                            currentProv.setAttVal(-18);
                            continue;
                        } else if (gotProvOf.acceptedAlliance()) {
                            //A non-neutral Power which accepted alliance.
                            currentProv.setAttVal(-20);
                            continue;
                        }
                        // Centres of an owner matching none of the categories keep their current
                        // value.
                        continue;
                    } else if (currentProv.isOccupied()) {
                        // Here alliance is checked before peace, so a controller that accepted
                        // both gets -20. Units of any other controller leave the value unchanged.
                        controlledBy = currentProv.getUnit().getController();
                        if (controlledBy.acceptedAlliance()) {
                            currentProv.setAttVal(-20);
                            continue;
                        } else if (controlledBy.acceptedPeace()) {
                            currentProv.setAttVal(-18);
                            continue;
                        } else if (controlledBy == power || controlledBy.equals(power)) {
                            currentProv.resetAttVal();
                            continue;
                        } else if (controlledBy.isInWar()) {
                            currentProv.setAttVal(10);
                            continue;
                        }
                    } else {
                        //True if any power demanding demilitarisation accepted alliance or peace.
                        boolean from_all_non_agr = false;
                        // An empty demilitarise list leaves the flag false, so the province is
                        // reset.
                        for (Power nonAgrPower : currentProv.getDemilitariseList()) {
                            from_all_non_agr = from_all_non_agr || nonAgrPower.acceptedAlliance() || nonAgrPower.acceptedPeace();
                        }
                        if (from_all_non_agr) {
                            currentProv.setAttVal(-20);
                        } else {
                            currentProv.resetAttVal();
                        }
                    }

                }
                break;
            default:
                break;
        }
        // The factors must be filled before blurProvinces runs. Blurring applies even in seasons
        // the switch skipped.
        if (Config.getInstance().blurring()) {
            setBlurringFactors(season);
            map.setBlurringFactores(blurFactors);
            map.blurProvinces();
        }
    }

    /**
     * Method adjusts attractive values for the provinces
     * so that if we hold the homeSCs we'll defend them.
     *
     * @param map   Map of the game.
     * @param power my Power.
     */
    public static void adjustMapTake2(Map map, Power power) {
        int season = map.getSeason();
        Province currentProv;

        // Seasons 0 and 1 use the spring ratings and 2 to 4 the fall ratings. Any other value
        // skips rating but still blurs.
        switch (season) {
            case 0:
            case 1:
                //Go through all provinces.
                for (Enumeration<Province> e = map.listOfProvinces.elements(); e.hasMoreElements(); ) {
                    //Get the next province.
                    currentProv = e.nextElement();
                    if (currentProv == null)
                        throw new NullPointerException("The Province which was get was null! "
                                + "Should not be possible according to Enumeration!");
                    rate_prov_SPR(map, power, currentProv);
                }
                break;
            case 2:
            case 3:
            case 4:
                //Go through all provinces.
                for (Enumeration<Province> e = map.listOfProvinces.elements(); e.hasMoreElements(); ) {
                    //Get the next province.
                    currentProv = e.nextElement();
                    if (currentProv == null)
                        throw new NullPointerException("The Province which was get was null! "
                                + "Should not be possible according to Enumeration!");
                    rate_prov_FAL(map, power, currentProv);
                }
                break;
            default:
                break;
        }
        if (Config.getInstance().blurring()) {
            setBlurringFactors(season);
            map.setBlurringFactores(blurFactors);
            map.blurProvinces();
        }

    }

    /**
     * Method adjusts attractive values for the provinces
     * so that if we hold the homeSCs we'll defend them.
     * This method is for Fall Season.
     *
     * @param map         Map of the game.
     * @param power       Power which use the map.
     * @param currentProv Province which have to be checked
     */
    private static void rate_prov_FAL(Map map, Power power, Province currentProv) {
        // Supply centres use their own scale. The spring counterpart scores the same two
        // non-centre cases 50 and 19.
        if (currentProv.isSC()) {
            rate_prov_FAL_SC(map, power, currentProv);
        } else if (currentProv.isOccupied() && currentProv.getUnit().getController().isInWar()) {
            //A unit of a power at war stands on this field.
            currentProv.setAttValWithoutPeaceCoefficient(25);
        } else {
            //Not a supply center and no unit of a power at war on it.
            currentProv.setAttValWithoutPeaceCoefficient(10);
        }
    }

    /**
     * Method adjusts attractive values for the provinces
     * so that if we hold the homeSCs we'll defend them.
     * This method is for Fall Season.
     *
     * @param map         Map of the game.
     * @param power       Power which use the map.
     * @param currentProv Province which have to be checked
     */
    private static void rate_prov_FAL_SC(Map map, Power power, Province currentProv) {
        // ownedBy() is dereferenced without a null check, so every centre must have an owner. The
        // owner named "UNO" is matched ignoring case. For it, a threatening neighbour (110) takes
        // precedence over the occupant (115, 95).
        if (currentProv.ownedBy().getName().equalsIgnoreCase("UNO")) {
            if (prov_foe_around(currentProv)) {
                currentProv.setAttValWithoutPeaceCoefficient(110);
            } else if (currentProv.isOccupied() && currentProv.getUnit().getController().isInWar()) {
                //A unit of a power at war stands on the SC.
                currentProv.setAttValWithoutPeaceCoefficient(115);
            } else if (currentProv.isOccupied() && currentProv.getUnit().getController().isNeutral()) {
                //A unit of a neutral power stands on the SC.
                currentProv.setAttValWithoutPeaceCoefficient(95);
            } else {
                currentProv.setAttValWithoutPeaceCoefficient(100);
            }
        } else if (currentProv.ownedBy().isNeutral()) {
            currentProv.setAttValWithoutPeaceCoefficient(90);
        } else if (currentProv.ownedBy().isInWar()) {
            // This power's home centre held by a warring owner gets 245, the highest value on this
            // scale. Otherwise it is 130 with a neutral unit on it and 140 without.
            if (map.homeSupCenter.containsKey(currentProv) && map.homeSupCenter.get(currentProv).equals(power)) {
                currentProv.setAttValWithoutPeaceCoefficient(245);
            } else if (currentProv.isOccupied() && currentProv.getUnit().getController().isNeutral()) {
                currentProv.setAttValWithoutPeaceCoefficient(130);
            } else {
                currentProv.setAttValWithoutPeaceCoefficient(140);
            }
        } else if (currentProv.ownedBy().acceptedAlliance() || currentProv.ownedBy().acceptedPeace() || currentProv.ownedBy().equals(power)) {
            // A threatened or occupied friendly or own centre gets the same 245/140 as a centre
            // held by a warring owner. An untroubled one drops to 40.
            if (prov_foe_around(currentProv) || (currentProv.isOccupied() && (currentProv.getUnit().getController().isInWar()
                    || currentProv.getUnit().getController().isNeutral()))
                    ) {
                if (map.homeSupCenter.containsKey(currentProv) && map.homeSupCenter.get(currentProv).equals(power)) {
                    currentProv.setAttValWithoutPeaceCoefficient(245);
                } else {
                    currentProv.setAttValWithoutPeaceCoefficient(140);
                }
            } else {
                currentProv.setAttValWithoutPeaceCoefficient(40);
            }
        } else {
            // An owner matching no category aborts the pass with an exception naming the province
            // and owner.
            if (currentProv == null)
                throw new NullPointerException("The Province which was get could not be classified (noone, in war with, neutral to, mine) ! Is null!");
            else
                throw new NullPointerException("The Province " + currentProv.getName()
                        + " from power " + currentProv.ownedBy().getName() +
                        " which was get could not be classified (noone, in war with, neutral to, mine) !");
        }
    }

    /**
     * Method adjusts attractive values for the provinces
     * so that if we hold the homeSCs we'll defend them.
     * This method is for Spring Season.
     *
     * @param map         Map of the game.
     * @param power       Power which use the map.
     * @param currentProv Province which have to be checked
     */
    private static void rate_prov_SPR(Map map, Power power, Province currentProv) {
        if (currentProv.isSC()) {
            rate_prov_SPR_SC(map, power, currentProv);
        } else if (currentProv.isOccupied() && currentProv.getUnit().getController().isInWar()) {
            //A unit of a power at war stands on this field.
            currentProv.setAttValWithoutPeaceCoefficient(50);
        } else {
            //Not a supply center and no unit of a power at war on it.
            currentProv.setAttValWithoutPeaceCoefficient(19);
        }
    }

    /**
     * Method adjusts attractive values for the provinces
     * so that if we hold the homeSCs we'll defend them.
     * This method is for Spring Season.
     *
     * @param map         Map of the game.
     * @param power       Power which use the map.
     * @param currentProv Province which have to be checked
     */
    private static void rate_prov_SPR_SC(Map map, Power power, Province currentProv) {
        // Spring centres share the fall scale. Only non-centres score differently between the
        // seasons.
        rate_prov_FAL_SC(map, power, currentProv);
    }

    /**
     * Method checks if a foe is around the Province or not.
     *
     * @param currentProv The Province to check.
     * @return True if there's a "hostile" foe around. False otherwise.
     */
    private static boolean prov_foe_around(Province currentProv) {
        //Get the adjacent provinces of this province.
        LinkedList<Province> adjacentProv = (LinkedList<Province>) currentProv.getAdjacentProvinces();
        // This is the same scan as in adjustMapTake1. It consumes the returned list and stops at
        // the first neighbour holding a unit of a warring or neutral power. An empty list yields
        // false.
        boolean found = false;
        Province enemyProv;
        while (!found && adjacentProv.size() > 0) {
            enemyProv = adjacentProv.removeFirst();
            if (enemyProv.isOccupied() && (enemyProv.getUnit().getController().isInWar() || enemyProv.getUnit().getController().isNeutral())) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Method checks if the currentProv is adjacent with an "our" center.
     * "our" center means either homeSC or SC of a conquered power with whom we have 
     * accepted alliance or peace after war.
     *
     * @param currentProv the Province to check.
     * @return always false.
     */
    public static boolean adjwithSupCenter(Province currentProv) {
        return false;
    }

    /**
     * Fills the blurring factors depending on the season.
     * Other seasons keep the previous factors.
     */
    public static void setBlurringFactors(int season) {
        // Clearing first leaves exactly four factors. The two seasons differ only in the first
        // factor, 0.12 against 0.04.
        if (season == 0) {
            blurFactors.clear();
            //Set the factor for the blurring of the enemy values.
            blurFactors.add(0.12);
            blurFactors.add(0.022);
            blurFactors.add(0.010);
            blurFactors.add(0.004);
        } else if (season == 2) {
            blurFactors.clear();

            blurFactors.add(0.04);
            blurFactors.add(0.022);
            blurFactors.add(0.010);
            blurFactors.add(0.004);
        }
    }
}
