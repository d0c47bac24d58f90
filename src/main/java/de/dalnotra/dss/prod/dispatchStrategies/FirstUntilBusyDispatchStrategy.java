package de.dalnotra.dss.prod.dispatchStrategies;

import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.ISREService;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;
import de.dalnotra.dss.prod.utils.Pool;
import de.dalnotra.dss.prod.utils.PooledConnection;

/**
 * Implementation of the first until busy dispatch strategy. If the first service
 * is over the limit, the next in the list is asked.
 */
public class FirstUntilBusyDispatchStrategy extends DispatchStrategyStub implements DispatchStrategy
{

    /**
     * Constructor
     *
     * @param pool All pools managed by this strategy instance
     * @param log  The logger instance we use
     */
    public FirstUntilBusyDispatchStrategy(Pool[] pool, Logger log)
    {
        super(pool, log);
    }

    /**
     * Returns the next connection from a pool
     *
     * @param blockTimeout The timeout which shall be used to get a new connection.
     * @return The connection to be used next.
     */
    protected PooledConnection getNextConnection(long blockTimeout)
    {
        PooledConnection result = null;
        // The first pass asks every pool without waiting (mode 0). ms holds the caller's timeout,
        // where -1 means block forever and 0 means never block.
        long currentBlockMode = ISREService.BLOCK_NEVER, ms = blockTimeout;
        // this loop doesn't end if no connection could be acquired and
        // the blockTimeout is set to block forever
        while (true)
        {
            boolean oneWorking = false;
            // iterate through each pool and get a connection from it
            for (int i = 0; i < getPoolsAmount(); i++)
            {
                if (!isBroken(i))
                {
                    oneWorking = true;
                    // try to get a connection
                    result = getConnectionFromPool(i, currentBlockMode);
                    // if we blocked once (and not forever), the remaining pools
                    // are only asked without blocking
                    if ((currentBlockMode != ISREService.BLOCK_NEVER) && (ms != ISREService.BLOCK_FOREVER))
                    {
                        currentBlockMode = ISREService.BLOCK_NEVER;
                        ms = ISREService.BLOCK_NEVER;
                    }
                }
                if (result != null)
                {
                    // we have found a valid dss instance
                    return result;
                }
            }
            // oneWorking is reset on each pass, so a pool marked broken since the last pass is
            // noticed.
            if (!oneWorking)
            {
                // tell the caller that all of the DSS Servers are broken
                getLogger().log(Messages.ALL_DSS_BROKEN, ISRELogger.LOGLEVEL_ERROR);
                return null;
            }
            // The outer loop makes at most two passes: one without waiting, then one with the
            // caller's timeout. With ms = 0 it returns after the first pass. With ms = -1 the mode
            // stays -1 and the second pass also ends here.
            if ((currentBlockMode != ISREService.BLOCK_NEVER) || (ms == ISREService.BLOCK_NEVER))
            {
                // we already blocked once without success or
                // we must not block at all
                return null;
            }
            // From here on, pools are asked with the caller's timeout.
            currentBlockMode = ms;
            // Write to the caller that all servers are busy
            String currentAction;
            if (ms == ISREService.BLOCK_FOREVER)
                currentAction = "Blocking: BLOCK_FOREVER.";
            else if (ms == ISREService.BLOCK_NEVER)
                currentAction = "Blocking: BLOCK_NEVER.";
            else
                currentAction = "Blocking for max " + ms + " ms.";
            String reasonMessage = Messages.NO_MORE_CONNECTIONS_AT_ALL_INFO + " " + currentAction;
            getLogger().log(reasonMessage, ISRELogger.LOGLEVEL_WARN);
        }
    }
}
