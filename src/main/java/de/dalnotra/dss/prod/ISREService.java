/*
 * Builds one pool of protocol connections for each configured DSS and hands all pools to one
 * dispatch strategy. Requests, status queries, connection checks and settings are then forwarded
 * to that strategy. Validation, shutdown checks and logging happen here before forwarding. The
 * service keeps three pieces of state of its own: the block timeout, the send-status-first flag
 * and a shutdown flag. The expected order is to construct the service, optionally configure it,
 * and then issue requests or status calls. After that, call exit once; any later request, status
 * query or exit throws IOException.
 */
package de.dalnotra.dss.prod;

import de.dalnotra.dss.core.DSSReply;
import de.dalnotra.dss.prod.dispatchStrategies.DispatchStrategy;
import de.dalnotra.dss.prod.dispatchStrategies.FirstUntilBusyDispatchStrategy;
import de.dalnotra.dss.prod.dispatchStrategies.FirstUntilFailureDispatchStrategy;
import de.dalnotra.dss.prod.dispatchStrategies.RoundRobinDispatchStrategy;
import de.dalnotra.dss.prod.serviceProtocols.PossibleMultipleExecutionServiceProtocol;
import de.dalnotra.dss.prod.serviceProtocols.ServiceProtocol;
import de.dalnotra.dss.prod.serviceProtocols.SingleExecutionServiceProtocol;
import de.dalnotra.dss.prod.utils.Connection;
import de.dalnotra.dss.prod.utils.InvalidDSSException;
import de.dalnotra.dss.prod.utils.Logger;
import de.dalnotra.dss.prod.utils.Messages;
import de.dalnotra.dss.prod.utils.Pool;

import java.io.IOException;
import java.util.Locale;

public class ISREService {

	private static final String VERSIONNUMBER = "V1.4b";
	/**
	 * Dispatch strategy codes accepted by the main constructor; any other value is rejected only
	 * after every pool has been built.
	 */
	public static final int DISPATCH_ROUND_ROBIN = 10;
	public static final int DISPATCH_FIRST_UNTIL_BUSY = 11;
	public static final int DISPATCH_FIRST_UNTIL_FAILURE = 12;

	/**
	 * Service protocol codes; each connection in every pool is created with the chosen protocol,
	 * and any other code aborts construction with IllegalArgumentException.
	 */
	public static final int SERVICE_PROTOCOL_SINGLE_EXECUTION = 21;

	public static final int SERVICE_PROTOCOL_POSSIBLE_MULTIPLE_EXECUTION = 20;

	/**
	 * BLOCK_NEVER (0) and BLOCK_FOREVER (-1) are the special values setBlockTimeout accepts
	 * besides positive milliseconds; status(int,int) always passes BLOCK_NEVER.
	 */
	public final static long BLOCK_NEVER = 0l;

	public final static long BLOCK_FOREVER = -1l;

	/**
	 * Zero turns the automatic connection check off in setAutoCheckConnectionsTime.
	 */
	public final static long AUTOCHECK_NEVER = 0l;

	/**
	 * Any negative connect timeout, this one included, leaves each connection's own connect
	 * timeout unchanged.
	 */
	public final static int SOCKET_TIMEOUT_NOT_SET = -1;

	public final static int DO_NOT_RECONNECT_BEFORE_USE = -1;

	public final static int EXIT_TIMEOUT_DEFAULT = 5000;

	/**
	 * Read on every executeRequest and passed to the strategy; only setBlockTimeout changes it.
	 */
	private long blockTimeout = BLOCK_FOREVER;
        
        /**
         * Passed with every request; defaults to true and is changed only by setSendStatusFirst.
         */
        private boolean statusFirst = true;
	
	/**
	 * Wraps the caller's ISRELogger, or is a bare Logger when none is given; setLogger replaces
	 * it.
	 */
	private Logger logger = null;
	
