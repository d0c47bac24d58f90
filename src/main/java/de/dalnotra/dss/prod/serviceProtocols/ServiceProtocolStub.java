package de.dalnotra.dss.prod.serviceProtocols;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.utils.Connection;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * An abstract service protocol implementation providing the functionality
 * shared by the concrete protocols. Subclasses implement how a request is executed.
 */
public abstract class ServiceProtocolStub
{
    /**
     * Holds the reference to the logging instance
     */
    private Logger logger;

    /**
     * Holds the connection to a DSS Instance
     * @see de.dalnotra.dss.prod.utils.Connection
     */
    private Connection myConnection;

    /**
     * This method can be used to extract the unique name of a Connection
     * @return The unique name of a connection. This is typical 'host:port'
     */
    public String getUniqueName()
    {
        // Delegates to the connection, so the name is typically "host:port".
        return this.myConnection.getUniqueName();
    }

    /**
     * Constructor
     * @param con        The DSS Instance which is connected through this con
     * @param log The logger this Connection will write information to
     */
    public ServiceProtocolStub(ConnectionHolder con, Logger log)
    {
        this.logger = log;
        // Each protocol owns its own Connection, built from the holder's host and port, and shares
        // the logger with it.
        this.myConnection = new Connection(con.getHostname(), con.getPort(), this.logger);
    }

    /**
     * Calls the standard initialize method. Allows some
     * additional steps on the first time we start communicating
     * with the DSS Server
     * @throws InvalidDSSException If something goes wrong during the first
     * communication attempt. You should check if you have a connection failure
     * or the connection broke apart.
     */
    public void firstInit()
        throws InvalidDSSException
    {
        try
        {
            this.myConnection.init();
        }
        // several events that we cannot repair here
        catch (InterruptedIOException ex)
        {
            // Both failure kinds log the same message at level 60 and differ only in the exclusion
            // flag.
            String reasonMessage = Messages.ERROR_FIRST_COMMUNICATION + " Error message: " + ex.getMessage();
            this.logger.log(reasonMessage, ISRELogger.LOGLEVEL_ERROR,
                getUniqueName(), Logger.ID_UNKNOWN);
            // Caught before IOException because it is a subclass. A timeout gives false, so the
            // service is not excluded.
            throw new InvalidDSSException(ex, false);
        }
        catch (IOException ex)
        {
            String reasonMessage = Messages.ERROR_FIRST_COMMUNICATION + " Error message: " + ex.getMessage();
            this.logger.log(reasonMessage, ISRELogger.LOGLEVEL_ERROR,
                getUniqueName(), Logger.ID_UNKNOWN);
            // Any other I/O error gives true, which asks for the service to be excluded.
            throw new InvalidDSSException(ex, true);
        }
    }

    /**
     * Executes a request with the given parameter.
     *
     * @param concentrator The concentrator part of the chain
     * @param extractor    The extractor part of the chain
     * @param jobID        The job id from the request
     * @param request      The request send to the DSS
     * @param statusFirst If this is set to true, the status command is sent to the DSS first
     * @return The DSS's answer
     * @throws de.dalnotra.dss.prod.utils.InvalidDSSException If an exception occurs or the DSS was full
     * @throws java.io.IOException                             In case of a request timeout or other connection problems
     */
    public abstract DSSReply executeRequest(
        String concentrator,
        String extractor,
        String jobID,
        String request,
        boolean statusFirst) throws IOException, InvalidDSSException;


    /**
     * Initializes the Connection. It creates a ClientSocket.
     *
     * @throws java.io.IOException In case of an connection problem
     */
    public void init()
        throws IOException
    {
        // Unlike firstInit, this neither logs nor wraps the error; the IOException goes straight
        // to the caller.
        this.myConnection.init();
    }

    /**
     * Closes the underlying connection without caring about other users.
     * @param graceful If this flag is set to true, the longer close timeout is used for
     * the reply to the bye message. Otherwise a short one is used
     * @throws java.io.IOException In case of an connection problem
     */
    public void exit(boolean graceful)
        throws IOException
    {
        this.myConnection.exit(graceful);
    }

    /**
     * Executes a status command on an DSS Instance with the given values.
     * If the connection is not initialized, the busy code 12 is returned.
     *
     * @param firstValue  First value of the status request
     * @param secondValue Second value of the status request
     * @return The status codes sent by the DSS Instance
     * @throws IOException In case of an connection problem
     */
    public int[] status(int firstValue, int secondValue)
        throws IOException
    {
        // An uninitialized connection is reported as busy, {12, 0}, without using the network, so
        // callers handle it like a busy instance.
        if (!isInitialized())
        {
            return new int[] {DSSReply.RETURNCODE_FATAL, 0};
        }
        return this.myConnection.status(firstValue, secondValue, false);
    }

