package de.dalnotra.dss.prod.serviceProtocols;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;

import java.io.IOException;

/**
 * Defines all methods necessary for implementing a type of communication
 * with a server.
 */
public interface ServiceProtocol
{
    /**
     * Executes a request with the given parameter. If the multiple execution is
     * not allowed this method throws an exception immediately after an error
     * occurs between the send and read operations.
     *
     * @param concentrator The concentrator part of the connection chain to pass to the DSS
     * @param extractor    The extractor part of the connection chain
     * @param jobId        The job id to pass to the DSS
     * @param request      The request string to pass to the DSS
     * @param statusFirst If set to true the status command will be sent to the DSS Instance first
     * @return an instance of {@link de.dalnotra.dss.core.DSSReply}
     * @throws de.dalnotra.dss.prod.utils.InvalidDSSException If the request could not be executed or
     *                                                        the DSS Instance was busy
     */
    public DSSReply executeRequest(String concentrator, String extractor,
                                   String jobId, String request, boolean statusFirst)
        throws InvalidDSSException;

    /**
     * Initializes the Connection. It should create a Socket or other type of connection
     * and connect to the Server, which is managed by this Connection, immediately.
     *
     * @throws java.io.IOException In case of an connection problem
     */
    public void init()
        throws IOException;

    /**
     * This is the same as the normal Init command. The only difference is that this
     * code only throws an InvalidDSSException. This method should be overriden
     * to provide logging
     * @throws InvalidDSSException In case of problems while the first communication
     * attempt
     */
    public void firstInit()
        throws InvalidDSSException;

    /**
     * Terminates this connection.
     *
     * @param graceful If true, the longer close timeout is used for the reply to the bye
     * @throws java.io.IOException In case of an connection problem
     */
    public void exit(boolean graceful)
        throws IOException;

    /**
     * Executes a status command on the DSS with the given values.
     *
     * @param firstValue  First value of the status request
     * @param secondValue Second value of the status request
     * @return The status codes sent by the DSS
     * @throws java.io.IOException In case of an connection problem
     */
    public int[] status(int firstValue, int secondValue)
        throws IOException;

    /**
     * Sets the logger instance used by this connection
     *
     * @param log The logger instance to use
     */
    public void setLogger(Logger log);

    /**
     * Should return the host the connection connects to.
     *
     * @return The host this connection connects to
     */
    public String getHost();

    /**
     * Should return the port the connection connects to.
     *
     * @return The port this connection connects to
     */
    public int getPort();

    /**
     * Returns if the ServiceProtocol is initialized. If not the
     * connection is broken.
     * @return true if the protocol is initialized, false if not
     */
    public boolean isInitialized();

    /**
     * Closes the connection and initializes it again.
     * @param graceful if true, the longer close timeout is used for the reply to the bye
     * @throws IOException In case of problems while initializing the connection again
     */
    public void reconnect(boolean graceful)
        throws IOException;

    /**
     * Get if this protocol allows executing a request more than once
     * @return true if a request can be executed more than once,
     * false if not
     */
    public boolean isMultipleExecutionAllowed();

    /**
     * This method can be used to extract the unique name of a Connection
     * @return The unique name of a ServiceProtocol. This is typical 'host:port'
     */
    public String getUniqueName();

    /**
     * A connection that has been unused for the given milliseconds is closed and
     * re-established before it gets re-used.
     *
     * @param closeTime The max time a connection may remain unused before being closed
     * @param timeOut The time still left up to the point the DSS shall send a reply
     */
    public void setCloseBeforeUseAfterXMilliseconds(long closeTime, int timeOut);

    /**
     * Sets the timeout (in ms) for the request.
     *
     * @param miliseconds The timeout in ms for the request
     */
    public void setExecuteRequestTimeout(int miliseconds);

    /**
     * Sets the timeout (in ms) for the status before use call.
     *
     * @param miliseconds The timeout in ms for status before use
     */
    public void setSendStatusFirstTimeout(int miliseconds);

    /**
     * Sets the timeout (in ms) for the connect action during the creation of a socket.
     *
     * @param miliseconds The timeout in ms for the connection action during its creation
     */
    public void setConnectTimeout(int miliseconds);
}
