package de.dalnotra.dss.prod.demoSimple;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ConnectionStatus;
import de.dalnotra.dss.prod.ISREService;

import java.io.IOException;

/**
 * Simple example client. Illustrates how to use the ISRE API
 * with one thread.
 */
public class SimpleJavaSocketClientDemo
{
    /**
     * This defines on what server (address/port) the DSS is which you want to connect to.
     */
    private static final String hostName = "localhost";
    private static final int port = 10001;

    public static void main(String[] args)
    {
        // Create a new instance of the Service
        ISREService iSREService = null;
        try
        {
            // The constructor connects once. If that fails, the demo ends here without printing
            // anything.
            iSREService = new ISREService(hostName, port);
        } catch (IOException ex)
        {
            // if we can't even connect to the DSS server once during initialisation
            // an Exception will occur and the demo ends
            return;
        }

        System.out.println("Checking status of DSS ...");
        ConnectionStatus[] status = iSREService.checkAllConnections();
        // Only status[0] is read, because this service was built from a single host and port.
        System.out.println("Current status of DSS Instance on " + status[0].getHostname() + "@" + status[0].getPort() + " is: " + ((status[0].isStatusOk() ? "OK" : "Broken")));
        System.out.println();

        // If the DSS isn't running, we quit
        if (!status[0].isStatusOk())
        {
            // System.exit ends the JVM at once, so the service shutdown further down is never
            // reached on this path.
            System.exit(1);
        }

        DSSReply reply;
        System.out.println("Sending a request to the DSS ...");
        try
        {
            reply = iSREService.executeRequest("KV", "KV",
                    "JobType", "DSS_ECHO_REQUEST=Sample");
            System.out.println("DSS replied with:");
            System.out.println("ReturnCode: " + reply.getReturnCode());
            System.out.println("ReasonCode: " + reply.getReasonCode());
            // 0 means everything is OK, other values have a certain meaning
            if (reply.getReturnCode() == 0)
            {
                System.out.println("Reply: " + reply.getReply());
            }
        } catch (IOException ex)
        {
            System.err.println("An IOException happened while trying to send a request to a DSS Instance on " + hostName + "@" + port);
        }
        System.out.println();

        // afterwards the persistent connection to the DSS should be closed
        System.out.println("Shutting down the ISREService ...");
        try
        {
            // Reached whether or not the request succeeded, so the persistent connection is closed
            // in both cases.
            iSREService.exit();
        } catch (IOException ex)
        {
            System.err.println("An IOException happened while trying to shut down the ISREService.");
        }
        System.out.println("Shutdown finished.");
    }
}
