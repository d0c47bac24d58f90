/*
 * Callback through which the service reports text with a severity, from DEBUG (10) up to FIX
 * (100).
 */
package de.dalnotra.dss.prod;

public interface ISRELogger {
	
	public final static int LOGLEVEL_DEBUG = 10;
	public final static int LOGLEVEL_INFO = 20;
	public final static int LOGLEVEL_WARN = 40;
	public final static int LOGLEVEL_ERROR = 60;
	public final static int LOGLEVEL_FATAL = 80;
	public final static int LOGLEVEL_FIX = 100;
	
	
	public abstract void log(String logtext, int level);
}
