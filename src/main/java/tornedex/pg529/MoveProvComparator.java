package tornedex.pg529;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two {@code Move} objects based upon the {@code Province}s they
 * involve.
 * 
 */
public class MoveProvComparator implements Comparator<Move>, Serializable {

	/**
	 * The ID for this Comparator class.
	 */
	static final int comparatorID = 66642;

	/**
	 * Compares two {@code Move}s based upon their involved Provinces using the
	 * {@code String.compareToIgnoreCase(String)} function.
	 * 
	 * @param move1
	 *            {@code Move} to compare.
	 * @param move2
	 *            {@code Move} to compare.
	 */
	@Override
	public int compare(Move move1, Move move2) {

		// WAVE_BUILD moves have no province and come before all others
		if (move1.getType() == Move.WAVE_BUILD || move2.getType() == Move.WAVE_BUILD)
			return Boolean.compare(move2.getType() == Move.WAVE_BUILD, move1.getType() == Move.WAVE_BUILD);

		return move1.getSourceProvince().getName()
				.compareToIgnoreCase(move2.getSourceProvince().getName());
	}

	/**
	 * Overrides the {@code equals(Object)} function. Two equal
	 * {@code MoveProvComparator}s have the same comparator ID which makes them
	 * equal.
	 */
	@Override
	public boolean equals(Object arg0) {
		
		if (arg0 instanceof MoveProvComparator) {
			MoveProvComparator mpc = (MoveProvComparator) arg0;
			// comparatorID is static and constant, so all instances are equal.
			if (comparatorID == mpc.comparatorID) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
