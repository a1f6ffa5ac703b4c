/*
 * Carries communication failures and records, from the cause, whether they were a timeout or a
 * connect error, stored as string flags in the parent's internal data. The timeout flag survives
 * repeated wrapping, while the connect flag is set only when the direct cause is a
 * CommunicationIOException reporting one.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InterruptedIOException;

/**
 * 
 * @precise.simpleApi
 * 
 *        Generally used as an internal wrapper - thrown by common methods in
 *        this package.
 * 
 */
public class CommunicationException extends PssInternalException {

	protected static final String CONNECT_ERROR = "my_connect_error";
	protected static final String UNKNOWN_HOST_ERROR = "unknown_host_error";
	protected static final String CONNECT_TIMEOUT_ERROR = "connect_timeout_error";
	protected static final String TIMEOUT_ERROR = "timeout_error";

	/**
	 * @param s
	 *            Error message
	 * @param e
	 *            inherited exception
	 */
	public CommunicationException(String s, Throwable e) {
		// The parent takes the cause first and the message second; flags are inherited only
		// through this constructor.
		super(e, s);
		inheritCheck(e);
	}

	/**
	 * @param s
	 *            Error message
	 */
	public CommunicationException(String s) {
		super(s);
	}

	public CommunicationException() {
	}

	private void inheritCheck(Throwable e) {
		if (isTimeoutError(e)) {
			setIsTimeout();
		}
		if (e instanceof CommunicationIOException) {
			CommunicationIOException ce = (CommunicationIOException) e;
			if (ce.isConnectError()) {
				setInternalData(CONNECT_ERROR, "true");
			}
		}
	}

	public void setIsTimeout() {
		setInternalData(TIMEOUT_ERROR, "true");
	}

	/**
	 * Reports the timeout flag, so it is true for timeouts as well as interrupts.
	 */
	public boolean isInterrupted() {
		if (getInternalData(TIMEOUT_ERROR) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Static so it can classify any Throwable, including ones that are not
	 * CommunicationExceptions.
	 */
	public static boolean isTimeoutError(Throwable e) {
		if (e instanceof InterruptedException) {
			return true;
		}

		if (e instanceof InterruptedIOException) {
			return true;
		}

		if (PssInternalException.getInternalData(e, TIMEOUT_ERROR) != null) {
			return true;
		}

		return false;
	}
}
