package de.dalnotra.dss.prod.utils;

import de.dalnotra.dss.prod.ISRELogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Object for logging.
 *
 */
public class Logger {

    /**
     * Printed as "--" instead of a pool number.
     */
    public static final int ID_UNKNOWN = -1;
    public static final String DEFAULTID = "00";

    /**
     * Fill or cut a string on the right side.
     *
     * @see #fillString
     */
    public static final int RIGHT = 1;

    /**
     * Fill or cut a string on the left side.
     *
     * @see #fillString
     */
    public static final int LEFT = 0;

    /**
     * Counts written lines of this Logger only.
     */
    private int lineCount = 0;

    private ISRELogger myLogger;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Sets the ISRElogger the Dss should write it's messages to.
     * @param iSRELogger
     */
	public void setISRELogger(ISRELogger iSRELogger){
        myLogger = iSRELogger;
    }

    /***
     * Return the log level description.
     */
	public static String getLoglevelDesc(int LLcode){
		// Descriptions are five characters wide so the log columns line up; any other code gives
		// "UNKNOWN".
		switch(LLcode){
	        //Types of logging
	        case ISRELogger.LOGLEVEL_DEBUG: return "DEBUG";
	        case ISRELogger.LOGLEVEL_INFO: return "INFO ";
	        case ISRELogger.LOGLEVEL_WARN: return "WARN ";
	        case ISRELogger.LOGLEVEL_ERROR: return "ERROR";
	        case ISRELogger.LOGLEVEL_FATAL: return "FATAL";
	        case ISRELogger.LOGLEVEL_FIX: return "FIX  ";
		}
		return "UNKNOWN";
	}

    /**
     * Writes the message to the log.
     *
     * @return true if this message is logged.
     */
    private boolean writeToLog(String text, int loglevel, String DSSName, int PoolID){
        // Without a target logger nothing is written and lineCount does not advance.
        if (myLogger == null) return false;

        String portAndConnectionIDSeparator = ".";
        //Use a different separator if no DSS name is given.
        if (DSSName == null || DSSName.length() == 0) portAndConnectionIDSeparator = "-";

        // connection counter
        String poolID = String.valueOf(PoolID + 1);
        // pool id unknown
        if (PoolID == ID_UNKNOWN) {
            // Pool ids are printed one-based: 0 becomes "1", padded to "01". ID_UNKNOWN prints
            // "--".
            poolID = "--";
        }

        //If text is not starting with a digit, then add 3200 prefix
        if ((text.length()>0) && (!Character.isDigit(text.charAt(0)))) {
            // "Reconnect needed" becomes "3200 Reconnect needed". Messages texts already begin
            // with a number and are left as they are. Empty text gets no prefix.
            text = "3200 " + text;
        }

        // lineCount and the shared SimpleDateFormat, which is not thread-safe, are only used
        // inside this lock, so line numbers and line order stay in step.
        synchronized(myLogger){
        	// Fields are fixed width. For example, line count 42 is written "00000042"; longer
        	// values keep their right-hand end.
        	myLogger.log( sdf.format(new Date()) + "#"
        				+ fillString(String.valueOf(lineCount),      8, "0",  LEFT) + "#"
        				+ fillString(Thread.currentThread().getName(),   20," ", LEFT) + "@"
        				+ fillString(String.valueOf(System.identityHashCode(Thread.currentThread())),      8, "0", LEFT) + "#"
        				+ fillString(DSSName,        26, "-",  LEFT) + portAndConnectionIDSeparator
        				+ fillString(poolID, 2, "0",  LEFT) + "#"
        				+ getLoglevelDesc(loglevel) + "#"
        				+ text, loglevel);

        	this.lineCount++;
        }

        return true;
    }

    /**
     * Logs a string
     * @return true if the string is logged
     * @param text - message to log
     */
    public boolean log(String text, int loglevel, String DSSName, int PoolID) {
        return writeToLog(text, loglevel, DSSName, PoolID);
    }

    /**
     * Logs only the stack trace information.
     * @return true if the string is logged
     */
    public boolean log(Throwable e, int loglevel, String DSSName, int PoolID) {
        return writeToLog(getStringFromThrowable(e), loglevel, DSSName, PoolID);
    }

    /**
     * Logs a string, followed by the stack trace in a separate line.
     * @return true if both lines are logged
     */
    public boolean log(String text, Throwable e, int loglevel, String DSSName, int PoolID) {
        // The stack trace line is skipped if the first write returns false.
        return (writeToLog(text, loglevel, DSSName, PoolID) &&
                writeToLog(getStringFromThrowable(e), loglevel, DSSName, PoolID));
    }

