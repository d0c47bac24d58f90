package de.dalnotra.dss.prod.utils;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.ISRELogger;
import de.dalnotra.dss.prod.ISREService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 *
 * Objects of this class represent one socket connection to an "Intelligent
 * servicer".
 * This comprises all tasks concerning the specific socket connection, this is:
 * <ul>
 * <li>Managing the socket</li>
 * <li>Serializing content for communication</li>
 * <li>Sending requests</li>
 * <li>Interpret replies</li>
 * </ul>
 *
 */
public class Connection {
	
	
	/**
	 * The first character of every message names its type.
	 */
	protected static final char MSG_TYPE_INIT = 'I';
	protected static final char MSG_TYPE_STATE = 'S';
	protected static final char MSG_TYPE_REQUEST = 'R';
	protected static final char MSG_TYPE_EXIT = 'E';
	protected static final char MSG_TYPE_CHECK_PROTOCOL_VERSION = 'C';
	/**
	 * Compared for exact equality with the server's answer in init().
	 */
	protected static final String PROTOCOL_VERSION = "ISREProtocol 1.2";
		
	/**
	 * Message types used to negotiate the encoding of the socket communication.
	 */
	private static final char MSG_TYPE_INPUT_ENCODING = 'A';
	private static final char MSG_TYPE_OUTPUT_ENCODING = 'O';
	private static final char MSG_TYPE_ENCODING_TRUE = 'T';
	
	// Delimiter in protocol, not allowed in data
	// must be an 8 bit char!
	/**
	 * The delimiter in the protocol to separate the fields of a message. Messages themselves
	 * are terminated by a 0x00 byte; a 0x01 byte in the data is sent as 0x01 0x01 and a 0x00
	 * byte in the data is sent as 0x01 0x02.
	 */
	protected static final char DELIMITER = '#';
	
	// Encoding for reading and writing data to the socket
	private static final String SOCKET_COMMUNICATION = "UTF8";
	
	// Host and port to connect to
	private String host;
	private int port;
	
	// For logging stuff we need a logger
	private Logger logger;
	
	// Idle time (in ms) after which the connection is reopened before the next use,
	// -1 disables the automatic reconnect
	private long closeTime = ISREService.DO_NOT_RECONNECT_BEFORE_USE;
	
	/**
	 * Close timeout in ms for exit(false).
	 */
	private static final int BROKEN_CLOSE_TIMEOUT = 200;
	
	/**
	 * Close timeout in ms for exit(true), set through setCloseBeforeUseAfterXMilliseconds.
	 */
	private int working_close_timeout = 3000;
	
	/**
	 * This is the default timeout used when doing a low level status call.
	 */
	private static final int DEFAULT_STATUS_TIMEOUT = 5000;

	/**
	 * This is the timeout that is used when a sendStatusFirst parameter has been specified.
	 */
	private int sendStatusFirstTimeout = 0;
	
	// timeout for init transaction (we must have a timeout for init, too)
	private static  int INIT_TIMEOUT = 5000;
	
	/**
	 * In ms; 0 means reads during executeRequest() never time out.
	 */
	private int executeRequestTimeout = 0;


	/**
	 * Set by init() and by each parsed reply; read by ensureWorkingSocket().
	 */
	private long lastSocketCommunication = 0;
	
	// Flag that controls if this connection can still be used, or
	// if it has already been closed.
	private boolean running = false;
	
	private InputStream input;
	private OutputStream output;
	
	/**
	 * Shared by all reads of this connection. When it fills, its bytes up to the last character
	 * are decoded and appended and that character starts it again, so longer replies are accepted.
	 */
	private final byte[] replyBuffer = new byte[10000];
	
	// Be reusable for better performance we reuse the buffers for
	// sending and receiving, just setting the length field to 0
	StringBuffer request = new StringBuffer();
	/**
	 * Replaced in init() and overwritten by executeRequest().
	 */
	StringBuffer reply = new StringBuffer();

	// Connection for communicating with the DSS
	private Socket socket;