	/**
	 * Set once by exit; afterwards executeRequest, status(int,int) and a second exit throw
	 * IOException.
	 */
	private boolean shutdown = false;
	
	/**
	 * Chosen in the constructor; it owns the pools, and each request, check and setting is
	 * forwarded to it.
	 */
	private DispatchStrategy myDispatchStrategy = null;
	
	/**
	 * One DSS with one connection, first-until-failure dispatch, single-execution protocol and the
	 * default logger.
	 */
	public ISREService (String host, int port) throws IOException {
		this(new ConnectionHolder[] {new ConnectionHolder(host, port, 1)}, DISPATCH_FIRST_UNTIL_FAILURE, SERVICE_PROTOCOL_SINGLE_EXECUTION);
	}
	
	public ISREService(ConnectionHolder[] dssConnectionInformations, int dispatchStrategy, int serviceProtocol, ISRELogger iSRElogger) {
		this(dssConnectionInformations, dispatchStrategy, serviceProtocol, iSRElogger, SOCKET_TIMEOUT_NOT_SET);
	}
	
	/**
	 * Each connection gets its connect timeout first and then its first init. Then every DSS entry
	 * becomes a Pool, and the pools go to the chosen strategy. Last, DSS entries whose init failed
	 * are marked broken. With a null logger a bare Logger is used.
	 */
	public ISREService(ConnectionHolder[] dssConnectionInformations, int dispatchStrategy, int serviceProtocol, ISRELogger iSRElogger, int connectionTimeout) {
		if (iSRElogger != null) {
			this.setLogger(iSRElogger);
		} else {
			this.logger = new Logger();
		}
		
		if (dssConnectionInformations == null || dssConnectionInformations.length == 0) {
			throw new IllegalArgumentException("You need to specify information about at least one DSS installation");
		}
		
		// Codes are logged even when unknown, so an invalid strategy still appears as "Unknown
		// (n)" before the constructor throws.
		this.writeLogHeader(dssConnectionInformations, dispatchStrategy, serviceProtocol);
		
		if (connectionTimeout >= 0) {
			this.logger.log("ConnectTimeout set to >"+connectionTimeout+"< ms.");
		}
		
		// One pool and one broken flag per configured DSS, indexed like the input array.
		Pool pools[] = new Pool[dssConnectionInformations.length];
		boolean[] brokenConnections = new boolean[dssConnectionInformations.length];
		
		for (int i = 0; i < dssConnectionInformations.length; i++) {
			brokenConnections[i] = false;
			
			this.logger.log("Connecting to " + dssConnectionInformations[i].getHostname() + ":" + dssConnectionInformations[i].getPort() + " with "+ dssConnectionInformations[i].getConnectionAmount() +" connections.", ISRELogger.LOGLEVEL_INFO);
			
			// Sized from the amount, which ConnectionHolder guarantees is at least 1, so no pool
			// is empty.
			ServiceProtocol[] cons = new ServiceProtocol[dssConnectionInformations[i].getConnectionAmount()];
			
			for (int j = 0; j < dssConnectionInformations[i].getConnectionAmount(); j++) {
				if (serviceProtocol == SERVICE_PROTOCOL_SINGLE_EXECUTION) {
					cons[j] = new SingleExecutionServiceProtocol(dssConnectionInformations[i], this.logger);
				} else if (serviceProtocol == SERVICE_PROTOCOL_POSSIBLE_MULTIPLE_EXECUTION) {
					cons[j] = new PossibleMultipleExecutionServiceProtocol(dssConnectionInformations[i], this.logger);
				} else {
					this.logger.log(Messages.ERROR_UNKNOWN_SERVICE_PROTOCOL, ISRELogger.LOGLEVEL_FATAL);
					throw new IllegalArgumentException(Messages.ERROR_UNKNOWN_SERVICE_PROTOCOL);
				}
				
				// A failing first init does not stop construction: the connection stays in its
				// pool, and the whole DSS index is flagged even if only one of its connections
				// failed.
				try {
					if (connectionTimeout >= 0) {
						cons[j].setConnectTimeout(connectionTimeout);
					}
					
					cons[j].firstInit();
				} catch (InvalidDSSException ex) {
					brokenConnections[i] = true;
				}
			}
			
			pools[i] = new Pool(cons, this.logger);
		}
		
		if (dispatchStrategy == DISPATCH_ROUND_ROBIN) {
			this.myDispatchStrategy = new RoundRobinDispatchStrategy(pools, this.logger);
		} else if (dispatchStrategy == DISPATCH_FIRST_UNTIL_BUSY) {
			this.myDispatchStrategy = new FirstUntilBusyDispatchStrategy(pools, this.logger);
		} else if (dispatchStrategy == DISPATCH_FIRST_UNTIL_FAILURE) {
			this.myDispatchStrategy = new FirstUntilFailureDispatchStrategy(pools, this.logger);
		} else {
			this.logger.log(Messages.ERROR_UNKNOWN_DISPATCH_STRATEGY, ISRELogger.LOGLEVEL_FATAL);
			// No strategy holds the pools, so their connections are closed here.
			for (int i = 0; i < pools.length; i++) {
				pools[i].stopAndExitAllConnections();
			}
			throw new IllegalArgumentException(Messages.ERROR_UNKNOWN_DISPATCH_STRATEGY);
		}

		// Flags can only be applied once a strategy exists; flag i marks pool i, for example a
		// failed init at DSS 1 marks pool 1 broken.
		for (int i = 0; i < brokenConnections.length; i++) {
			if (brokenConnections[i]) {
				this.myDispatchStrategy.markAsBroken(i);
			}
		}
		
		this.logger.log(Messages.ISRESERVICE_STARTED);
	}
	
