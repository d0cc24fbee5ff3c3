/*
 * Unchecked exception thrown when the tools API, or one of its resources, cannot be reached or
 * returns nothing usable.
 */
package com.ixlalor.certeurope.ra.api.common;

public class UnReachableToolsApiException extends RuntimeException {
	
	private static final long serialVersionUID = 8554004047856845543L;

	public UnReachableToolsApiException() {
		super();
	}
	
	public UnReachableToolsApiException(String message) {
        super(message);
    }
}
