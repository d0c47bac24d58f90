package de.dalnotra.dss.prod.dispatchStrategies;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ConnectionStatus;
import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;
import de.dalnotra.dss.prod.utils.Pool;
import de.dalnotra.dss.prod.utils.PooledConnection;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An abstract dispatch strategy implementation providing the functionality
 * shared by the concrete strategies. Subclasses implement which pool the next
 * connection is taken from.
 */
public abstract class DispatchStrategyStub implements DispatchStrategy
{
    /**
     * All pools managed by this strategy, one per DSS Instance
     */
    private Pool[] pools;

    /**
     * Holds the reference to the logging instance
     */
    private Logger logger;

    /**
     * The milliseconds a pool stays marked as broken before it is checked again
     */
    private long autoCheckTime = 0;

    /**
     * If true, a connection is closed after its reply has been read
     */
    private boolean closeAfterTransmission = false;

    /**
     * The async task checking all connections, null while none runs
     */
    private Timer autoCheckTimer = null;

    /**
     * Constructor
     * @param pool All pools managed by this strategy instance
     * @param log  The logger instance we use
     */
    public DispatchStrategyStub(Pool[] pool, Logger log)
    {
        this.pools = pool;
        this.logger = log;
    }

    /**
     * Returns the next connection from a pool
     * @param blockTimeout The timeout which shall be used to get a new connection.
     * @return The connection to be used next, or null if there is none.
     */
    protected abstract PooledConnection getNextConnection(long blockTimeout);

    /**
     * @return The amount of pools managed by this strategy
     */
    protected int getPoolsAmount()
    {
        return this.pools.length;
    }

    /**
     * @return The current logger
     */
    protected Logger getLogger()
    {
        return this.logger;
    }

    /**
     * @return true if at least one pool is not marked as broken
     */
    public boolean isOneWorking()
    {
        for (int i = 0; i < this.pools.length; i++)
        {
            if (this.pools[i].getBrokenUntil() == 0)
                return true;
        }
        return false;
    }

    /**
     * Tells if a pool is broken. A broken pool is reconnected once its time is up.
     * @param position The position of the pool
     * @return true if the pool is broken
     */
    protected boolean isBroken(int position)
    {
        return this.pools[position].isBroken(this.autoCheckTime, false);
    }

    /**
     * Gets a connection from a pool and initializes it if it is not.
     * @param position     The position of the pool
     * @param blockTimeout The timeout which shall be used to get a new connection
     * @return The connection, or null if the pool has none or broke during the attempt
     */
    protected PooledConnection getConnectionFromPool(int position, long blockTimeout)
    {
        PooledConnection pc = this.pools[position].getConnection(blockTimeout);
        if (pc == null)
            return null;
        pc.setPoolID(position);
        if (!pc.getConnection().isInitialized())
        {
            try
            {
                pc.getConnection().init();
            }
            catch (IOException ex)
            {
                this.logger.log(Messages.ERROR_INIT_COMMUNICATION, ex, ISRELogger.LOGLEVEL_WARN, pc.getConnection().getUniqueName(), position);
                this.pools[position].releaseConnection(pc);
                markAsBroken(position);
                return null;
            }
        }
        return pc;
    }

    /**
     * Executes a request on the connection the strategy gives. If the DSS seems to be
     * broken, its pool is excluded; if the protocol allows it, the request is sent
     * again on the next connection, to each pool at most once.
     */
    public DSSReply executeRequest(String concentrator, String extractor, String jobID, String request, long block, boolean statusFirst, boolean closeAfterTransmit) throws IOException
    {
        boolean[] tried = new boolean[this.pools.length];
        while (true)
        {
            PooledConnection pc = getNextConnection(block);
            if (pc == null)
                throw new IOException(isOneWorking() ? Messages.ERROR_NO_MORE_CONNECTIONS : Messages.ALL_DSS_BROKEN);
            int position = pc.getPoolID();
            ServiceProtocol con = pc.getConnection();
            try
            {
                if (tried[position])
                    throw new IOException(Messages.DSS_MARKED_BROKEN);
                tried[position] = true;
                this.logger.log(Messages.EXECUTING_REQUEST, ISRELogger.LOGLEVEL_DEBUG, con.getUniqueName(), position);
                DSSReply reply = con.executeRequest(concentrator, extractor, jobID, request, statusFirst);
                if (closeAfterTransmit && isCloseAfterTransmission())
                    close(pc, true);
                return reply;
            }
            catch (InvalidDSSException ex)
            {
                // after a timeout the reply may still arrive; so that it cannot answer the
                // next request, the connection is opened again on its next use
                if (ex.isDssSeemsToBeBroken())
                    markAsBroken(position);
                else
                    close(pc, false);
                if (!ex.isDssSeemsToBeBroken() || !con.isMultipleExecutionAllowed())
                {
                    Throwable cause = ex.getCause();
                    throw new IOException(cause == null ? Messages.DSS_MARKED_BROKEN : cause.getMessage(), cause);
                }
            }
            finally
            {
                this.pools[position].releaseConnection(pc);
            }
        }
    }

