package com.fenrerix.core.app;

/**
 * Throw this exception when you object to a shutdown of the application.
 */
public class ShutdownVetoException extends RuntimeException {

	/**
	 * Unchecked, so shutdown listeners can throw it without declaring it.
	 */
	public ShutdownVetoException() {
		super();
	}

	public ShutdownVetoException(final String message) {
		super(message);
	}

	public ShutdownVetoException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ShutdownVetoException(final Throwable cause) {
		super(cause);
	}

}
