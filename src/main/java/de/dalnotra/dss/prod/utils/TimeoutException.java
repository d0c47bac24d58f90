/*
 * An IOException subtype built only from a message text, so callers can catch it apart from other
 * I/O errors.
 */
package de.dalnotra.dss.prod.utils;

import java.io.IOException;

public class TimeoutException extends IOException {
	
	public TimeoutException(String text){
		super(text);
	}

}
