/*
 * Holds the host, port and connection count for one DSS installation, and checks the numbers on
 * construction.
 */
package de.dalnotra.dss.prod;

public class ConnectionHolder {
	private int connectionAmount = 1;
	
	private String host=null;
	private int port=0;
	
	/**
	 * Port 0 passes because only negative ports are rejected; amount must be at least 1; host is
	 * not checked and may be null.
	 */
	public ConnectionHolder(String host, int port, int amount) {
		super();
		
		if (port<0) {
			throw new IllegalArgumentException("port parameter has to be a positive integer");
		}
		
		if (amount<=0) {
			throw new IllegalArgumentException("amount parameter has to be a positive integer greater than 0");
		}
		
		this.host=host;
		this.port=port;
		this.connectionAmount = amount;
	}
	
	public int getConnectionAmount() {
		return this.connectionAmount;
	}

	public String getHostname() {
		return this.host;
	}
	
	public int getPort() {
		return this.port;
	}
}