	/**
	 * Passed as the retry flag of sendRequest(); !RETRY means a single attempt.
	 */
	protected static final boolean RETRY = true;
	
	
	/**
	 * Creates a connection object and prepares for communication.
	 * It is necessary to start the communication via a call to init().
	 *
	 * @param host Host to connect to
	 * @param port Port to connect to
	 * @param logger Logger for logging purposes
	 */
	public Connection(String host, int port, Logger logger) {
		
		this.host = host;
		this.port = port;
		
		this.logger = logger;
		
	}
		
	
	/**
	 * Sets the timeout for executing a request. If set to 0, the socket is blocking, timeout
	 * exceptions will never happen.
	 *
	 * @param executeTimeout Timeout for executing a request (in ms)
	 */
	public void setExecuteRequestTimeout(int executeTimeout) {
		
		this.executeRequestTimeout = executeTimeout;
		
	}


	/**
	 * Internal method for sending data via the open socket.
     *
	 * @param data The data to send.
	 * @param retry If true, the connection is reinitialized and the data is sent once more
	 * when sending fails.
	 *
	 * @throws IOException thrown if data cannot be sent. An exception is also thrown if retry
	 * is true, but the connection has a problem and could not be reopened
	 */
	protected void sendRequest(String data,
			boolean retry) throws java.io.IOException {

		try {

			// We send the UTF-8 bytes of the string
			byte[] sendData = data.getBytes(SOCKET_COMMUNICATION);
            // Example: the bytes 41 00 42 go out as 41 01 02 42, followed by the 00 terminator.
            for (int index = 0; index < sendData.length; index++) {
                // Java bytes are signed, so UTF-8 bytes 0x80 to 0xFF arrive as negative values and
                // are never escaped; only 0x00 and 0x01 are.
                int c = sendData[index];
                if (c == 0) {
                    // 0x00 is sent as 0x01 0x02
                    output.write(1);
                    output.write(2);
                } else if(c == 1) {
                    // 0x01 is sent as 0x01 0x01
                    output.write(1);
                    output.write(1);
                } else {
                    output.write(sendData[index]);
                }
            }

			// Terminate with null byte
			output.write(0);
			// Without the flush the message could stay in the 32768-byte buffer while the read for
			// its reply waits.
			output.flush();

		} catch (IOException ioException) {

			// If there is no retry, we log the error.
			if (!retry) {
				logger.log(Messages.ERROR_SENDING_DATA, ioException,
                        ISRELogger.LOGLEVEL_DEBUG, getUniqueName(), Logger.ID_UNKNOWN);

				// Rethrow the exception for error handling by the caller of this method
				throw ioException;
			}
			
			// We first log the warning... (even, if it was actually a problem during a retry. 
			// A failing retry will then be logged by the next level of this method)
			logger.log(Messages.PROBLEM_SENDING_DATA, ioException,
                    ISRELogger.LOGLEVEL_DEBUG, getUniqueName(), Logger.ID_UNKNOWN);

			// Let's try again. A connection problem resulting in an exception can only be
			// handled by reestablishing the connection. If this fails, the exception is not
			// caught by us, but thrown to the caller.
			// The failed socket is closed first, since init() replaces it and its streams.
			try {
				this.socket.close();
			} catch (IOException ex) {
			}
			init();
			// The retry passes !RETRY, so at most one reconnect and resend happens per call.
			sendRequest(data, !RETRY);
			
		}
		
	}
	
	
	/**
	 * Reads one complete, unescaped reply message from the servicer.
     *
	 * @return The reply message, including its control byte.
     *
	 * @throws IOException thrown if reply cannot be read.
	 */
	protected StringBuffer readReply() throws java.io.IOException {

		// Create a new buffer for this reply
		StringBuffer reply = new StringBuffer(50);
	
		// Read byte by byte until the terminating null byte is reached.
		int counter = 0;
		try {
			while (true) {
				// read() returns 0 to 255, or -1 at end of stream.
				int c = this.input.read();

                // end of stream reached unexpectedly
				if (c == -1) {
					String message = "Cannot read data from socket";
					throw new IOException(message);
				}

                // End of message
				if (c == 0) {  // detect 0x00
					// The 0x00 terminator itself is not stored.
					reply.append(new String(replyBuffer, 0, counter, SOCKET_COMMUNICATION));
					break;
				}

                // escaped byte
                if (c == 1) {
                    // read next byte
                    c = this.input.read();

                    // \x01 should be reproduced
                    if (c == 1) {
                        c = 1;
                    } else if (c == 2) {  // \x00 should be reproduced
                        c = 0;
                    } else { // do not accept other values
                        // c is -1 here when the stream ended right after 0x01.
                        String message = "Protocoll error: received " + c + " after 0x01 Character";
                        logger.log(message, ISRELogger.LOGLEVEL_WARN, getUniqueName(), 
                                    Logger.ID_UNKNOWN);
                        throw new IOException(message);
                    }
                }

				replyBuffer[counter] = (byte) c;
				counter++;
				if(counter >=  replyBuffer.length) {
					// The last character, up to 4 bytes from its first byte on, is carried over, so
					// a character split at the end of the buffer is decoded whole.
					int end = counter - 1;
					while (end > counter - 4 && (replyBuffer[end] & 0xC0) == 0x80) end--;
					reply.append(new String(replyBuffer, 0, end, SOCKET_COMMUNICATION));
					System.arraycopy(replyBuffer, end, replyBuffer, 0, counter - end);
					counter -= end;
				}
			}
		} catch (java.io.InterruptedIOException e) {
			String message = Messages.ERROR_RECEIVING_DATA;
			logger.log(message, ISRELogger.LOGLEVEL_WARN, getUniqueName(), Logger.ID_UNKNOWN);
			logger.log(e, ISRELogger.LOGLEVEL_DEBUG, getUniqueName(), Logger.ID_UNKNOWN);
			// The original exception is only logged at debug level; the rethrown one carries the
			// message alone.
			throw new java.io.InterruptedIOException(message);
		}
		
		return reply;
		
		
	}
	
	
	/**
	 * Initializes a connection, this means: it establishes a connection and makes all necessary
	 * init work, to ensure a consistent communication.
     *
	 * @throws IOException on any init problem.
	 *
	 */
	public synchronized void init() throws IOException {

		// Recreating Strings seems to be faster
		this.request = new StringBuffer();
		this.reply = new StringBuffer();

		this.socket = new Socket();
		SocketAddress remote = new InetSocketAddress(this.host, this.port);
		
		// Set before connect() so every handshake read in this method is bounded by INIT_TIMEOUT
		// too.
		this.socket.setSoTimeout(INIT_TIMEOUT);
		// Open a connection. We do not use the "simple" socket constructor, but
		// the connect function with a timeout.
		this.socket.connect(remote, INIT_TIMEOUT);

		this.input = new BufferedInputStream(this.socket.getInputStream(), 32768);
		this.output = new BufferedOutputStream(this.socket.getOutputStream(), 32768);

        // check the protocol version
        StringBuffer request = new StringBuffer(50);
        request.append(MSG_TYPE_CHECK_PROTOCOL_VERSION);
        request.append(PROTOCOL_VERSION);

        // Handshake sends never retry, since a retry would call init() again from inside init().
        sendRequest(request.toString(), !RETRY);

        StringBuffer reply = readReply();

        String serverProtocol = null;

        try{
        // Drops the control byte. An empty reply throws IndexOutOfBoundsException, which is turned
        // into an IOException below.
        serverProtocol = reply.substring(1);
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException){
			String message = "Wrong format of >" + reply + "<. (IndexOutOfBoundsException: " +indexOutOfBoundsException.getLocalizedMessage() + ")";
			logger.log(message, ISRELogger.LOGLEVEL_ERROR, getUniqueName(), Logger.ID_UNKNOWN);
			throw new IOException(message); 
        }
		
        // Exact string match; any other server version is refused.
        if(!serverProtocol.equals(PROTOCOL_VERSION)) {
            String message = "Invalid protocol. Client: " + PROTOCOL_VERSION +
                   ", Server: " + serverProtocol;
            logger.log(message, ISRELogger.LOGLEVEL_ERROR, getUniqueName(), Logger.ID_UNKNOWN);
            throw new IOException(message); 
        }

        this.request.setLength(0);
        this.request.append(MSG_TYPE_INPUT_ENCODING);
        this.request.append(SOCKET_COMMUNICATION);

        // No reply is read after the input encoding message. The single reply read below follows
        // the output encoding message.
        sendRequest(this.request.toString(), !RETRY);

        this.request.setLength(0);
        this.request.append(MSG_TYPE_OUTPUT_ENCODING);
        this.request.append(SOCKET_COMMUNICATION);

        sendRequest(this.request.toString(), !RETRY);
        
        String replyString = readReply().toString();

        if(replyString.charAt(0) != MSG_TYPE_ENCODING_TRUE){
        	throw new IOException("Send wrong encoding");
        }
		
		// Send an init message. For protocol consistency we have to send folder zero
		request.setLength(0);
		request.append(MSG_TYPE_INIT);
		request.append('0');
		
		sendRequest(request.toString(), !RETRY);
		
		// The reply of the init message is not evaluated.
		reply = readReply();
		// Set before status() below, which calls ensureWorkingSocket(). A time in the future keeps
		// it from calling exit() and init() again from inside init(), even with a close time of 0;
		// the status reply then sets the real time. The false passed to status() is its
		// sendStatusFirst flag, so the 5000 ms status timeout applies.
		this.lastSocketCommunication = Long.MAX_VALUE;
		
		// Set running to true, we may exit afterwards using exit().
		this.running = true;

        // send a status call to check, whether dss is really alive or fatal!
        int[] statusResult = status(0, 0, !RETRY);

        // 12 is the return code for a fatal DSS state
        if(statusResult[0] == DSSReply.RETURNCODE_FATAL){
            throw new IOException("DSS reported FATAL!");
        }

	}


