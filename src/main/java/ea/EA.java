package ea;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

/**
 * Runs a (mu+lambda) evolution. The first mu slots of p_sexual are parents, and the following
 * lambda slots are refilled with children every generation. After setParameters it can run as a
 * thread.
 */
public class EA extends Thread{
	private Individual[] p_sexual;

	/**
	 *For simple selection with ranks
	 */
	private int mu = 20;

	/**
	 *Global Random
	 */
	protected Random rand;
	
	protected long gencount;//count generations
	private volatile boolean stopCalculations;
	
	
	//Parameter
	private Individual theAncestor;
	private Individual[] startIndinvs;
	
	
	/**
	 * -1 minimize
	 * 1 maximize
	 */
	protected int max=1; 
	
	
	private long maxgenerations=500;
	private long convergenceGenerations=350;
	private int lambda=40;
	private double recomProbability=0.4;
	private double globalsigma=1;
	private boolean selfAdaption = false;
	private int selectionType=0; //0 = truncation, 1 = tournament with rank
	private int qEnemies=20;
	
	private LinkedList<EADoneListener> listeners = new LinkedList<EADoneListener>();
	
	public EA(){
		rand = new Random(System.currentTimeMillis());		
	}

	
	public EA(boolean minimize){
		rand = new Random(System.currentTimeMillis());
		max = minimize ? -1 : 1;
	}
	
	
	public EA(Individual theAncestor, Individual[] startIndinvs, boolean minimize, long maxgenerations, long convergenceGenerations, 
			  int mu, int lambda,double recomProbability,double globalsigma, boolean selfAdaption, int selectionType, int qEnemies){
		rand = new Random(System.currentTimeMillis());
		this.setParameters(theAncestor, startIndinvs, minimize, maxgenerations, 
				  convergenceGenerations, mu, lambda, recomProbability, globalsigma, selfAdaption, selectionType, qEnemies);
	}
	
	
	/**
	 * Index 0 holds the fittest individual once startEvolution has finished.
	 */
	public Individual getBestIndividual(){
		if(this.p_sexual==null) return null;
		return this.p_sexual[0];
	}
	
	/**
	 * Returns the live population array, not a copy.
	 */
	public Individual[] getAllIndividuals(){
		return this.p_sexual;
	}
	
	
	/**
	 * Set if the evolution should be finished before the termination criterion is reached
	 * @return returns true if the variable was set, false if not
	 */
	public boolean stopEvolution(){
		// Read once per generation and reset when startEvolution returns. A stop set before a run
		// starts makes that run skip every generation.
		this.stopCalculations = true;
		return true;
	}
	
	/**
	 * Set a Random Object for local use
	 */
	public void setRand(Random rand){
		this.rand = rand;
	}
	
	
	
