package de.dalnotra.dss.prod.demoEnhanced;

import de.dalnotra.dss.prod.ISRELogger;

import java.io.PrintStream;

/**
 * This logger can be supplied to the constructor of {@link de.dalnotra.dss.prod.ISREService}
 * in order to enable logging. Messages with at least the configured level
 * are printed to the given stream.
 */
public class SimpleISRELogger implements ISRELogger
{
    /**
     * The stream we're writing the log messages to
     */
    private PrintStream stream;



    /**
     * Which importance message types shall be logged
     */
    private int logLevel;



    /**
     * Constructor
     *
     * @param stream The stream to print the log messages to
     * @param level  Which importance message types shall be logged
     */
    public SimpleISRELogger(PrintStream stream, int level)
    {
        this.stream = stream;
        this.logLevel = level;
    }

    /**
     * Tells the logger to log a message with a severity of logLevel in case
     * the logger is configured to print messages of that severity to the
     * output PrintStream
     *
     * @param message  The message that should be logged
     * @param logLevel The severity of that message
     */
    public void log(String message, int logLevel)
    {
        // The threshold is inclusive. With level 10, as the enhanced demo uses, messages at 10, 40
        // and 60 are printed and a message at 9 is dropped. The parameter hides the field, so
        // this.logLevel is needed for the configured level.
        if(logLevel >= this.logLevel)
            stream.println(message);
    }
}