	/**
	 * Internal method to send a Status request to the servicer.
     *
	 * @param firstValue First value of the status request.
     * @param secondValue Second value of the status request.
     * @param sendStatusFirst If true, the sendStatusFirst timeout is used for reading the
	 * 		  reply, otherwise the default status timeout.
     *
	 * @throws IOException on any communication problem.
	 *
	 * @return Returns an array with return code and reason from the status query.
	 */
    public synchronized int[] status(int firstValue, int secondValue,
			boolean sendStatusFirst) throws java.io.IOException {

		// Checked before ensureWorkingSocket() so a closed connection is never reopened here.
		if (!this.running) {
			throw new IOException("Exit has already been called on this connection!");
		}
		
		// Reopen the connection first if it has been idle for too long
		ensureWorkingSocket();

		StringBuffer request = new StringBuffer(30);
		request.append(MSG_TYPE_STATE);
		request.append(firstValue);
		request.append(DELIMITER);
		request.append(secondValue);
		
		sendRequest(request.toString(), RETRY);
		
		// Set the timeout for reading the reply, after the send, whose retry may have reconnected
		// with init()'s timeouts
		if (sendStatusFirst) {
			// Socket.setSoTimeout treats 0 as no timeout, and 0 is the default for
			// sendStatusFirstTimeout.
			this.socket.setSoTimeout(sendStatusFirstTimeout);
		} else {
			this.socket.setSoTimeout(DEFAULT_STATUS_TIMEOUT);
		}
		
		StringBuffer reply = readReply();

		// The reply consists of: control byte, RC#REASON
		// Determine the dispatcher status
		int delim1 = reply.toString().indexOf(DELIMITER);

        int returnCode;
        int reasonCode;

        try{
		    // The control byte comes first: for "X3#7", returnCode is 3 and reasonCode is 7. A
		    // missing '#' leaves delim1 at -1, so substring throws and an IOException is reported.
		    returnCode = Integer.parseInt(reply.substring(1, delim1));
		    reasonCode = Integer.parseInt(reply.substring(delim1 + 1));
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException){
			String message = "Wrong format of >" + reply + "<. (IndexOutOfBoundsException: " +indexOutOfBoundsException.getLocalizedMessage() + ")";
			logger.log(message, ISRELogger.LOGLEVEL_ERROR, getUniqueName(), Logger.ID_UNKNOWN);
			throw new IOException(message); 
        }
        catch (NumberFormatException numberFormatException){
			String message = "Wrong format of >" + reply + "<. (NumberFormatException: " + numberFormatException.getLocalizedMessage() + ")";
			logger.log(message, ISRELogger.LOGLEVEL_ERROR, getUniqueName(), Logger.ID_UNKNOWN);
			throw new IOException(message); 
        }


		// Updated only after a reply parsed, so a failed parse leaves the idle clock running.
		this.lastSocketCommunication = System.currentTimeMillis();
		
		// Create the return value those int array
		// Index 0 contains RC
		// Index 1 contains reason
		return new int[] {returnCode, reasonCode};
		
		
	}
	
	
	/**
	 * Ends the exchange with the "Servicer" by sending an exit message.
	 * The streams and the socket are closed in any case.
     *
	 * @param graceful If true, the longer close timeout is used for waiting for the reply,
	 * otherwise a short one.
     *
	 * @throws IOException on any communication problem.
	 */
	public synchronized void exit(boolean graceful) throws IOException {
		
		// The connection must not be used any further.
		this.running = false;
		// running is already false, so even if this send or read fails, status() and
		// executeRequest() refuse further use.
		try {
			if (graceful) {
				this.socket.setSoTimeout(this.working_close_timeout);
			} else {
				this.socket.setSoTimeout(BROKEN_CLOSE_TIMEOUT);
			}
			StringBuffer request = new StringBuffer(20);
			request.append(MSG_TYPE_EXIT);
			request.append('0');
			
			sendRequest(request.toString(), !RETRY);
			
			// The reply is read but not evaluated.
			readReply();
			
		} finally {
			// Close failures are ignored so that the socket is closed and all three fields are
			// nulled in any case, which makes isInitialized() false.
			try {
				if (this.input != null) {
					this.input.close();
				}
			} catch (IOException ex) {
			}
			this.input = null;
			try {
				if (this.output != null) {
					this.output.close();
				}
			} catch (IOException ex) {
			}
			this.output = null;

			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (IOException ex) {
			}

			this.socket = null;
			
		}
	}


