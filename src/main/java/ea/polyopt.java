/*
 * Represents a single real x searched against the oscillating function 10 sin(0.3x) sin(1.3x^2) +
 * 0.00001x^4 + 0.2x + 80. Starting points are drawn from [-50, 50). Offspring are blends of two
 * partners or Gaussian perturbations of a parent, with no clamping. All copies share one Random
 * set through setRandom.
 */
package ea;

import java.util.Random;

public class polyopt implements Individual{
    private  double x;
    private double fitness;
    private double own_sigma;
    private Random rand;
    private int rank;
    
    /**
     * Ignores its argument; rand stays null until setRandom is called.
     */
    public polyopt(Random rand)
    {
    }
    
    public polyopt()
    {
        x=0;
    }
    
    @Override
    public void recombinate(Individual partner1, Individual partner2) {
        polyopt P1=(polyopt)partner1;
        polyopt P2=(polyopt)partner2;
        // One weight for the single coordinate puts x between the partners, e.g. t=0.5 with 2 and
        // 6 gives 4.
        double t=rand.nextDouble();
        this.x=t*P1.x+(1-t)*P2.x;
    }

    @Override
    public void mutate_me(Individual parent, double sigma, boolean is_noisy) {
        polyopt p=(polyopt)parent;
        this.x=p.x;
        if(is_noisy) {
            // Scales sigma by exp of a uniform [0,1) draw, a factor between 1 and e, e.g. sigma
            // 0.1 with draw 0.5 gives about 0.165.
            own_sigma=sigma * Math.exp(rand.nextDouble());
        } else {
            own_sigma=sigma;
        }
        x+=rand.nextGaussian()*own_sigma;
    }

    @Override
    public Individual new_individual() {
        polyopt p=new polyopt();
        p.x=rand.nextDouble()*100.0-50.0;
        p.setRandom(rand);
        return p;
    }

    @Override
    public Individual copy_me() {
        // Copies every field, including rank and the shared Random.
        Individual I=new polyopt();
        ((polyopt)I).x=x;
        ((polyopt)I).own_sigma=own_sigma;
        ((polyopt)I).setRandom(rand);
        ((polyopt)I).fitness=fitness;
        ((polyopt)I).rank=rank;
        return I;
    }

    @Override
    public void calcFitness() {
        // At x=0 the sine term vanishes and the value is 80.
        fitness=10.0*Math.sin(0.3*x)*Math.sin(1.30*x*x)+0.00001*
                (x*x*x*x)+0.2*x+80.0;
    }

    @Override
    public double getFitness() {
        return fitness;
    }

    @Override
    public String toString() 
    {
        StringBuilder sb=new StringBuilder();
        sb.append("x= ");
        sb.append(x);
        sb.append(" , f(x)= ");
        sb.append(fitness);
        return sb.toString();
    }
    
    public static void main(String[] args)
    {
        EA ea=new EA();
        ea.startEvolution(new polyopt(), null,true,350,10,10,3,0.1,1.2,true,0,0);
        System.out.println(((polyopt)ea.getBestIndividual()));
        
    }
    @Override
    public void setRandom(Random rand) {
        this.rand=rand;
    }

    @Override
    public void setRank(int rank) {
        this.rank=rank;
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
    public double getSimpsonRand(double a, double b, double c) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int[] generatePermutation(int length) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
