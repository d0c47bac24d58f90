package de.dalnotra.dss.prod.utils;

/**
 * Collection of log messages used throughout the service.
 *
 */
public class Messages {

	/*
	 * Message numbers are made up from:
	 * COMPONENTID * 100 + subid
	 */

	public static final int COMPONENTID = 32;

	// Incoming request message succeeded
	public static final String REQUEST_RECEIVED = COMPONENTID * 100 + 1
	+ " Request command received.";

    // Incoming check all connections message
	public static final String CHECK_ALL_CONNECTIONS_RECEIVED = COMPONENTID * 100 + 4
	+ " Check all connections command received.";

	// Incoming status message
	public static final String STATUS_RECEIVED = COMPONENTID * 100 + 6
	+ " Status command received.";


	// About to send request to DSS
	public static final String EXECUTING_REQUEST = COMPONENTID * 100 + 7
	+ " Processing request.";


	// Incoming exit message succeeded
	public static final String EXIT_RECEIVED = COMPONENTID * 100 + 8
	+ " Exit command received.";

	// Service exit completed
	public static final String EXIT_COMPLETE = COMPONENTID * 100 + 9
	+ " Exit command completed. ISREService stopped.";


	// Unknown Dispatch strategy
	public static final String ERROR_UNKNOWN_DISPATCH_STRATEGY = COMPONENTID * 100 + 10
	+ " Unknown Dispatch Strategy given.";


	// Unknown Service Protocol
	public static final String ERROR_UNKNOWN_SERVICE_PROTOCOL = COMPONENTID * 100 + 11
	+ " Unknown Service Protocol given.";

	// Error during first communication attempt
	public static final String ERROR_FIRST_COMMUNICATION = COMPONENTID * 100 + 12
	+ " Error during first communication attempt.";

	// Error during attempt to close connection
	public static final String ERROR_EXIT_COMMUNICATION = COMPONENTID * 100 + 13
	+ " Error while trying to close connection.";

	// Error during attempt to init connection
	public static final String ERROR_INIT_COMMUNICATION = COMPONENTID * 100 + 14
	+ " Error while trying to initialize connection.";

    // Error during request, retrying the request
	public static final String ERROR_MULTIPLE_EXECUTION = COMPONENTID * 100 + 15
	+ " Error while communicating with the DSS, trying to send the request again.";

	// No more connections
	public static final String ERROR_NO_MORE_CONNECTIONS = COMPONENTID * 100 + 20
	+ " No free connections.";

    // No more connections on this DSS
	public static final String NO_MORE_CONNECTIONS_INFO = COMPONENTID * 100 + 21
	+ " No free connections on this DSS.";

    // No more connections on all available DSS
	public static final String NO_MORE_CONNECTIONS_AT_ALL_INFO = COMPONENTID * 100 + 22
	+ " No free connections on any DSS.";

	/**
	 * Evaluated left to right, so 32 * 100 + 23 is added as integers before the text is appended,
	 * giving "3223 Trying to reconnect to DSS.".
	 */
	public static final String TRYING_TO_RECONNECT  = COMPONENTID * 100 + 23
	+ " Trying to reconnect to DSS.";

	public static final String CONNECTION_REESTABLISHED  = COMPONENTID * 100 + 24
	+ " Connection to DSS reestablished.";

    public static final String DSS_STILL_BROKEN  = COMPONENTID * 100 + 25
	+ " DSS is still broken.";

	/**
	 * Used when a send fails and will be retried after a reconnect; Connection logs it at debug
	 * level.
	 */
	public static final String PROBLEM_SENDING_DATA = COMPONENTID * 100 + 30
	+ " Problem trying to send data.";

	/**
	 * Used when a send fails with no retry left; the exception then reaches the caller.
	 */
	public static final String ERROR_SENDING_DATA = COMPONENTID * 100 + 31
	+ " Error trying to send data.";

	/**
	 * Logged when a read times out. Its text is also the message of the rethrown
	 * InterruptedIOException.
	 */
	public static final String ERROR_RECEIVING_DATA = COMPONENTID * 100 + 32
	+ " Could not read data from socket, timeout received.";

	// Exception during request (in a higher layer than the connection layer)
	public static final String ERROR_DURING_REQUEST = COMPONENTID * 100 + 40
			+ " Reply is an Exception: ";

    // DSS marked as broken
	public static final String DSS_MARKED_BROKEN = COMPONENTID * 100 + 50
			+ " DSS marked as broken.";

    // All DSS are broken
	public static final String ALL_DSS_BROKEN = COMPONENTID * 100 + 51
			+ " All DSS are broken.";

	// Service already shutdown
	public static final String ISRESERVICE_IS_SHUTDOWN = COMPONENTID * 100 + 52
	+ " ISREService has already been shutdown.";


	// Service start message
	public static final String STARTING_ISRESERVICE =
	"==== Starting ISREService ====";

	// Service started message
	public static final String ISRESERVICE_STARTED =
	"==== ISREService started ====";

	/**
	 * This text has no number prefix, so Logger puts "3200 " in front of it.
	 */
	public static final String CONNECTION_RELEASED = "Connection released.";

	public static final String CONNECTION_BLOCKED = "Connection acquired.";

	// No instances of Message!
	private Messages() {
	}

}
