package ea;

import java.util.Random;

/**
 * Contract that EA drives. getFitness is only compared after calcFitness, and mutate_me rewrites
 * this object using the parent.
 */
public interface Individual {

	/**
	 *This method creates a new individual of the same class
	 */
	public Individual new_individual();

	/**
	 * EA seeds its population with copies from this method and then gives each copy the shared
	 * Random.
	 */
	public Individual copy_me();
	
	/**
	 * Get the fitness value of the Individual
	 * @return
	 */
	public double getFitness();

	/**
	 * Calculate your fitness
	 */
	public void calcFitness();

	/**
	 * mutate your somatic information with help of the parent (recombination)
	 * @param parent
	 * @param sigma globalsigma
	 * @param own_sigma perform self adaption
	 */
	public void mutate_me(Individual parent, double sigma, boolean own_sigma);
	
	/**
	 * Recombine the parent1 and parent2 information in your self
	 * @param parent1
	 * @param parent2
	 */
	public void recombinate(Individual parent1, Individual parent2);
	
	/**
	 * Set a random object in your class.
	 * @param rand
	 */
	public void setRandom(Random rand);
	
	
	/**
	 * set a rank value between (0, lambda+mu]
	 * @param r
	 */
	public void setRank(int r);
	
	/**
	 * increase the rank value by one
	 */
	public void increaseRank();
	
	/**
	 * set rank to zero
	 */
	public void flushRank();
	
	/**
	 * get the rank value
	 * @return
	 */
	public int getRank();


	
	/**
	 * !!! uses the global Random and includes c Zero !!!
	 * @param pos
	 * @return int[pos] (the elements are from 0 to pos-1)
	 */
	public int[] generatePermutation(int pos);
	
	/**
	 * !!! uses the global Random !!!
	 * @param a Min
	 * @param b Max
	 * @param c local maximum
	 *
	 * @return random
	 */
	public double getSimpsonRand(double a, double b, double c);

	
}