	/**
	 * Logs the service and protocol versions, the platform and locale, each configured DSS, and
	 * readable names for both codes.
	 */
	private void writeLogHeader(ConnectionHolder[] dssConnectionInformations, int dispatchStrategy, int serviceProtocol) {
		this.logger.log(Messages.STARTING_ISRESERVICE);
		this.logger.log("ISRE-Service: " + VERSIONNUMBER);
		this.logger.log("ISRE-Protocol: "+Connection.getPROTOCOL_VERSION());
		
		this.logger.log("Operatingsystem: "+System.getProperty("os.name")+", Architecture: "+System.getProperty("os.arch"));
		this.logger.log("Java VM: "+System.getProperty("java.vendor")+", Version: "+System.getProperty("java.version"));
		this.logger.log("Language: "+Locale.getDefault().toString());
		
		for (int i = 0; i < dssConnectionInformations.length; i++) {
			this.logger.log("Configured DSS #"+i+": >"+dssConnectionInformations[i].getHostname()+":"+dssConnectionInformations[i].getPort()+"< with >"+ dssConnectionInformations[i].getConnectionAmount() +"< connections.");
		}
		
		String dispatchString = "";
		
		switch (dispatchStrategy) {
			case DISPATCH_FIRST_UNTIL_BUSY:
				dispatchString = "First until busy";
				break;
			case DISPATCH_ROUND_ROBIN:
				dispatchString = "Round Robin";
				break;
			case DISPATCH_FIRST_UNTIL_FAILURE:
				dispatchString = "First until failure";
				break;
			default:
				dispatchString = "Unknown";
				break;
		}
		
		// For example, round robin logs "Round Robin (10)" and an unknown code 99 logs "Unknown
		// (99)".
		dispatchString += " ("+dispatchStrategy+")";
		
		this.logger.log("Dispatch-Strategy: "+dispatchString);
		
		String serviceString = "";
		
		switch (serviceProtocol) {
			case SERVICE_PROTOCOL_POSSIBLE_MULTIPLE_EXECUTION:
				serviceString = "Possible multiple execution";
				break;
			case SERVICE_PROTOCOL_SINGLE_EXECUTION:
				serviceString = "Single execution";
				break;
			default :
				serviceString = "Unknown";
				break;
		}
		
		serviceString += " ("+serviceProtocol+")";
		
		this.logger.log("Service-Protocol: "+serviceString);
	}