    /**
     * Closes a connection; it is initialized again when it is next handed out.
     * @param pc       The connection
     * @param graceful If true, the longer timeout is used for the bye
     */
    private void close(PooledConnection pc, boolean graceful)
    {
        try
        {
            pc.getConnection().exit(graceful);
        }
        catch (IOException ex)
        {
            this.logger.log(Messages.ERROR_EXIT_COMMUNICATION, ex, ISRELogger.LOGLEVEL_WARN, pc.getConnection().getUniqueName(), pc.getPoolID());
        }
    }

    /**
     * Executes a status command on the connection the strategy gives.
     * @return The status codes sent by the DSS Instance, or null if none could be asked
     */
    public int[] status(int firstValue, int secondValue, long block) throws IOException
    {
        PooledConnection pc = getNextConnection(block);
        if (pc == null)
            return null;
        int position = pc.getPoolID();
        try
        {
            return pc.getConnection().status(firstValue, secondValue);
        }
        catch (IOException ex)
        {
            this.logger.log(ex, ISRELogger.LOGLEVEL_WARN, pc.getConnection().getUniqueName(), position);
            markAsBroken(position);
            return null;
        }
        finally
        {
            this.pools[position].releaseConnection(pc);
        }
    }

    /**
     * Checks every pool: a broken one is reconnected at once, a working one
     * sends a status on each free connection.
     */
    public ConnectionStatus[] checkAllConnections()
    {
        ConnectionStatus[] result = new ConnectionStatus[this.pools.length];
        for (int i = 0; i < this.pools.length; i++)
        {
            boolean statusOk;
            if (this.pools[i].getBrokenUntil() != 0)
            {
                statusOk = !this.pools[i].isBroken(this.autoCheckTime, true);
            }
            else
            {
                try
                {
                    this.pools[i].checkAllConnections();
                    statusOk = true;
                }
                catch (IOException ex)
                {
                    this.logger.log(ex, ISRELogger.LOGLEVEL_WARN, this.pools[i].getUniqueName(), i);
                    markAsBroken(i);
                    statusOk = false;
                }
            }
            result[i] = new ConnectionStatus(this.pools[i].getHost(), this.pools[i].getPort(), this.pools[i].getConnectionAmount(), statusOk, null);
        }
        return result;
    }

    /**
     * Stores the time a pool stays broken and (re)starts the async task checking
     * all connections in that interval. 0 stops it.
     */
    public synchronized void setAutoCheckTime(long time)
    {
        this.autoCheckTime = time;
        if (this.autoCheckTimer != null)
            this.autoCheckTimer.cancel();
        this.autoCheckTimer = null;
        if (time > 0)
        {
            this.autoCheckTimer = new Timer(true);
            this.autoCheckTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    checkAllConnections();
                }
            }, time, time);
        }
    }

    /**
     * Marks a pool as broken until now plus the auto check time.
     * @param position The position of the pool
     */
    public void markAsBroken(int position)
    {
        this.logger.log(Messages.DSS_MARKED_BROKEN, ISRELogger.LOGLEVEL_ERROR, this.pools[position].getUniqueName(), position);
        this.pools[position].markAsBroken(System.currentTimeMillis() + this.autoCheckTime);
    }

    /**
     * Stops the async task and closes all connections of every pool.
     */
    public void exit() throws IOException
    {
        setAutoCheckTime(0);
        for (int i = 0; i < this.pools.length; i++)
        {
            this.pools[i].stopAndExitAllConnections();
        }
    }

    public void setLogger(Logger log)
    {
        this.logger = log;
        for (int i = 0; i < this.pools.length; i++)
        {
            this.pools[i].setLogger(log);
        }
    }

    public boolean isCloseAfterTransmission()
    {
        return this.closeAfterTransmission;
    }

    public void setCloseAfterTransmission(boolean enable)
    {
        this.closeAfterTransmission = enable;
    }

    public void setCloseBeforeUseAfterXMilliseconds(long closeTime, int timeOut)
    {
        for (int i = 0; i < this.pools.length; i++)
        {
            this.pools[i].setCloseBeforeUseAfterXMilliseconds(closeTime, timeOut);
        }
    }

    public void setSendStatusFirstTimeout(int timeout)
    {
        for (int i = 0; i < this.pools.length; i++)
        {
            this.pools[i].setSendStatusFirstTimeout(timeout);
        }
    }

    public void setExecuteRequestTimeout(int timeout)
    {
        for (int i = 0; i < this.pools.length; i++)
        {
            this.pools[i].setExecuteRequestTimeout(timeout);
        }
    }

    public void setConnectTimeout(int timeout)
    {
        for (int i = 0; i < this.pools.length; i++)
        {
            this.pools[i].setConnectTimeout(timeout);
        }
    }
}
