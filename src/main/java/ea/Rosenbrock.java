/*
 * Represents one candidate point for the Rosenbrock function in the search that main starts
 * through EA. Fresh points are drawn uniformly inside [-2.048, 2.048] for each coordinate.
 * Offspring are made either by blending two partners or by Gaussian perturbation of a parent,
 * which is clamped back into that box. calcFitness stores the function value that getFitness later
 * returns. Instances from new_individual and copy_me share one Random, so setRandom must be called
 * on the first instance before any sampling method runs.
 */
package ea;

import java.util.Random;

public class Rosenbrock implements Individual {
    private double[] koordpart;
    private Random rand;
    private double own_sigma;
    private double fitness;
    private int rank;
    
    public Rosenbrock(int n){
        koordpart=new double[n];
    }
    
    @Override
    public Individual new_individual() {
        Rosenbrock offspring=new Rosenbrock(koordpart.length);
        for(int i=0;i<koordpart.length;++i)
        {
            offspring.koordpart[i]=rand.nextDouble();
            // Maps nextDouble's [0,1) onto [-2.048, 2.048); for example 0.25 gives
            // 4.096*0.25-2.048 = -1.024.
            offspring.koordpart[i]=4.096*offspring.koordpart[i]-2.048;
        }
        // The offspring shares this Random, step size and rank, but its fitness stays 0 until
        // calcFitness runs.
        offspring.rand=this.rand;
        offspring.own_sigma=this.own_sigma;
        offspring.rank=this.rank;
        return offspring;
    }

    @Override
    public Individual copy_me() {
        // Deep-copies the coordinates so that later mutation of the copy leaves this instance
        // untouched; rank is not carried over and starts at 0.
        Rosenbrock offspring=new Rosenbrock(koordpart.length);
        for(int i=0;i<koordpart.length;++i)
        {
            offspring.koordpart[i]=this.koordpart[i];
        }
        offspring.rand=this.rand;
        offspring.own_sigma=this.own_sigma;
        offspring.fitness=this.fitness;
        return offspring;
    }

    @Override
    public void recombinate(Individual partner1, Individual partner2) {
        Rosenbrock R1=(Rosenbrock)partner1;
        Rosenbrock R2=(Rosenbrock)partner2;
        for(int i=0;i<koordpart.length;++i)
        {
            // A fresh weight for each coordinate puts every child coordinate between the partners'
            // values, e.g. t=0.25 with 1 and 2 gives 1.75; the casts throw ClassCastException for
            // partners of another type.
            double t=rand.nextDouble();
            koordpart[i]=t*R1.koordpart[i]+(1-t)*R2.koordpart[i];
        }
    }

    @Override
    public void calcFitness() {
        fitness=0;
        // Sums (1-x_i)^2 + 100(x_{i+1}-x_i^2)^2 over adjacent pairs, so a single coordinate gives
        // 0; the point (0,0) gives 1, and all ones give the minimum 0.
        for(int i=0;i<koordpart.length-1;++i)
        {
            fitness+=(1.0-koordpart[i])*(1.0-koordpart[i]);
            fitness+=(100.0)*((koordpart[i+1]-koordpart[i]*koordpart[i])*(koordpart[i+1]-koordpart[i]*koordpart[i]));
        }
    }

    @Override
    public void mutate_me(Individual parent, double sigma, boolean is_noisy) {
        Rosenbrock R=(Rosenbrock)parent;
        if(is_noisy) {
            // Self-adaptive step: own_sigma is scaled by 1+N(0,1), e.g. 0.4 with draw -0.5 becomes
            // 0.2; a negative result is clamped to 0, after which the step stays 0.
            own_sigma+=(rand.nextGaussian())*own_sigma;
            own_sigma=Math.max(own_sigma,0.0);
        } else {
            own_sigma=sigma;
        }
        for(int i=0;i<koordpart.length;++i)
        {
            // Starts from the parent's coordinate each time, so this instance's previous position
            // is discarded.
            koordpart[i]=R.koordpart[i];
            koordpart[i]+=rand.nextGaussian()*own_sigma;
            // keep the coordinate inside the search domain
            koordpart[i]=Math.max(koordpart[i],-2.048);
            koordpart[i]=Math.min(koordpart[i],2.048);
        }
    }

    @Override
    public double getFitness() {
        return fitness;
    }

    @Override
    public String toString() {
        // Coordinates are labelled from x0.
        final StringBuilder sb=new StringBuilder(5*koordpart.length+3);
        int idx=0;
        for (double z : koordpart) {
            sb.append("x");
            sb.append(idx++);
            sb.append(": ");
            sb.append(z);
            sb.append(", ");
        }
        sb.append(" f(x)= ");
        sb.append(fitness);
        return sb.toString();
    }

    public static void main(String[] args) {
        int dimension=5;
        new Rosenbrock(dimension);
        EA ea=new EA();
        ea.startEvolution(new Rosenbrock(dimension), null,true,1000,900,10,15,0.3,0.4,false,0,50);
        System.out.println(ea.getBestIndividual());
    }
    @Override
    public void setRandom(Random rand) {
        this.rand=rand;
    }

    /**
     * Rank is only stored here; nothing in this class reads it apart from getRank.
     */
    @Override
    public void setRank(int r) {
        rank=r;
    }

    @Override
    public void increaseRank() {
        ++rank;
    }

    @Override
    public void flushRank() {
        rank=0;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public int[] generatePermutation(int length) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getSimpsonRand(double a, double b, double c) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