	/**
     * left and right bound (the population dimensions) point inclusively to values in the population
     * @param mode mode = 0 values of the population partly are in incompletely order (at least all positive)
     * 			   mode = 1 values of the populations are greater than the population dimension partly have values between the lower levels
     * 					but the smallest of the second higher part of the population is greater than the biggest from the lower part of the population dimensions (left - population dimension)
	 */
	protected void orderPopulation(int populationdimension, int mode){
		// Mode 1 partitions by rank around random pivots until index mu is the boundary. Any other
		// mode sorts the whole array by fitness, best first.
		int l = 0;
		int r = this.p_sexual.length-1;
		
		int llow = l;
		int rlow = r;
		
		Individual swap;
		switch(mode){
			
			case 1: 
				
				int pivot = 0;
				// Each pass partitions the window llow..rlow and then narrows it to the side that
				// holds index mu.
				do {
					
					l=llow; r=rlow;
					pivot = rand.nextInt(r-l+1) + l; 
					while (l < r) {	
						while(l < pivot && this.p_sexual[l].getRank() <= this.p_sexual[pivot].getRank()) l++;
						while(pivot < r && this.p_sexual[r].getRank() >= this.p_sexual[pivot].getRank()) r--;

						// When the pivot element sits in one of the two slots about to be swapped,
						// pivot is moved so that it follows that element.
						if(l==pivot){
							if(r!=pivot) pivot=r;
						}
						else if(r==pivot){
							pivot=l;
						}
						
						
						Individual temp = this.p_sexual[l];
						this.p_sexual[l] = this.p_sexual[r];
						this.p_sexual[r] = temp;
						
					}					
					
					if(pivot < mu) llow = pivot + 1;	
					else if(pivot > mu)  rlow = pivot - 1;		
				}while (pivot != mu);
				
				
				if(pivot<mu){
					l=pivot+1;
					int s=l;
					for(r=l;r<=rlow;r++) 
						if(this.p_sexual[s].getRank()*max < this.p_sexual[r].getRank()*max) s=r;					
					swap = this.p_sexual[pivot+1];
					this.p_sexual[pivot+1]=this.p_sexual[s];
					this.p_sexual[s]=swap;		
				}
				else if(pivot>mu){
					l=pivot+1;
					int s=l;
					for(r=llow;r<pivot;r++) 
						if(this.p_sexual[s].getRank()*max > this.p_sexual[r].getRank()*max) s=r;					
					swap = this.p_sexual[pivot+1];
					this.p_sexual[pivot+1]=this.p_sexual[s];
					this.p_sexual[s]=swap;
				}
				
				break;
	
			default:
					// Passes min = true when minimising, so the best individual lands first in
					// both directions.
					Arrays.sort(p_sexual, new IndividualComparator(max<1));
					break;
		}
		
	}
	
	
	/**
	 * Perform selection with ranks
	 * @param selectionType
	 * @param qEnemies
	 */
	protected void selection(int selectionType, int qEnemies){
		int enemy=0;
		switch(selectionType){
			case 1: 
				// Index 0 is skipped and keeps its previous rank. Every other rank counts how many
				// of qEnemies random opponents have strictly better fitness.
				for(int p=1;p<this.p_sexual.length; p++){
					this.p_sexual[p].flushRank();
					for(int i=0;i<qEnemies;i++){
						// Ends because the population holds at least two individuals, since mu and
						// lambda are both positive.
						do{
							enemy = rand.nextInt(this.p_sexual.length);
						}while(enemy==p);
						
						// Multiplying by max makes larger mean better in both directions. With max
						// = -1, fitness 3 beats 5 because -3 > -5.
						if((this.p_sexual[enemy].getFitness()*max) > (this.p_sexual[p].getFitness()*max)) this.p_sexual[p].increaseRank();
					}
				}
				orderPopulation(mu, 1);
				break;
					
			// Truncation: the whole population is ordered by fitness, best first.
			default: orderPopulation(mu, 0); break;
		
		}		

	}
	

	/**
	 * Just set the parameters, so the beginning of the evolution is easy and doesnt need to contain every single parameter.
	 * You can set optional parameter values with the setXXX methods.
	 * @param theAncestor
	 * @param startIndinvs
	 */
	public void setParameters(Individual theAncestor, Individual[] startIndinvs){
		// Leaves all other settings unchanged. A null startIndinvs throws at .length, and a null
		// entry throws with its index.
		if(theAncestor==null)
			throw new NullPointerException("startEvolution: ancestor is null");
		this.theAncestor=theAncestor;	
		for(int i=0;i<startIndinvs.length;i++) if(startIndinvs[i]==null)
			throw new NullPointerException("startIndividual[" + i + "] was null");
		this.startIndinvs=startIndinvs;
	}
	