	/**
	 * Method for executing a request on the DSS. 
     *
	 * @param concentrator Concentrator to start with.
	 * @param extractor Extractor to use.
	 * @param jobID Job ID of the request.
	 * @param request Data for the request
     *
     * @throws IOException on any communication problem.
     * @throws InterruptedIOException on timeout.
	 *  
	 * @return DSSReply with the result, return code and reason.
     *
	 * @see de.dalnotra.dss.core.DSSReply
	 */
	public synchronized DSSReply executeRequest(String concentrator, String extractor,
			String jobID, String request) throws IOException {
		
		if (!this.running) {
			throw new IOException("Exit has already been called on this connection!");
		}
		
		ensureWorkingSocket();
		
		// Prepare the request buffer, overwriting its previous content
		this.request.setLength(0);
		this.request.append(MSG_TYPE_REQUEST);
		// Length prefixes count UTF-16 chars, not bytes. Example: "ab", "x", "7", "q" give
		// "R2#ab#1#x#1#7#q". The request field has no length and runs to the end of the message.
		this.request.append(concentrator.length());
		this.request.append(DELIMITER);
		this.request.append(concentrator);
		this.request.append(DELIMITER);
		this.request.append(extractor.length());
		this.request.append(DELIMITER);
		this.request.append(extractor);
		this.request.append(DELIMITER);
		this.request.append(jobID.length());
		this.request.append(DELIMITER);
		this.request.append(jobID);
		this.request.append(DELIMITER);
		this.request.append(request);
		
		sendRequest(this.request.toString(), RETRY);
		
		// Set after the send, whose retry may have reconnected with init()'s timeouts. 0 blocks
		// without limit until the reply arrives.
		this.socket.setSoTimeout(executeRequestTimeout);
		
		reply = readReply();
		
		// The reply consists of:
		// control byte, RC#REASON#RESULT
		String replyString = reply.toString();
		
		// Determine the indexes of the delimiters for decoding the return code and reason.
		int delim1 = replyString.indexOf(DELIMITER);
		// Only the first two delimiters split the reply, so the result may contain '#'.
		int delim2 = replyString.indexOf(DELIMITER, delim1 + 1);

        int returnCode;
        int reasonCode;
        String result;

        try{
		    // For "X0#4#text", returnCode is 0, reasonCode is 4 and result is "text".
		    returnCode = Integer.parseInt(reply.substring(1, delim1));
		    reasonCode = Integer.parseInt(reply.substring(delim1 + 1, delim2));

		    result = reply.substring(delim2 + 1);

		    // Reached only when parsing succeeded.
		    this.lastSocketCommunication = System.currentTimeMillis();
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException){
			String message = "Wrong format of >" + reply + "<. (IndexOutOfBoundsException: " + indexOutOfBoundsException.getLocalizedMessage() + ")";
			logger.log(message, ISRELogger.LOGLEVEL_ERROR, getUniqueName(), Logger.ID_UNKNOWN);
			throw new IOException(message); 
        }
        catch (NumberFormatException numberFormatException){
			String message = "Wrong format of >" + reply + "<. (NumberFormatException: " + numberFormatException.getLocalizedMessage() + ")";
			logger.log(message, ISRELogger.LOGLEVEL_ERROR, getUniqueName(), Logger.ID_UNKNOWN);
			throw new IOException(message); 
        }
		
		
		// Return the decoded reply
		return new DSSReply(result, returnCode, reasonCode, port, host);
		
	}
	
	
	/**
	 * Returns the host the connection is connected to.
     * @return The host the connection is connected to.
	 */
	public String getHost() {
		return this.host;
	}
	
	
	/**
	 * Returns the port the connection is connected to.
     * @return The port the connection is connected to.
	 */
	public int getPort() {
		return this.port;
	}
	
