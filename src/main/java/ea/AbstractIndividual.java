/*
 * Supplies the state shared by evolutionary-algorithm individuals: fitness, own sigma, rank and a
 * Random. Subclasses create, copy, score, mutate and recombine. The final rank methods only set,
 * increment, reset or read the rank that tournament selection fills. Both random helpers draw from
 * the Random given to setRandom, so it must be set before either is called.
 */
package ea;

import java.util.Random;

public abstract class AbstractIndividual implements Individual{
	/**
	 * If you want to use the simple selection with ranks: use this function,
	 * else you have to implement the methods getRank, setRank.
	 */
	
	protected double fitness;
	protected double own_sigma; //self-adaption
	protected int rank;
	public int index;
	
	
	protected Random rand;
	
	public abstract Individual new_individual();
	public abstract Individual copy_me();
	
	public String toString(){
		return "(f="+ fitness + "; sig="+own_sigma+"; rank="+rank+")";
	}
	
	public double getFitness(){
		return fitness;
		
	}
	
	@Override
	public abstract void calcFitness();

	@Override
	public abstract void mutate_me(Individual parent, double globalsigma, boolean selfAdaption);

	@Override
	public abstract void recombinate(Individual parent1, Individual parent2);

	@Override	
	public final void setRandom(Random r) {
		rand=r;		
	}

	@Override
	public final void setRank(int r) {
		rank=r;		
	}

	@Override
	public final void increaseRank() {
		rank++;		
	}

	@Override
	public final void flushRank() {
		rank=0;
	}

	@Override
	public final int getRank() {
		return rank;
	}

	@Override
	public int[] generatePermutation(int range) {
		int[] index = new int[range];
		for(int i=0;i<range;i++)
			index[i] = i;
		
		// This is a Fisher–Yates shuffle: each position, from the end, swaps with a random index
		// at or below it, so every ordering is equally likely. A range of 0 returns an empty
		// array.
		for(int i=range-1;i>=0;i--){
			int r = rand.nextInt(i+1);
			int temp = index[r];
			index[r] = index[i];
			index[i] = temp;
		}

		return index;
	}
	
	@Override
	public double getSimpsonRand(double a, double b, double c) {
		// triangular distribution on [-1, 1] with its peak at 0
		double r=rand.nextDouble();
		a=-1.;
		b=1.;
		c=0.;
		
		// With these bounds the split point is 0.5. For example, r=0.5 gives -1+sqrt(0.5*2*1)=0,
		// the peak, and r=0.98 gives 1-sqrt(0.02*2*1)=0.8.
		if(r <= (c-a)/(b-a))
			return a+Math.sqrt(r*(b-a)*(c-a));
		else
			return b-Math.sqrt((1-r)*(b-a)*(b-c));
	}
}