    /**
     * @return The Connection which is connected through this abstraction to a DSS Instance
     */
    protected Connection getMyConnection()
    {
        return this.myConnection;
    }

    /**
     * Sets the logger to be used during execution
     * @param log The logger instance
     */
    public void setLogger(Logger log)
    {
        this.logger = log;
        // The connection gets the same logger, so both log to the same place after a change.
        this.myConnection.setLogger(log);
    }

    /**
     * @return The current logger
     */
    protected Logger getLogger()
    {
        return this.logger;
    }

    /**
     * @return The hostname of the DSS we're connected to
     */
    public String getHost()
    {
        return this.myConnection.getHost();
    }

    /**
     * @return The port of the DSS we're connected to
     */
    public int getPort()
    {
        return this.myConnection.getPort();
    }

    /**
     * Checks the status of a DSS Instance by using the default settings.
     * @throws InvalidDSSException If there is a network failure or the dss
     * instance replied with the busy code 12.
     */
    protected void checkStatusFirst()
            throws InvalidDSSException
    {
        try
        {
            this.logger.log("Checking status", ISRELogger.LOGLEVEL_DEBUG,
                    getUniqueName(), Logger.ID_UNKNOWN);
            int[] status = getMyConnection().status(0, 0, true);
            this.logger.log("DSS reported: " + status[0] + "/" + status[1], ISRELogger.LOGLEVEL_DEBUG,
                    getUniqueName(), Logger.ID_UNKNOWN);
            // Busy code 12 from the first status call asks for the service to be excluded.
            if(status[0] == DSSReply.RETURNCODE_FATAL)
            {
                throw new InvalidDSSException(null, true);
            }
        }
        catch (IOException ex)
        {
            // got an exception during status command. re-init the connection and try
            // the status command again
            try
            {
                // The failed connection is closed with the short timeout, and any error while
                // closing is ignored.
                getMyConnection().exit(false);
            }
            catch (Exception e)
            {
                // that connection was broken anyway - we just don't care about
                // any exceptions in here.
            }
            try
            {
                // if any exception happens when trying to automatically reconnect
                // we tell the caller that he should destroy this connection
                getMyConnection().init();
                // Only whether this second status call completes matters; its codes are not
                // checked, so a busy reply here still passes.
                getMyConnection().status(0, 0, true);
            }
            catch (IOException exep)
            {
                // we just need to tell the caller that we want the service to be
                // excluded from the pool
                throw new InvalidDSSException(exep, true);
            }
        }
    }

    /**
     * @return Returns if the ServiceProtocol is initialized. If not the
     * connection is broken.
     */
    public boolean isInitialized()
    {
        return this.myConnection.isInitialized();
    }

    /**
     * A connection that has been unused for the given milliseconds is closed and
     * re-established before it gets re-used.
     *
     * @param closeTime The max time a connection may remain unused before being closed
     * @param timeOut The time still left up to the point the DSS shall send a reply
     */
    public void setCloseBeforeUseAfterXMilliseconds(long closeTime, int timeOut)
    {
        this.myConnection.setCloseBeforeUseAfterXMilliseconds(closeTime, timeOut);
    }

    /**
     * Sets the timeout (in ms) for the status before use call.
     *
     * @param miliseconds The timeout in ms for status before use
     */
    public void setSendStatusFirstTimeout(int miliseconds)
    {
        this.myConnection.setSendStatusFirstTimeout(miliseconds);
    }

    /**
     * Sets the timeout (in ms) for the request.
     *
     * @param miliseconds The timeout in ms for the request
     */
    public void setExecuteRequestTimeout(int miliseconds)
    {
        this.myConnection.setExecuteRequestTimeout(miliseconds);
    }

    /**
     * Sets the timeout (in ms) for the connect action during the creation of a socket.
     *
     * @param miliseconds The timeout in ms for the connection action during its creation
     */
    public void setConnectTimeout(int miliseconds)
    {
        this.myConnection.setConnectTimeout(miliseconds);
    }

    /**
     * Closes the connection and initializes it again. Errors while closing
     * are only logged.
     * @param graceful If true, the longer close timeout is used for the reply to the
     * 'bye' command. If false, a short one is used.
     * @throws IOException In case of problems while initializing the connection again
     */
    public void reconnect(boolean graceful)
        throws IOException
    {
        try
        {
            // A failure while closing is only logged so that init still runs; only an init failure
            // reaches the caller.
            exit(graceful);
        }
        catch (IOException exe)
        {
            this.logger.log("IOException occurred while closing a connection.", exe, ISRELogger.LOGLEVEL_WARN);
        }
        init();
    }
}
