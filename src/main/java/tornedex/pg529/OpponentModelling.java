/*
 * Answers opponent-model queries by delegating to the EnemyFriend singleton, looking values up by
 * power name. It also records, through a flag guarded by a read/write lock, whether the strategy
 * core has announced new advice. newAdvicesGiven sets the flag from the StrategyCoreQuestioner
 * side, and the private getter and setter read and reset it under the same lock.
 */
package tornedex.pg529;

import java.io.Serializable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OpponentModelling implements StrategyCoreQuestioner, Serializable {

    //attributes
    private double[] friendFoeMatrix;
    private int[] intelligence;

    /**
     * The read lock lets several threads read newAdvices at once, while a holder of the write lock
     * gets exclusive access.
     */
    private final ReadWriteLock lockNewAdvices = new ReentrantReadWriteLock();
    private final Lock readLockNewAdvices = lockNewAdvices.readLock();
    private final Lock writeLockNewAdvices = lockNewAdvices.writeLock();

    private final PriorityBlockingQueue<String> advicesFromStrategyCore;
    private boolean newAdvices;

    //cons
    public OpponentModelling() {
        advicesFromStrategyCore = new PriorityBlockingQueue<>();
        newAdvices = false;
    }

    @Override
    public void newAdvicesGiven() {
        writeLockNewAdvices.lock(); try {
            newAdvices = true;
        } finally {writeLockNewAdvices.unlock();}
    }

    private boolean getNewAdvices() {
        boolean result = false;
        readLockNewAdvices.lock(); try {
            result = newAdvices;
        } finally {readLockNewAdvices.unlock();}
        return result;
    }

    private void setNewAdvices(boolean b) {
        writeLockNewAdvices.lock(); try {
            newAdvices = b;
        } finally {writeLockNewAdvices.unlock();}
    }

    public double getFriendFoeValue(Power myPower, Power otherPower) {
        // The value depends only on the two names, with myPower's name passed first as A and
        // otherPower's second as B.
        return EnemyFriend.getInstance().powerALovesBLike(myPower.getName(), otherPower.getName());
    }

    public void playersMoved(MovePackage move) {
        //mock
    }

    public void calculationsComplete() {
        //mock
    }

    public double getIntelligence(Power power) {
        // These asserts run only when assertions are enabled; otherwise a null power fails at
        // getName.
        assert(power != null);
        assert(EnemyFriend.getInstance() != null);
        return EnemyFriend.getInstance().getIntelligence(power.getName());
    }

}