	/**
	 * set the parasmeters and check them if something is wrong
	 * @param theAncestor
	 * @param startIndinvs
	 * @param minimize
	 * @param generationen
	 * @param convergenceGenerations
	 * @param p_children
	 * @param p_parents
	 * @param recomProb
	 * @param sigma
	 * @param own_sigma
	 * @param selectionType
	 * @param qEnemies
	 */
	public void setParameters(Individual theAncestor, Individual[] startIndinvs, boolean minimize, long maxgenerations, 
			  long convergenceGenerations,int p_children, int p_parents, double recomProb, double sigma, 
			  boolean own_sigma, int selectionType, int qEnemies)
	{
		if(theAncestor==null)
			throw new NullPointerException("startEvolution: ancestor is null");
		if(maxgenerations<=0)
			throw new RuntimeException("invalid value for maxgeneration: "
				+maxgenerations);
		// Here p_children becomes mu and p_parents becomes lambda. convergenceGenerations,
		// selectionType and qEnemies are not range-checked.
		if(p_children<=0)
			throw new RuntimeException("invalid value for mu (Number of children): "
					+p_children);
		if(p_parents<=0)
			throw new RuntimeException("invalid value for lambda (Number of parents): "
					+p_parents);
		if(recomProb<0 || recomProb>1)
			throw new RuntimeException("invalid value for recomProb: "+recomProb);
		if(sigma<0)
			throw new RuntimeException("invalid value for sigma: "+sigma);

		this.theAncestor=theAncestor;
		this.startIndinvs=startIndinvs;		
		// -1 means minimise and 1 means maximise, so comparisons of fitness*max always prefer the
		// larger value.
		max = minimize ? -1 : 1;
		this.maxgenerations=maxgenerations;
		this.convergenceGenerations=convergenceGenerations;
		this.mu=p_children;
		this.lambda=p_parents;
		this.recomProbability=recomProb;
		this.globalsigma=sigma;
		this.selfAdaption=own_sigma;	
		this.selectionType = selectionType;
		this.qEnemies = qEnemies;
	}
	
	
	public void addListener(EADoneListener eaDoneListener){
		this.listeners.add(eaDoneListener);
	}
	
	
	
	/**
	 * Start evolution in thread mode
	 */
	public void run(){
		// max <= 0 is turned back into the minimise flag. Listeners are called on this thread
		// after evolution ends, including after stopEvolution.
		this.startEvolution(theAncestor, startIndinvs, max<=0, maxgenerations, 
				  convergenceGenerations, mu, lambda, recomProbability, globalsigma, selfAdaption, selectionType, qEnemies);
		
		for(EADoneListener list :listeners){
			list.reactToEA();
		}
		
		
	}
	
