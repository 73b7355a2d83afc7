/*
 * Sorting with this comparator puts the best individual first: lowest fitness first when
 * minimizing, highest first otherwise.
 */
package ea;

import java.util.Comparator;

public class IndividualComparator implements Comparator<Individual> {
	
	private boolean min;

	public IndividualComparator(boolean minimize){
		min = minimize;
	}

	@Override
	public int compare(Individual ind1, Individual ind2) {
		
		if(min)
			return (int) Math.signum(ind1.getFitness()-ind2.getFitness());
		return (int) Math.signum(ind2.getFitness()-ind1.getFitness());
	}

}
