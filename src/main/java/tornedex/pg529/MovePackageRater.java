/*
 * Scores a MovePackage by adding up one rating per move. Each rating weighs a province's attack
 * value against the units of powers at war or neutral in the neighbouring provinces.
 * rateMovePackageImproved picks the rating by move type and negates a move's or support's score
 * when it hits a unit or supply centre of an allied or peaceful power. It stores the sum as the
 * package's fitness, and the per-move ratings also store their own values in each Move. AGR and
 * SUP are static and shared, and are loaded from Config when the class loads.
 */
package tornedex.pg529;

import java.util.Vector;

/**
 * Rates {@code MovePackage}s.
 * 
 */

public class MovePackageRater {

	/**
	 * A is added to every hold rating, and B is subtracted from the number of attacked aggressors
	 * in that rating.
	 */
	private static final int A = 5;
	private static float AGR;
	private static float SUP;
	private static final float B = 0.75f;
	private static Map map;

	static {
		// Runs once at class load. Later changes to Config take effect only through
		// parameterUpdate or the setters.
		parameterUpdate();
	}

	public static void parameterUpdate() {
		AGR = Config.getInstance().aggressivness();
		SUP = Config.getInstance().supportFaktor();
	}

	public static void setAgressivness(float newValue) {
		AGR = newValue;
	}

	public static void setSupport(float newValue) {
		SUP = newValue;
	}

	/**
	 * @param m
	 *            the MovePackage to rate
	 * @param map
	 *            the current map
	 * @return a score describing how good the MovePackage is.
	 */
	public static double rateMovePackageImproved(MovePackage m, Map map) {

		MovePackageRater.map = map;
		double mvScore = 0;
		for (Move move : m.getMoves()) {
			if (move.getType() == Move.MOVE || move.getType() == Move.MOVE_BY_CONVOY) {
				mvScore += (MovePackageRater.friendlyFire(move, m)) ? -rateMoveImproved(move, m) : rateMoveImproved(
						move, m);
			} else if (move.getType() == Move.CONVOY || move.getType() == Move.SUPPORT_2_HOLD || move.getType() == Move.SUPPORT_2_ATTACK) {
				mvScore += (MovePackageRater.indirectFriendlyFire(move, m)) ? -rateSupportImproved(move, m)
						: rateSupportImproved(move, m);
			} else if (move.getType() == Move.HOLD) {
				mvScore += rateHoldImproved(move, m);
			} else {
				// Any other type scores the attack value of its target, or 0 when it has no
				// target.
				mvScore += (move.getTargetProvince() != null) ? move.getTargetProvince().getAttVal() : 0;
			}
		}

		// Overwrites the fitness that addOneMove keeps as an average of the move fitnesses.
		m.setFitness(mvScore);
		return mvScore;
	}

	/**
	 * @param target
	 *            the support to check.
	 * @param m
	 *            the move package in which the support is possibly attacking a
	 *            friend moving unit.
	 * @return true if target supports moving a friend ally unit or if attacks a
	 *         friendly SC. false otherwise
	 */
	public static boolean indirectFriendlyFire(Move target, MovePackage m) {
		if (target.getType() == Move.SUPPORT_2_HOLD) {
			// A hold support takes the friendly-fire result of the first move of the unit it
			// backs. If that unit has no move here, the result is false.
			Unit u = target.getSupportingUnit();
			for (Move mv : m.getMoves()) {
				if (mv.getUnit() != null && mv.getUnit().equals(u))
					return friendlyFire(mv, m);
			}
		} else if (target.getType() == Move.CONVOY || target.getType() == Move.SUPPORT_2_ATTACK) {
			if (isFriendlySC(target.getTargetProvince(), target.getSupportingUnit().getController()))
				return true;
			else if (attackingFriendlyUnit(target.getTargetProvince(), m))
				return true;
		}

		return false;
	}

	public static boolean friendlyFire(Move move, MovePackage m) {
		if (move.getType() == Move.MOVE || move.getType() == Move.MOVE_BY_CONVOY) {
			if (isFriendlySC(move.getTargetProvince(), move.getUnit().getController()))
				return true;
			else if (attackingFriendlyUnit(move.getTargetProvince(), m))
				return true;
		}

		return false;
	}

	private static boolean attackingFriendlyUnit(Province pro, MovePackage m) {

		if (pro.isOccupied()) {
			Unit u = pro.getOccupyingUnit();
			if (u != null) {
				Power p = u.getController();
				// Powers named "UNO" never count as friendly. An allied or peaceful unit is hit
				// only when this package does not move it away.
				if (p != null && !p.getName().equals("UNO") && (p.acceptedAlliance() || p.acceptedPeace())) {
					return !unitWillMove(u, m);
				}
			}
		}
		return false;
	}

	private static boolean isFriendlySC(Province toCheck, Power myPower) {
		if (toCheck.isSC()) {
			Power destPower = toCheck.ownedBy();
			if (destPower != null && !destPower.getName().equals("UNO")
					&& (destPower.acceptedAlliance() || destPower.acceptedPeace())) {
				if (!destPower.equals(myPower))
					return true;
			}
		}
		return false;
	}

