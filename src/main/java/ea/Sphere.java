/*
 * Represents a candidate point for minimizing the sum of squares over a box of [-5.12, 5.12] per
 * coordinate. The coordinate count and the two step-size constants are static, so every instance
 * shares them. The most recent Sphere(int) call sets the length used by new_individual, copy_me,
 * mutate_me and calcFitness, and the no-argument constructor leaves that count unchanged. Sampling
 * methods use the Random passed to setRandom, which new_individual and copy_me hand on to their
 * results.
 */
package ea;

import java.util.Random;

public class Sphere implements Individual{
    private double[] koordpart;
    private static int dimensions;
    private double fitness;
    private double own_sigma;
    private Random rand;
    private int rank;
    /**
     * tau holds 1/sqrt(2*sqrt(2)), about 0.5946, and tau_ is the factor in the exponent of the
     * log-normal step update; every constructor recomputes both.
     */
    private static double tau;
    private static double tau_;
    

    public Sphere() {
        tau=Math.sqrt(2*Math.sqrt(2));
        tau=1.0/tau;
        
        tau_=0.5;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(5*dimensions+2);
        // Coordinates are labelled from x1, unlike the zero-based array.
        int idx=1;
        for(Double z:koordpart)
        {
            sb.append("x");
            sb.append(idx++);
            sb.append(": ");
            sb.append(z);
            sb.append(", ");
        }
        sb.append("f(x) = ");
        sb.append(fitness);
        return sb.toString();
    }
    
    public Sphere(int dim)
    {
        // Writes the static count, so it changes the length seen by every existing and future
        // instance.
        this.dimensions = dim;
        
        koordpart=new double[dimensions];
        
        for(int i=0;i<this.dimensions;i++)
        {
            koordpart[i]=0;
        }
        
        tau=Math.sqrt(2*Math.sqrt(2));
        tau=1.0/tau;
        
        tau_=0.5;
    }

    @Override
    public Individual new_individual() {
        // The template need not have coordinates, because only the static count and this Random
        // are used; the result's own_sigma and fitness keep their defaults of 0.
        Sphere S=new Sphere();
        S.koordpart=new double[dimensions];
        for(int i=0;i<dimensions;++i)
        {
            // Uniform in [-5.12, 5.12); a draw of 0.75 gives 2.56.
            double t=10.24*rand.nextDouble()-5.12;
            S.koordpart[i]=t;
        }
        S.rand=this.rand;
        return S;
    }

    @Override
    public Individual copy_me() {
        Sphere S= new Sphere();
        S.koordpart=new double[dimensions];
        for(int i=0;i<dimensions;++i)
        {
            S.koordpart[i]=this.koordpart[i];
        }
        S.rand=this.rand;
        S.own_sigma=this.own_sigma;
        S.fitness=this.fitness;
        return S;
    }

    @Override
    public void recombinate(Individual partner1, Individual partner2) {
        Sphere S1=(Sphere)partner1;
        Sphere S2=(Sphere)partner2;
        double t;
        for(int i=0;i<koordpart.length;++i)
        {
            t=rand.nextDouble();
            koordpart[i]=t*S1.koordpart[i]+(1-t)*S2.koordpart[i];
        }
    }

    @Override
    public void mutate_me(Individual parent, double sigma, boolean is_noisy) {
        double effective_sigma;
        if(is_noisy) {
            // Log-normal update of this instance's own step, not the parent's: own_sigma 1 with
            // draw 1 gives exp(0.5), about 1.649.
            effective_sigma=own_sigma*Math.exp(tau_*rand.nextGaussian());
        } else {
            effective_sigma=sigma;
        }
        
        Sphere S=(Sphere)parent;
        for(int i=0;i<dimensions;++i)
        {
            koordpart[i]=(S.koordpart[i]);
            koordpart[i]+=rand.nextGaussian()*effective_sigma;
            // keep the coordinate inside the search domain
            koordpart[i]=Math.max(koordpart[i], -5.12);
            koordpart[i]=Math.min(koordpart[i], 5.12);
        }
        // Stored after the loop so the next noisy mutation of this instance starts from the step
        // just used.
        own_sigma=effective_sigma;
    } 

    @Override
    public double getFitness() {
        return fitness;
    }

    @Override
    public void calcFitness() {
        // Sum of squares, e.g. (3,4) gives 25; the minimum 0 is at the origin.
        fitness=0;
        for(int i=0;i<dimensions;++i)
        {
            fitness+=koordpart[i]*koordpart[i];
        }
    }
    
    public static void main(String[] args) {
        // sets the shared dimension count
        Sphere pl= new Sphere(50);
        Sphere base=null;
        EA ea=new EA();
        ea.startEvolution(new Sphere(), null,true,100,1005,100,700,0.3,0.02,false,0,50);
        System.out.println(ea.getBestIndividual());
        
        
    }
    @Override
    public void setRandom(Random rand) {
        this.rand=rand;
    }

    /**
     * setRank and increaseRank store a rank, but getRank and flushRank throw, so callers cannot
     * read or reset it here.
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
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getRank() {
        throw new UnsupportedOperationException("Not supported yet.");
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