	/**
	 * Evolution: all distances must have values >0; zeros must be zeros
	 * You can use setParameters to set the parameters, so you can run the object in a thread
	 * @param theAncestor
	 * @param startIndinvs the start population; can be null, the initial population of mu and lambda are randomly like this, there are no repetitions
	 * @param minimize
	 * @param maxgenerations you must be greater than 0
	 * @param convergenceGenerations the number of generations that are made, even there is no progress
	 * @param p_children mu
	 * @param p_parents lambda
	 * @param recomProb the recombination probability
	 * @param sigma
	 * @param own_sigma true if you want to use self-adaptive sigma, false if not
	 */
		public void startEvolution(Individual theAncestor, Individual[] startIndinvs, boolean minimize, long maxgenerations, 
								   long convergenceGenerations,int p_children, int p_parents, double recomProb, double sigma, 
								   boolean own_sigma, int selectionType, int qEnemies)
		{
		if(theAncestor==null)
			throw new NullPointerException("startEvolution: ancestor is null");
		if(maxgenerations<=0)
			throw new RuntimeException("startEvolution: invalid value for maxgeneration: "
				+maxgenerations);
		if(p_children<=0)
			throw new RuntimeException("startEvolution: invalid value for mu (Number of children): "
					+p_children);
		if(p_parents<=0)
			throw new RuntimeException("startEvolution: invalid value for lambda (Number of parents): "
					+p_parents);
		if(recomProb<0 || recomProb>1)
			throw new RuntimeException("startEvolution: invalid value for recomProb: "+recomProb);
		if(sigma<0)
			throw new RuntimeException("startEvolution: invalid value for sigma: "+sigma);
	
		if(startIndinvs!=null){
			for(int i=0;i<startIndinvs.length;i++){
				if(startIndinvs[i]==null){
					throw new RuntimeException("");
				}
			}
		}
		
	
		// Holds mu parents followed by lambda children.
		this.p_sexual = new Individual[p_children + p_parents];
		this.mu = p_children;
		this.lambda = p_parents;
		gencount = 0;			
		this.max = minimize ? -1 : 1;
		int quit=0;
		int other=0;
		int r1=0,r2=0;
		long lastImprovement=0;

		// The ancestor gets the shared Random before it creates any individuals.
		theAncestor.setRandom(rand);
		Individual best, child;
		
		
		// Scratch individual that is reused as the recombination result on every draw.
		child = theAncestor.new_individual();
		if(startIndinvs==null){
			for(int i=0; i<this.p_sexual.length; i++){
				this.p_sexual[i] = theAncestor.new_individual();
				this.p_sexual[i].calcFitness();
			}
		}
		
		else{
		
			/**
			 * fill the array  with start individuals
			 * if the array is too small fill the rest of this array randomly
			 * if the array is too big, delete the rest seeds
			 */
			for(int i=0; i<this.p_sexual.length; i++){
				// Seeds are reused cyclically: with 3 seeds and 5 slots, slots 3 and 4 copy seeds
				// 0 and 1. Seeds beyond the population size are ignored.
				this.p_sexual[i] = startIndinvs[i%startIndinvs.length].copy_me();
				this.p_sexual[i].setRandom(rand);
				this.p_sexual[i].calcFitness();
			}
			
			for(int i=startIndinvs.length;i<this.p_sexual.length;i++){
				// The parent is drawn from the slots that hold direct seed copies.
				r1 = rand.nextInt(startIndinvs.length);
				this.p_sexual[i].mutate_me(this.p_sexual[r1], sigma, own_sigma);
				this.p_sexual[i].calcFitness();
			}
		}
			
		selection(selectionType, qEnemies);
		best = this.p_sexual[0];
		for(int i=1; i<this.mu; i++){
			if(this.p_sexual[i].getFitness()*max > best.getFitness()*max) best=this.p_sexual[i]; 			
		}
		
	
		

		
		/**
		 * Evolution
		 */
		while(gencount < maxgenerations && quit==0 && !stopCalculations)
		{
			/**
			 * perform recombination and mutation
			 */
			for(int p=mu; p<this.mu+lambda; p++){
				
				// Parents come only from the first mu slots, which selection has sorted best
				// first.
				r1 = rand.nextInt(mu);
				// With a single parent there is no distinct second one, so it is only mutated.
				if(mu > 1 && rand.nextDouble() < recomProb){
					do{
						r2 = rand.nextInt(mu);
					}while(r1==r2);
					child.recombinate(this.p_sexual[r1], this.p_sexual[r2]);
					this.p_sexual[p].mutate_me(child, sigma, own_sigma);
				}
				else{
					this.p_sexual[p].mutate_me(this.p_sexual[r1], sigma, own_sigma);
				}
				
				this.p_sexual[p].calcFitness();
				if(this.p_sexual[p].getFitness()*max > best.getFitness()*max){
					best=this.p_sexual[p];
					// Marks the generation of the latest improvement for the convergence test.
					lastImprovement=gencount;			
				}	
			}
			
			/**
			 * Selection
			 */
			selection(selectionType, qEnemies);

			
			for(int i=lambda; i<this.mu+lambda; i++){
				if(this.p_sexual[i].getFitness()*max > best.getFitness()*max){
					System.out.println("Oh SCHEISSE");
				}
			}

			StringBuilder builder = new StringBuilder();
	        builder.append(gencount);
	        builder.append(" ");
	        builder.append(best.toString());
	        builder.append(System.getProperty("line.separator"));

			// With convergenceGenerations 350 and the last improvement in generation 100, the loop
			// stops after generation 451.
			if((gencount-lastImprovement)>convergenceGenerations) quit = 1;
			gencount++;
		}		


		
		//Search best (1. element gets bset)
		other=0;
		// Moves the fittest individual to index 0 for getBestIndividual.
		for(int i=1; i<this.p_sexual.length; i++){
			if(this.p_sexual[i].getFitness()*max > this.p_sexual[other].getFitness()*max) other=i;
		}
		child = this.p_sexual[0];
		this.p_sexual[0] = this.p_sexual[other];
		this.p_sexual[other] = child;

	
		// Cleared so that the next run is not stopped at once.
		this.stopCalculations = false;
		
	return;
	}


	
}
