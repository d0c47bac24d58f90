package de.dalnotra.dss.prod.utils;

/**
 * Indicates whether a DSS was really broken (communicating) or not.
 */
public class InvalidDSSException extends Exception {

	private boolean dssSeemsToBeBroken;

	/**
	 * The cause is handed to Exception, and the flag cannot change afterwards.
	 */
	public InvalidDSSException(Throwable t, boolean dssSeemsToBeBroken){
		super(t);
		this.dssSeemsToBeBroken = dssSeemsToBeBroken;
	}

	public boolean isDssSeemsToBeBroken(){
		return this.dssSeemsToBeBroken;
	}

}