	private static double rateMoveImproved(Move target, MovePackage m) {
		// d = number of units support moving the unit to j
		int supportForAttaking = countAttackingSupport(target, m);
		// gj = number of units that might defend against move m.
		Vector<Unit> gj = countDefender(target.getTargetProvince());
		// Example: with 3 defenders, 1 support and 1 attacked defender, the inner min is min(1, 2)
		// = 1, then min(3, 1+1) = 2, so xj = 1+3-2 = 2 and val is the attack value / 2. With no
		// defenders, xj = 1.
		int gjSize = gj.size();
		// xj = 1 + gj - min(d + min(attacked defenders, gj - 1), gj)
		int xj = 1 + gjSize
				- Math.min(gjSize, supportForAttaking + Math.min(countAttackedDefender(m, gj), Math.max(gjSize - 1, 0)));
		double val = target.getTargetProvince().getAttVal();
		// a check to see if xj is 0 or not and to avoid errors
		if (xj != 0)
			val /= xj;
		// A move without any support keeps only half its value.
		if (supportForAttaking == 0)
			val /= 2;

		// Bonus when the target will be empty after the moves: the source's attack value times 1.6
		// for a supply centre or 0.8 otherwise, divided by 1 plus the attackers next to the
		// source. Source value 10, supply centre, 2 attackers gives 16/3, about 5.33.
		if (MovePackageRater.ProvinceWillBeEmpty(target.getTargetProvince(), m))
			val += ((target.getTargetProvince().isSC() ? 1.6f : 0.8f) * target.getSourceProvince().getAttVal())
					/ (1 + countAttacker(target.getSourceProvince()).size());
		if (MovePackageRater.isAggressor(target.getTargetProvince())
				|| (target.getTargetProvince().ownedBy() != null && target.getTargetProvince().ownedBy().isInWar())) {
			val *= AGR;
		}
		target.setFitness(val);
		return val;
	}
	
	private static boolean ProvinceWillBeEmpty(Province target, MovePackage m) {
		if(target.isOccupied()){
			Unit u = target.getOccupyingUnit();
			return MovePackageRater.unitWillMove(u, m);
		}
		return true;
	}

	private static double rateHoldImproved(Move target, MovePackage m) {
		// aj(danger)
		Vector<Unit> aj = countAttacker(target.getSourceProvince());
		int ajSize = aj.size();
		int ajAfterPopulation = countAttackedAggressors(m, aj);
		// Example: 3 attackers, 1 hold support and 2 of them attacked give 1 + (2 - 0.75) = 2.25,
		// then min(2, 2.25) = 2, so xj = 1 and val = attack value + A. The min keeps xj at 1 or
		// more.
		double xj = ajSize
				- Math.min(ajSize - 1,
						(countDefendingSupport(target, m) + Math.max((ajAfterPopulation - B), 0)));
		double val = target.getSourceProvince().getAttVal();
		if (xj != 0)
			val /= xj;
		val += A;
		target.setFitness(val);
		return val;
	}

	private static double rateSupportImproved(Move target, MovePackage m) {
		// A support is rated as a hold of its own source province, scaled by SUP.
		return SUP * rateHoldImproved(target, m);
	}

	private static Vector<Unit> countAttacker(Province target) {
		Vector<Unit> toCheck = new Vector<Unit>();
		for (Province p : target.getAdjacentProvinces()) {
			if (isAggressor(p))
				toCheck.add(p.getOccupyingUnit());
		}
		return toCheck;
	}

	private static boolean isAggressor(Province p) {
		Power pow;
		if (p != null && p.isOccupied()) {
			Unit u = p.getOccupyingUnit();
			pow = u.getController();
			if (pow != null && (pow.isInWar() || pow.isNeutral()))
				return true;
		}
		return false;
	}

	private static Vector<Unit> countDefender(Province target) {
		// Defenders are the aggressors around the target plus the target's own occupant, if that
		// occupant is an aggressor.
		Vector<Unit> toCheck = countAttacker(target);
		if (isAggressor(target))
			toCheck.add(target.getOccupyingUnit());
		return toCheck;
	}

	private static int countAttackingSupport(Move target, MovePackage my) {
		int result = 0;
		for (Move m : my.getMoves()) {
			// Counts attack supports aimed at the same province that name this move's unit as the
			// supported unit.
			if (m.getType() == Move.SUPPORT_2_ATTACK && (m.getTargetProvince().equals(target.getTargetProvince()))
					&& (target.getUnit().equals(m.getSupportingUnit())))
				result++;
		}
		return result;
	}

	// returns the amount of support that target has
	private static int countDefendingSupport(Move target, MovePackage my) {
		int result = 0;
		for (Move toCheck : my.getMoves()) {
			if (toCheck.getType() == Move.SUPPORT_2_HOLD && (toCheck.getTargetProvince().equals(target.getSourceProvince())))
				result++;
		}
		return result;
	}

	private static int countAttackedDefender(MovePackage m, Vector<Unit> gj) {
		int result = 0;
		for (Unit toCheck : gj) {
			for (Move mv : m.getMoves())
				if (mv.getType() == Move.MOVE && mv.getTargetNode().equals(toCheck.getLocation())) {
					result++;
					break;
				}
		}
		return result;
	}

	private static int countAttackedAggressors(MovePackage m, Vector<Unit> gi) {
		return countAttackedDefender(m, gi);
	}

	private static boolean unitWillHold(Unit u, MovePackage m) {
		if (u == null)
			return false;
		for (Move mv : m.getMoves()) {
			if (mv.getUnit() != null && mv.getUnit().equals(u)) {
				// Decided by the first move found for the unit. A unit with no move counts as
				// neither holding nor moving.
				if (mv.getType() == Move.MOVE_BY_CONVOY || mv.getType() == Move.MOVE)
					return false;
				return true;
			}
		}
		return false;
	}

	private static boolean unitWillMove(Unit u, MovePackage m) {
		if (u == null)
			return false;
		for (Move mv : m.getMoves()) {
			if (mv.getUnit() != null && mv.getUnit().equals(u) ) {
				if (mv.getType() == Move.MOVE_BY_CONVOY || mv.getType() == Move.MOVE)
					return true;
				return false;
			}
		}
		return false;
	}

}