    /**
     * Logs a string.
     * @return true if the string is logged
     * @param text - message to log
     */
    public boolean log(String text, int loglevel) {
        return log(text, loglevel, null, ID_UNKNOWN);
    }

    /**
     * Logs only the stack trace information.
     * @return true if the string is logged
     */
    public boolean log(Throwable e, int loglevel) {
        return log(getStringFromThrowable(e), loglevel, null, ID_UNKNOWN);
    }

    /**
     * Logs a string with the stack trace appended.
     * @return true if the string is logged
     * @param text - message to log
     * @param e - the Exception to log
    */
    public boolean log(String text, Throwable e, int loglevel) {
        return log(text + getStringFromThrowable(e), loglevel, null, ID_UNKNOWN);
    }

    /**
     * Logs a string
     * @return true if the string is logged
     * @param text - message to log
     */
    public boolean log(String text) {
        // Level 100 prints as "FIX  ".
        return log(text, ISRELogger.LOGLEVEL_FIX, null, ID_UNKNOWN);
    }

    /**
     * Logs a string, attach sender information.
     * @param text - message to log
     * @param DSSName - name of the DSS
     * @param PoolID - id of the connection in the pool
     * @return true if the string is logged
     */
    public boolean log(String text, String DSSName, int PoolID) {
        return writeToLog(text, ISRELogger.LOGLEVEL_FIX, DSSName, PoolID);
    }

    /**
     * Returns the stack trace of a throwable as a single line.
     * @param e - a throwable object to log
     * @return returns throwable stack trace as string
     */
    protected static String getStringFromThrowable(Throwable e) {
        // The trace is flattened so each log entry stays a single line.
        StringWriter stringwriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringwriter);
        e.printStackTrace(writer);
        writer.close();
        String result = stringwriter.toString();
        result = quoteAndFlatten(result);
        return result;
    }

    /**
     * Tests if a loglevel is supported.
     *
     * @param loglevel the loglevel to test
     * @return true if this loglevel is supported
     */
    public static boolean isValidLogLevel(int loglevel) {
        switch(loglevel) {
            case ISRELogger.LOGLEVEL_DEBUG:
            case ISRELogger.LOGLEVEL_INFO:
            case ISRELogger.LOGLEVEL_ERROR:
            case ISRELogger.LOGLEVEL_WARN:
            case ISRELogger.LOGLEVEL_FATAL: return true;
            default: return false;
        }
    }

    public static String quoteAndFlatten (String value) {
        // Backslash is escaped too, so an escaped newline can be told apart from a literal
        // backslash. A line break becomes the two characters backslash and n.
        final char[] toReplace      = { '\\', '\n', '\r' };
        final String[] replacements = { "\\\\", "\\n", "\\r" };

        StringBuffer result = new StringBuffer(value.length()+10);

        for (int i=0; i<value.length(); i++) {
            char currentChar = value.charAt(i); //current character to match.
            boolean found = false;
            for (int j = 0; j < toReplace.length; j++ ) {
                //replaces, matches found characters with replacement.
                if (toReplace[j] == currentChar) {
                    result.append(replacements[j]);
                    found = true;
                    break;
                }
            }
            // if not found then append current.
            if (!found) {
                result.append(currentChar);
            }
        }

        return result.toString();
    }

    /**
     * Fills or cuts a string to the given length, on the left or on the right side.
     *
     * @param value string to fill
     * @param length  end length of the string
     * @param FillChar   character to use for filling
     * @param LeftRight  fill string to the left or to the right?
     */
    public static String fillString(String value, int length, String FillChar, int LeftRight){

        if (value == null) value = "";

        if (value.length()>=length) {         // string longer ->shorten
            // LEFT keeps the rightmost characters: "123456789" cut to 8 gives "23456789", while
            // RIGHT gives "12345678".
            int Differenz = value.length() - length;
            if (LeftRight == LEFT)    value = value.substring(Differenz);
            else                      value = value.substring(0, length);
            return value;
        }

        StringBuffer sbValue = new StringBuffer(value);

        // FillChar must be non-empty or this loop never ends. With more than one character the
        // result can exceed length.
        while (sbValue.length() < length) {
            if (LeftRight == LEFT)    sbValue.insert(0, FillChar);
            else                      sbValue.append(FillChar);
        }
        return sbValue.toString();
    }

    public boolean isLogging(){
        if (myLogger == null) return false;
        return true;
    }

}
