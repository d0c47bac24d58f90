package de.dalnotra.dss.prod.dispatchStrategies;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ConnectionStatus;
import de.dalnotra.dss.prod.utils.Logger;

import java.io.IOException;

/**
 * Defines how requests are dispatched to the pools of DSS Instances.
 */
public interface DispatchStrategy
{
    /**
     * Checks if all server/port connections are alive. To do so a status
     * command is sent to every dss connection. A positive return value
     * tells us, that the connection and DSS Instance is working.
     *
     * @return A ConnectionStatus object containing the current instances status
     *         output or null (if the instance is marked busy or broken)
     */
    public ConnectionStatus[] checkAllConnections();

    /**
     * Sets the amount of ms after which the async task should check all
     * connections to the DSS Servers.
     *
     * @param time The timeout for the check connections task in milliseconds
     */
    public void setAutoCheckTime(long time);

    /**
     * Executes a request on an DSS Instance depending on the passed parameters.
     *
     * @param block              The timeout in ms to wait for a connection to be
     *                           become idle or a BLOCK_ value of {@link de.dalnotra.dss.prod.ISREService}
     * @param concentrator       The concentrator part of the connection chain
     * @param extractor          The extractor part of the connection chain
     * @param jobID              The jobId which is being passed to the DSS Instance in which
     *                           you execute a request
     * @param request            The request send to the DSS
     * @param statusFirst        True, if the status command has to be execute before an actual request
     *                           is send to the DSS Instance
     * @param closeAfterTransmit Closes the connection the the DSS instance afterwards if true
     * @return The DSS's answer
     * @throws java.io.IOException        In case of a request timeout or other connection problems
     */
    public DSSReply executeRequest(String concentrator, String extractor, String jobID, String request, long block, boolean statusFirst, boolean closeAfterTransmit) throws IOException;

    /**
     * Terminates all connections without caring about other users
     *
     * @throws java.io.IOException In case of an connection problem
     */
    public void exit() throws IOException;

    /**
     * Executes a status command on an DSS Instance.
     *
     * @param firstValue  First value of the status request
     * @param secondValue Second value of the status request
     * @param block       The timeout in ms to wait for a connection to become idle
     * @return The status codes sent by the DSS Instance
     */
    public int[] status(int firstValue, int secondValue, long block) throws IOException;

    /**
     * Allows to set a logger that logs exceptional events (server failure)
     *
     * @param log The logger
     */
    public void setLogger(Logger log);

    /**
     * Sets the flag of a DSS Instance to broken
     *
     * @param position The position of the Service in the pool
     */
    public void markAsBroken(int position);

    /**
     * This method tells you if the connections shall be closed after a transmission
     *
     * @return true if the connections shall be closed after a transmission, false if not
     */
    public boolean isCloseAfterTransmission();

    /**
     * This method sets the boolean if the connections shall be closed after a transmission or not
     *
     * @param enable true to enable, false to disable
     */
    public void setCloseAfterTransmission(boolean enable);

    /**
     * This method can be called to check if at least one Server is not broken.
     *
     * @return true if at least one server is working, false if all servers are broken
     */
    public boolean isOneWorking();

    /**
     * A connection that has been unused for the given milliseconds is closed and re-established
     * before it gets re-used.
     *
     * @param closeTime The max time a connection may remain unused before being closed
     * @param timeOut   The milliseconds still to wait for the DSS to send a reply
     */
    public void setCloseBeforeUseAfterXMilliseconds(long closeTime, int timeOut);

    /**
     * Sets the timeout (in ms) for the status before use call.
     *
     * @param timeout The timeout in milliseconds
     */
    public void setSendStatusFirstTimeout(int timeout);

    /**
     * Sets the timeout (in ms) for the request.
     *
     * @param timeout The timeout in milliseconds
     */
    public void setExecuteRequestTimeout(int timeout);

    /**
     * Sets the timeout (in ms) for the connect action during the creation of a socket.
     *
     * @param timeout The timeout in milliseconds
     */
    public void setConnectTimeout(int timeout);
}
