/*
 * EA.run calls reactToEA on each registered listener once evolution returns.
 */
package ea;

public interface EADoneListener {
	
	public void reactToEA();

}