	public ISREService (ConnectionHolder[] dssConnectionInformations, int dispatchStrategy, int serviceProtocol) {
		this(dssConnectionInformations, dispatchStrategy, serviceProtocol, null, SOCKET_TIMEOUT_NOT_SET);
	}
	
	/**
	 * Rejects any null argument with IllegalArgumentException, then forwards the request to the
	 * strategy using the current block timeout and status-first flag. Strategy IOExceptions are
	 * logged as warnings and rethrown unchanged.
	 */
	public DSSReply executeRequest(String concentrator, String extractor, String jobtype, String request) throws IOException {
		if (concentrator == null) {
			throw new IllegalArgumentException("Concentrator may not be null.");
		} else if (extractor == null) {
			throw new IllegalArgumentException("Extractor may not be null.");
		} else if (jobtype == null) {
			throw new IllegalArgumentException("Jobtype may not be null.");
		} else if (request == null) {
			throw new IllegalArgumentException("Request may not be null.");
		}
		
		// The log text is built only when logging is on, which avoids the string work otherwise.
		if (this.logger.isLogging()) {
			StringBuffer toLog = new StringBuffer(100);
			
			toLog.append(Messages.REQUEST_RECEIVED);
			toLog.append(" Values: Concentrator: >");
			toLog.append(Logger.quoteAndFlatten(concentrator));
			toLog.append("< Extractor: >");
			toLog.append(Logger.quoteAndFlatten(extractor));
			toLog.append("< jobID: >");
			toLog.append(Logger.quoteAndFlatten(jobtype));
			toLog.append("< Request: >");
			toLog.append(Logger.quoteAndFlatten(request));
			toLog.append("<.");
			
			this.logger.log(toLog.toString(), ISRELogger.LOGLEVEL_INFO);
		}
		
		// Arguments are checked and logged before this test, so a call after exit still leaves a
		// log line before it throws.
		if (this.isShutdown()) {
			this.logger.log(Messages.ISRESERVICE_IS_SHUTDOWN, ISRELogger.LOGLEVEL_FATAL);
			throw new IOException(Messages.ISRESERVICE_IS_SHUTDOWN);
		}

		DSSReply result = null;
		
		try {
			result = this.myDispatchStrategy.executeRequest(concentrator, extractor, jobtype, request, this.blockTimeout, statusFirst, true);
		} catch (IOException ex) {
			this.logger.log(Messages.ERROR_DURING_REQUEST, ex, ISRELogger.LOGLEVEL_WARN);
			throw ex;
		}
		
		return result;
	}
	
	/**
	 * Succeeds only once; a second call throws IOException without touching the strategy.
	 */
	public void exit() throws IOException {
		this.logger.log(Messages.EXIT_RECEIVED);
		
		if (this.isShutdown()) {
			this.logger.log(Messages.ISRESERVICE_IS_SHUTDOWN, ISRELogger.LOGLEVEL_FATAL);
			throw new IOException(Messages.ISRESERVICE_IS_SHUTDOWN);
		}
		
		// The flag is set before the strategy exits, so even if that exit throws, later calls see
		// the service as shut down.
		this.shutdown = true;
		this.myDispatchStrategy.exit();
		
		this.logger.log(Messages.EXIT_COMPLETE);
	}
	
	protected boolean isShutdown() {
		return this.shutdown;
	}
	
