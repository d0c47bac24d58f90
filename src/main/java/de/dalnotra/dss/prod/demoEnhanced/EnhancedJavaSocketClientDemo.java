package de.dalnotra.dss.prod.demoEnhanced;

import de.dalnotra.dss.prod.ConnectionHolder;
import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.ISREService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Enhanced example client. Illustrates how to use the ISRE API
 * with multiple threads.
 */
public class EnhancedJavaSocketClientDemo
{
    // The ISREService central class
    private static ISREService iSREService;

    // How many client processes should be started
    private static int processCount = 5;

    public static void main(String[] args)
    {
        // setup a logger instance
        ISRELogger myLogger = null;
        try
        {
            // If the log file cannot be opened, the stack trace is printed and myLogger stays
            // null; that null is still handed to ISREService below.
            myLogger = new SimpleISRELogger(new PrintStream(new FileOutputStream(new File("ISREService.log"))), ISRELogger.LOGLEVEL_DEBUG);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        // Replace this with your DSS's location!
        ConnectionHolder[] connections = new ConnectionHolder[2];
        connections[0] = new ConnectionHolder("comp.domain.de", 41001, 2);
        connections[1] = new ConnectionHolder("localhost", 10001, 3);

        // Initialize the ISREService with the DSS connections and a logger instance
        // for logging exceptional events like dead servers or busy servers
        iSREService = new ISREService(connections, ISREService.DISPATCH_FIRST_UNTIL_FAILURE, ISREService.SERVICE_PROTOCOL_SINGLE_EXECUTION, myLogger);

        System.out.println("Starting clients...");
        // j takes a copy of processCount before any thread starts. Threads that finish early
        // decrement the shared counter, so reading it in the loop condition could start fewer
        // clients.
        for (int i = 0, j = processCount; i < j; i++)
        {
            // start a new client as a thread
            SampleClientThread t = new SampleClientThread(iSREService, i + 1);
            t.start();
        }
        // main returns right away; the client threads keep the JVM alive until they finish.
        System.out.println("All clients started.");
    }

    /**
     * Counts the clients. Every thread uses this to decrease the processCount.
     * Once all clients are finished, the ISREService is shut down.
     */
    public static synchronized void shutdownHook()
    {
        // Synchronized on the class so concurrent decrements are not lost. The service is shut
        // down once, when the last of the processCount calls arrives. A call after that drives the
        // count below zero and does nothing.
        processCount--;
        if (processCount == 0)
        {
            try
            {
                System.out.println("All clients finished. Shuting down ISREService...");
                iSREService.exit();
                System.out.println("Shutdown complete.");
            }
            catch (IOException e)
            {
                System.err.println("An IOException happened while trying to shut down the ISREService.");
            }
        }
    }
}