	/**
	 * Sets the logger for this connection.
     *
	 * @param log Logger to be used from now on.
	 */
	public void setLogger(Logger log) {
		this.logger = log;
	}
	
	/**
	 * Unique given name for this DSS.
     *
	 * @return unique name of this connection.
	 */
	public String getUniqueName() {
		
		return getHost() + ":" + getPort();
		
	}
	
	/**
	 * Returns the version of the protocol used by this socket connection.
	 * @return the version of the protocol used by this socket connection.
	 */
	public static String getPROTOCOL_VERSION() {
		return PROTOCOL_VERSION;
	}
	

	/**
	 * Indicates if the servicer communication is initialised.
     * @return true if the servicer communication is initialised.
	 */
	public boolean isInitialized() {
		// True from init() until exit(); it does not look at running.
		return (this.socket != null);
	}
	
	
	/**
	 * Reopens the connection if it has been idle for at least the configured close time.
     *
	 * @throws IOException if the socket cannot be opened successfully.
	 */
	private void ensureWorkingSocket()
			throws java.io.IOException {

		// Measured from the last parsed reply, not from the last send.
		long timeSinceLastConnection = System.currentTimeMillis()
				- this.lastSocketCommunication;
		
		// -1 disables reconnecting; 0 reconnects before every use.
		if (this.closeTime != ISREService.DO_NOT_RECONNECT_BEFORE_USE
				&& timeSinceLastConnection >= this.closeTime) {
			logger
					.log(
							"Reconnect needed. Time since last activity >"
									+ timeSinceLastConnection + "< ms.",
							ISRELogger.LOGLEVEL_DEBUG);
			
			try {
				// exit() clears running and the socket, and init() sets both up again. Close
				// errors are only logged, but init() failures reach the caller.
				exit(true);
			} catch (java.io.IOException ex) {
				logger
						.log(
								"Exception occurred while closing socket for automatic reconnection. Probably the socket was closed by the operating system due to a long idle time. Exception: "
										+ ex.getMessage(), ISRELogger.LOGLEVEL_WARN);
			}
			init();
		}
	}


	/**
	 * Sets the time in milliseconds a socket connection is kept without communication
	 * before it is reopened on its next use.
	 * 
	 * @param closeTime idle time in ms, -1 to disable
	 * @param timeOut timeout used when closing the connection gracefully
	 */
	public void setCloseBeforeUseAfterXMilliseconds(long closeTime,
			int timeOut) {
		
		this.closeTime = closeTime;
		this.working_close_timeout = timeOut;
		
	}


	/**
	 * Sets the timeout used when connecting the DSS.
	 * 
	 * @param timeout the connect timeout in ms
	 */
	public void setConnectTimeout(int timeout) {

		// INIT_TIMEOUT is static, so this changes the connect and handshake timeout of every
		// Connection on its next init(), not just this one.
		INIT_TIMEOUT = timeout;
	}
	
	/**
	 * Sets the timeout used when executing a status query with the sendStatusFirst flag.
	 *
	 * @param timeout the timeout in ms
	 */
	public void setSendStatusFirstTimeout(int timeout) {
		
		this.sendStatusFirstTimeout = timeout;
		
	}
	
}
