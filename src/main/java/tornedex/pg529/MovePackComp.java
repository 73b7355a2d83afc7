package tornedex.pg529;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The Comparator which realize the Comparison of two MovePackage to find out
 * which is the most suitable (best) one.
 */
public class MovePackComp implements Comparator<MovePackage>, Serializable {

	/**
	 * The value is the same in every instance, so equals treats all MovePackComp objects as equal.
	 */
	static final int comparatorID = 666;

	/**
	 * Method makes a comparison of two MovePackages (which's fitness is the
	 * base for it). It's only important to see whereas the second package is more
	 * suitable the the first package.
	 * (If the second package is more suitable than the first package the return
	 * value of the method will be positive(1), otherwise it will be
	 * negative(-1) or zero(0) if they are equal)
	 *
	 * @param mp1 The first MovePackage to compare.
	 * @param mp2 The second MovePackage to compare.
	 * @return 1 If the second package is more suitable the the first package.
	 *         -1 If the first package is more suitable than the second package.
	 *         0 If both are equal.
	 */
	public int compare(MovePackage mp1, MovePackage mp2) {
		// This comparator sorts in reverse: higher fitness sorts first. For example, fitness 3.0
		// against 5.0 gives 1, putting mp2 ahead. Taking only the sign means a fractional
		// difference such as 0.4 still orders the packages. A NaN fitness compares as 0.
		double theDifference = mp2.getFitness() - mp1.getFitness();
		if (theDifference < 0)
			return -1;
		else {
			if (theDifference > 0)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Method to decide if two MovePackComp are the same. It will only
	 * return true, if the object which was used as the second is as well a
	 * MovePackComp.
	 *
	 * @param obj the object to compare with.
	 * @return True if the Object is a MovePackComp.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MovePackComp) {
			MovePackComp mpc2 = (MovePackComp) obj;

			return this.comparatorID == mpc2.comparatorID;
		} else {
			return false;
		}
	}
}
