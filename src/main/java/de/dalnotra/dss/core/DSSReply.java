/*
 * Holds the outcome of one DSS request: the reply text, a return code, a reason code, and the host
 * and port that answered. Values are set only through the constructors and read through getters.
 * The return codes form a severity scale of 0, 4, 8 and 12. The three-argument constructor marks
 * the answering DSS as unknown, using port -1 and host "UNKNOWN".
 */
package de.dalnotra.dss.core;

import java.io.Serializable;

public class DSSReply implements Serializable {
	private String reply = null;
	private int returnCode = 0;
	private int reasonCode = 0;
	private int dssPort=-1;
	private String dssHostname="UNKNOWN";
	
	/**
	 * Severity rises in steps of 4; ISREService.status() returns OK, WARNING or FATAL from this
	 * scale.
	 */
	public static final int RETURNCODE_OK = 0;
	public static final int RETURNCODE_WARNING = 4;	
	public static final int RETURNCODE_ERROR = 8;
	public static final int RETURNCODE_FATAL = 12;	
	public static final int UNKNOWN_PORT = -1;
	public static final String UNKNOWN_HOSTNAME="UNKNOWN";
	
	public DSSReply(String reply, int returnCode, int reasonCode, int port, String hostName) {
		super();
		this.reply = reply;
		this.reasonCode = reasonCode;
		this.returnCode = returnCode;
		this.dssPort=port;
		this.dssHostname=hostName;
	}
	
	/**
	 * For replies not tied to a known DSS; delegates so both constructors assign the fields in one
	 * place.
	 */
	public DSSReply(String reply, int returnCode, int reasonCode) {
		this(reply,returnCode,reasonCode,UNKNOWN_PORT,UNKNOWN_HOSTNAME);
	}
	
	public String getReply() {
		return this.reply;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public String getDssHostname() {
		return dssHostname;
	}

	public int getDssPort() {
		return dssPort;
	}
	
}
