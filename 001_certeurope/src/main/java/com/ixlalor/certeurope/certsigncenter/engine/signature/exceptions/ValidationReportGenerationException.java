/*
 * Unchecked exception with no no-argument constructor, so every instance needs a message or a
 * cause.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

/**
 * Some error occurred while generating Validation Report
 */
public class ValidationReportGenerationException extends RuntimeException {

	private static final long serialVersionUID = -6783826746427580904L;

	public ValidationReportGenerationException(String message) {
        super(message);
    }

	public ValidationReportGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

	public ValidationReportGenerationException(Throwable cause) {
        super(cause);
    }

	/**
	 * Full RuntimeException constructor: enableSuppression and writableStackTrace can turn off
	 * suppressed-exception recording and stack trace capture.
	 */
	public ValidationReportGenerationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
