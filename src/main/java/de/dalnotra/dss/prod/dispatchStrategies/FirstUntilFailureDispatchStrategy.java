package de.dalnotra.dss.prod.dispatchStrategies;

import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.ISREService;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;
import de.dalnotra.dss.prod.utils.Pool;
import de.dalnotra.dss.prod.utils.PooledConnection;

/**
 * Implementation of the first until failure dispatch strategy. If the first service
 * is broken the next in the list is asked.
 */
public class FirstUntilFailureDispatchStrategy extends DispatchStrategyStub implements DispatchStrategy
{

    /**
     * Constructor
     * @param pool All pools managed by this strategy instance
     * @param log The logger instance we use
     */
    public FirstUntilFailureDispatchStrategy(Pool[] pool, Logger log)
    {
        super(pool, log);
    }

    /**
     * Returns the next connection from a pool
     * @param blockTimeout The timeout which shall be used to get a new connection.
     * @return The connection to be used next.
     */
    protected PooledConnection getNextConnection(long blockTimeout)
    {
        PooledConnection result = null;
        boolean oneWorking = false;
        for (int i = 0; i < getPoolsAmount(); i++)
        {
            if (!isBroken(i))
            {
                oneWorking = true;
                // just try to get a connection. If that doesn't work, and the
                // blocking time is NOT 0, then try it again with this time
                if (blockTimeout != ISREService.BLOCK_NEVER)
                    result = getConnectionFromPool(i, ISREService.BLOCK_NEVER);
                if (result == null)
                    result = getConnectionFromPool(i, blockTimeout);
                // Only a pool that broke during the attempt moves the search on, and later pools
                // are then asked without waiting unless blocking forever. A busy pool that is
                // still healthy ends the search, even with a null result.
                if (isBroken(i))
                {
                    if (blockTimeout != ISREService.BLOCK_FOREVER)
                        blockTimeout = ISREService.BLOCK_NEVER;
                } else {
                    // everything seems to work. return this one and use this connection.
                    return result;
                }
            }
            if (result != null)
            {
                // we have found a valid dss instance
                return result;
            }
        }
        if (!oneWorking)
        {
            // tell the caller that all of the DSS Servers are broken
            getLogger().log(Messages.ALL_DSS_BROKEN, ISRELogger.LOGLEVEL_ERROR);
        }
        // Null here means every pool was broken, or every pool that was tried broke while being
        // asked.
        return null;
    }
}
