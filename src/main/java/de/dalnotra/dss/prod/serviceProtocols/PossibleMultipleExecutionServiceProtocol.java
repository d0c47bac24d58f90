package de.dalnotra.dss.prod.serviceProtocols;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A possible multiple execution service protocol. If an error occurs while
 * communicating with the DSS (other than a timeout), the connection is
 * re-initialized and the request is sent again, so the request may be
 * executed more than once.
 */
public class PossibleMultipleExecutionServiceProtocol extends ServiceProtocolStub implements ServiceProtocol
{
    /**
     * Constructor
     * @param con        The DSS Instance which is connected through this con
     * @param log The logger this Connection will write information to
     */
    public PossibleMultipleExecutionServiceProtocol(ConnectionHolder con, Logger log)
    {
        super(con, log);
    }

    /**
     * Executes a request
     * @param concentrator The concentrator part of the connection chain to pass to the DSS
     * @param extractor    The extractor part of the connection chain
     * @param jobID        The job id to pass to the DSS
     * @param request      The request string to pass to the DSS
     * @param statusFirst If set to true the status command will be sent to the DSS Instance first
     * @return an instance of {@link DSSReply}
     * @throws InvalidDSSException if an exception occurs
     */
    public DSSReply executeRequest(String concentrator, String extractor,
                                   String jobID, String request, boolean statusFirst) throws InvalidDSSException
    {
        DSSReply result;
        try
        {
            if (statusFirst)
                checkStatusFirst();
            result = getMyConnection().executeRequest(concentrator, extractor, jobID, request);
        }
        catch (InterruptedIOException exe)
        {
            // InterruptedIOException covers timeouts and must be caught before IOException, its
            // superclass. A timeout is not resent, and false keeps the service in the pool.
            throw new InvalidDSSException(exe, false);
        }
        catch (IOException ex)
        {
            // => we got a problem while communicating => try again
            // new connection is needed (try again)
            // For any other I/O error the request is sent once more on a fresh connection, so it
            // may run twice on the DSS.
            getLogger().log(Messages.ERROR_MULTIPLE_EXECUTION, ISRELogger.LOGLEVEL_WARN,
                getMyConnection().getUniqueName(), Logger.ID_UNKNOWN);
            // now clean up this broken connection
            try
            {
                // The connection has just failed, so the short close timeout is used; errors
                // while closing are ignored.
                getMyConnection().exit(false);
            }
            catch (Exception e)
            {
                // that connection was broken anyway - we just don't care about
                // any exceptions in here.
            }
            try
            {
                // Only one retry is made. A second non-timeout failure, including a failed init,
                // asks for the service to be excluded.
                getMyConnection().init();
                result = getMyConnection().executeRequest(concentrator,
                    extractor, jobID, request);
            }
            catch (InterruptedIOException exe)
            {
                throw new InvalidDSSException(exe, false);
            }
            catch (IOException exe)
            {
                // we just need to tell the caller that we want the service to be
                // excluded from the pool
                throw new InvalidDSSException(exe, true);
            }
        }
        // check for dss busy
        if (result.getReturnCode() == DSSReply.RETURNCODE_FATAL)
        {
            // => DSS is full
            // throw an exception that the dss is broken. Will be exited then
            throw new InvalidDSSException(null, true);
        }
        return result;
    }

    /**
     * @return true (we can execute the request multiple times)
     */
    public boolean isMultipleExecutionAllowed()
    {
        return true;
    }
}
