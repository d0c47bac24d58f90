package de.dalnotra.dss.prod.serviceProtocols;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * An service protocol implementation which does not allow multiple
 * requests. The protocol throws an InvalidDSSException immediately after an error
 * occurs between the send and read operations.
 */
public class SingleExecutionServiceProtocol extends ServiceProtocolStub implements ServiceProtocol
{

    /**
     * Constructor
     * @param con        The DSS Instance which is connected through this con
     * @param log The logger this Connection will write information to
     */
    public SingleExecutionServiceProtocol(ConnectionHolder con, Logger log)
    {
        super(con, log);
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
     * @throws de.dalnotra.dss.prod.utils.InvalidDSSException If an exception occurs while communicating
     *                                                        with the DSS
     */
    public DSSReply executeRequest(
        String concentrator,
        String extractor,
        String jobID,
        String request,
        boolean statusFirst) throws InvalidDSSException
    {
        try
        {
            // The status check runs only when asked for; a busy or unreachable instance then fails
            // before the request is sent.
            if (statusFirst)
                checkStatusFirst();
            // Send the request to the DSS and return the reply
            return getMyConnection().executeRequest(concentrator, extractor, jobID, request);
        }
        catch (InterruptedIOException iioe)
        {
            // Caught before IOException because it is a subclass. A timeout gives false and the
            // request is not resent.
            throw new InvalidDSSException(iioe, false);
        }
        catch (IOException ioe)
        {
            // Any other I/O error excludes the service right away, with no reconnect or retry, so
            // the request is sent at most once.
            throw new InvalidDSSException(ioe, true);
        }
    }

    /**
     * @return false (we can never run a request more than once)
     */
    public boolean isMultipleExecutionAllowed()
    {
        // Always false, since a failed request is never sent again here.
        return false;
    }
}
