/*
 * Adds the result of a connection check to a DSS entry: an ok flag and the status array, returned
 * as the same reference that was passed in.
 */
package de.dalnotra.dss.prod;

public class ConnectionStatus extends ConnectionHolder {
	private boolean statusOk=false;
	private int result[]=null;
	
	public ConnectionStatus(String host, int port, int amount, boolean status, int[] statusResult) {
		super(host, port, amount);
		
		this.statusOk=status;
		this.result=statusResult;
	}

	public boolean isStatusOk() {
		return this.statusOk;
	}

	public int[] getStatusResult() {
		return result;
	}

}