	/**
	 * Always builds a fresh Logger; a null argument leaves it without an ISRELogger. During
	 * construction the strategy is still null, so only later calls reach it.
	 */
	public void setLogger(ISRELogger iSRElogger) {
		this.logger = new Logger();
		
		if (iSRElogger != null) {
			this.logger.setISRELogger(iSRElogger);
		}
		if (myDispatchStrategy != null) {
			this.myDispatchStrategy.setLogger(this.logger);
		}
	}
	
	/**
	 * Combines a full connection check into one code. All ok gives 0; some failed but at least one
	 * ok gives 4; none ok gives 12, and so does an empty result. Example: [ok, failed, ok] gives
	 * 4.
	 */
	public int status() {
		ConnectionStatus[] status = this.checkAllConnections();
		
		int result = DSSReply.RETURNCODE_OK;
		
		boolean oneOk = false;
		
		for (int i = 0; i < status.length; i++) {
			if (status[i].isStatusOk()) {
				oneOk = true;
			} else {
				
				// Not final: a later ok entry keeps this warning, because only the all-failed case
				// raises it to fatal.
				result = DSSReply.RETURNCODE_WARNING;
			}
		}
		
		if (!oneOk) {
			result = DSSReply.RETURNCODE_FATAL;
		}
		
		return result;
	}
	
	/**
	 * Asks the strategy without blocking and returns its two-element answer, or a fallback pair
	 * when it has none.
	 */
	public int[] status(int moduleName, int taskNumber) throws IOException {
        String toLog = Messages.STATUS_RECEIVED;
		toLog += " Values: " + moduleName + " / " + taskNumber;
		logger.log(toLog, ISRELogger.LOGLEVEL_INFO);
		
        if (this.isShutdown()) {
        	this.logger.log(Messages.ISRESERVICE_IS_SHUTDOWN, ISRELogger.LOGLEVEL_FATAL);
        	throw new IOException(Messages.ISRESERVICE_IS_SHUTDOWN);
        }
       
        int result[] = myDispatchStrategy.status(moduleName, taskNumber, BLOCK_NEVER);
 
        // With no answer, the fallback depends on whether any DSS still works: [4, 3260] if one
        // does, otherwise [12, 3251].
        if (result == null) {
        	result = new int[2];
       		
        	if (myDispatchStrategy.isOneWorking()) {
        		result[0] = DSSReply.RETURNCODE_WARNING;
        		// Concatenates "32" and "60" and parses the result to 3260; the other branch
        		// likewise yields 3251.
        		result[1] = Integer.parseInt(String.valueOf(32) + "60");
        	} else {
        		result[0] = DSSReply.RETURNCODE_FATAL;
        		result[1] = Integer.parseInt(String.valueOf(32) + "51");
        	}
        }
        
        logger.log("03 Status reply: " + result[0] + " / " + result[1] + ".", ISRELogger.LOGLEVEL_DEBUG); 
        
        return result;
	}
	
	/**
	 * Logged here, then answered entirely by the strategy; status() builds its summary from this
	 * result.
	 */
	public ConnectionStatus[] checkAllConnections() {
		this.logger.log(Messages.CHECK_ALL_CONNECTIONS_RECEIVED, ISRELogger.LOGLEVEL_INFO);
		
		return myDispatchStrategy.checkAllConnections();
	}

	public void setCloseAfterTransmission(boolean value) {
		logger.log("Close after transmission mode set to >"+value+"< ms.");
		myDispatchStrategy.setCloseAfterTransmission(value);
	}

	/**
	 * idleTime may be -1 (BLOCK_FOREVER), zero or positive; the exit command timeout must be zero
	 * or more.
	 */
	public void setCloseBeforeUseAfterXMilliseconds(long idleTime, int exitCommandTimeout) {
		if (idleTime < 0 && idleTime != BLOCK_FOREVER) {
			throw new IllegalArgumentException("Close time may not be negative!");
		} else if(exitCommandTimeout < 0) {
			throw new IllegalArgumentException("Timeout may not be negative!");
		}
		
		logger.log("Close before use after X Miliseconds set to >"+idleTime+"< ms with a timeout of >"+exitCommandTimeout+"< ms.");
		myDispatchStrategy.setCloseBeforeUseAfterXMilliseconds(idleTime, exitCommandTimeout);
	}

