package de.dalnotra.dss.prod.demoEnhanced;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ISREService;

import java.io.IOException;

/**
 * This is a Example Client using the ISRE API
 */
public class SampleClientThread extends Thread
{
    // The ISREService central class
    private ISREService myClient;
    // The ID of this thread
    private int myID;


    /**
     * Constructor
     * @param iSREService The central ISRE class
     * @param id The ID of this thread
     */
    public SampleClientThread(ISREService iSREService, int id)
    {
        this.myClient = iSREService;
        this.myID = id;
    }

    /**
     * Thread implementation
     */
    public void run()
    {
        // the following parameters have to be sent to the DSS
        // the extractor is the last part of the connection chain
        String extractor = "KV";
        // the concentrator is the first part of the connection chain
        String concentrator = extractor;
        // the value sent with the echo request
        String revertMode = "1000";
        // this is a human readable identifier for the job
        String jobID = "JobID" + this.myID;

        // With revertMode "1000" this sends "DSS_ECHO_REQUEST=1000".
        String request = "DSS_ECHO_REQUEST=" + revertMode;

        DSSReply reply = null;

        try
        {
            // send the request String to the DSS
            print("Sending request!");
            reply = this.myClient.executeRequest(concentrator, extractor, jobID, request);
            // print out the reply
            print("The reply from the DSS was: " + reply.getReply());
        } catch (IOException ex)
        {
            // Exception handling: There was a problem creating a connection or
            // sending the data to the server.
            print("The system was unable to generate a reply for your request. Hint: " + ex.getMessage());
        }

        // Notify the main Thread that we're done
        print("Shutting down...");
        // Reached after both the success path and the IOException path, so each thread counts down
        // once. The thread that brings the count to zero also shuts the service down.
        EnhancedJavaSocketClientDemo.shutdownHook();
    }

    /**
     * Print out a message to the stdout, prefixed with the ID of this thread
     * @param text The message to print out
     */
    private void print(String text)
    {
        // The ID prefix separates the interleaved output of the concurrently running threads.
        System.out.println("Thread #" + this.myID + ": " + text);
    }
}
