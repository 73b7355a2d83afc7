package tornedex.pg529;

/**
 * Told by the strategy core when it has put new advice in the caller's queue.
 */
public interface StrategyCoreQuestioner {

	public void newAdvicesGiven();
}