	public void setSendStatusFirstTimeout(int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("Timeout may not be negative!");
		} else {
			logger.log("SendStatusFirstTimeout set to >"+timeout+"< ms.");
			myDispatchStrategy.setSendStatusFirstTimeout(timeout);
		}
	}

	/**
	 * Negative values throw; zero is logged as AUTOCHECK_NEVER and still forwarded, as zero, to
	 * the strategy.
	 */
	public void setAutoCheckConnectionsTime(long timeInMilliseconds) {
		if (timeInMilliseconds < 0 && timeInMilliseconds != AUTOCHECK_NEVER) {
			throw new IllegalArgumentException("Negative values are not allowed for the AutoCheckConnectionsTime!");
		}
		if (timeInMilliseconds == AUTOCHECK_NEVER) {
			logger.log("AutoCheckConnectionsTime set to AUTOCHECK_NEVER.");
		} else {
			logger.log("AutoCheckConnectionsTime set to " + timeInMilliseconds + " ms.");
		}
		myDispatchStrategy.setAutoCheckTime(timeInMilliseconds);
	}
	
        /**
         * Only stored here; it takes effect on the next executeRequest.
         */
        public void setSendStatusFirst(boolean statusFirst) {
                logger.log("SendStatusFirst set to "  + statusFirst + ".");
                this.statusFirst = statusFirst;
        }
        
	/**
	 * Accepts -1, 0 or positive milliseconds; the value is kept here and not pushed to the
	 * strategy, so only later requests use it.
	 */
	public void setBlockTimeout(long timeoutInMilliseconds) {
		if (timeoutInMilliseconds < 0 && timeoutInMilliseconds != BLOCK_FOREVER && timeoutInMilliseconds != BLOCK_NEVER) {
			throw new IllegalArgumentException("Negative values are not allowed for the BlockTimeout!");
		}
		
		if (timeoutInMilliseconds == BLOCK_NEVER) {
			logger.log("BlockTimeout set to BLOCK_NEVER.");
		} else if (timeoutInMilliseconds == BLOCK_FOREVER) {
			logger.log("BlockTimeout set to BLOCK_FOREVER.");
		} else {
			logger.log("BlockTimeout set to " + timeoutInMilliseconds + " ms.");
		}
		
		blockTimeout = timeoutInMilliseconds;
	}
	
	public void setExecuteRequestTimeout(int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("Timeout may not be negative!");
		} else {
			logger.log("ExecuteRequestTimeout set to >"+timeout+"< ms.");
			myDispatchStrategy.setExecuteRequestTimeout(timeout);
		}
	}

	/**
	 * Demo run: one DSS with one connection, a console logger and a 1 ms connect timeout, then one
	 * sample request, its reply printed, and exit; any IOException is printed.
	 */
	public static void main(String[] args) {
		try {
			ConnectionHolder[] holder = new ConnectionHolder[1];
			ISRELogger log = new ISRELogger() {
				public void log(String text, int level) {
					System.out.println(text);
				} 
			};
			holder[0] = new ConnectionHolder("dss-host.example", 10001, 1);
			ISREService test = new ISREService(holder, DISPATCH_FIRST_UNTIL_FAILURE, SERVICE_PROTOCOL_POSSIBLE_MULTIPLE_EXECUTION, log, 1);
			DSSReply reply= test.executeRequest("CSV","KV","Test","DOE;JANE;SAMPLE ST. 1;00000;SAMPLETOWN;01011900;M;0.25;RK;Arbeiter;4711;122");
			System.out.println("Reply: "+reply.getReply());
			System.out.println("Returncode: "+reply.getReturnCode());

			test.exit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
