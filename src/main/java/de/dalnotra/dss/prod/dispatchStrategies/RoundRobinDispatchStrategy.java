package de.dalnotra.dss.prod.dispatchStrategies;

import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.ISREService;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;
import de.dalnotra.dss.prod.utils.Pool;
import de.dalnotra.dss.prod.utils.PooledConnection;

/**
 * Implementation of the round robin dispatch strategy.
 * Returns a connection from the next pool in the list each time
 * a connection is requested.
 */
public class RoundRobinDispatchStrategy extends DispatchStrategyStub implements DispatchStrategy
{

    // The variable that stores the currently requested pool. With the synchronized accessors
    // only one thread at once can change or read the value
    int current;


    /**
     * Constructor
     * @param pool All pools managed by this strategy instance
     * @param log The logger instance we use
     */
    public RoundRobinDispatchStrategy(Pool[] pool, Logger log)
    {
        super(pool, log);
        // initialize our variable
        current = 0;
    }

    /**
     * Returns the next connection from a pool
     * @param blockTimeout The timeout which shall be used to get a new connection.
     * @return The connection to be used next.
     */
    protected PooledConnection getNextConnection(long blockTimeout)
    {
        long currentBlockMode = ISREService.BLOCK_NEVER;
        // this loop doesn't end if no connection could be acquired and
        // the blockTimeout is set to block forever
        PooledConnection pc = null;
        // asked counts the pools this call has taken in turn; each getPoolsAmount() of them
        // make one full cycle, whatever other threads do with the shared position.
        int asked = 0;
        while (pc == null)
        {
            int oldpos = increaseCurrent();
            asked++;
            if (!isBroken(oldpos))
            {
                // The first cycle uses mode 0, so no pool is waited on until every pool has been
                // asked once.
                pc = getConnectionFromPool(oldpos, currentBlockMode);
                //  if we blocked once and we didn't get anything back, we have to exit this method now
                // additionally we don't want to generate a log event
                if ((currentBlockMode != ISREService.BLOCK_NEVER) && (blockTimeout != ISREService.BLOCK_FOREVER) && (pc == null))
                {
                    return null;
                }
            }
            // we went through all pools once without getting a connection
            if ((asked % getPoolsAmount() == 0) && (pc == null))
            {
                if (!isOneWorking())
                {
                    // tell the caller that all of the DSS Servers are broken
                    getLogger().log(Messages.ALL_DSS_BROKEN, ISRELogger.LOGLEVEL_ERROR);
                    return null;
                }
                if (blockTimeout == ISREService.BLOCK_NEVER)
                {
                    // we must not block
                    return null;
                }
                // For example, with 3 pools and the position at 1, pools 1, 2 and 0 are asked
                // without waiting. If all are busy, the next attempt waits on pool 1 with the
                // caller's timeout.
                currentBlockMode = blockTimeout;
                // Write to the caller that all servers are busy
                String currentAction;
                if (blockTimeout == ISREService.BLOCK_FOREVER)
                    currentAction = "Blocking: BLOCK_FOREVER.";
                else if (blockTimeout == ISREService.BLOCK_NEVER)
                    currentAction = "Blocking: BLOCK_NEVER.";
                else
                    currentAction = "Blocking for max " + blockTimeout + " ms.";
                String reasonMessage = Messages.NO_MORE_CONNECTIONS_AT_ALL_INFO + " " + currentAction;
                // With blockTimeout -1, this busy message is logged again after each cycle that
                // yields nothing.
                getLogger().log(reasonMessage, ISRELogger.LOGLEVEL_WARN);
            }
        }
        return pc;
    }

    /**
     * Lets you get the value of the next pool with a thread safe access.
     * @return The value of the next pool
     */
    private synchronized int getCurrent()
    {
        return this.current;
    }

    /**
     * Lets you increase the value of the next pool with a thread safe access.
     * @return The value of the next pool before the increase
     */
    private synchronized int increaseCurrent()
    {
        int old = this.current;
        // Wraps at the pool count: with 3 pools, position 2 is followed by 0.
        this.current++;
        if (this.current >= getPoolsAmount())
            this.current = 0;
        return old;
    }
}
