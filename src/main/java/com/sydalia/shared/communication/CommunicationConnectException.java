/*
 * Marks communication failures as connect, unknown-host or connect-timeout errors by storing flags
 * in the exception's internal data, and sorts any Throwable by those flags or by its Java type.
 * Building one always sets the connect flag, and the two setters add the finer flags.
 */
package com.sydalia.shared.communication;

import com.sydalia.shared.exception.PssInternalException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 *  the flag my_connect_error is set accordingly, and then retrieved by
 *  {@link #isConnectError(Throwable)}.
 */
public class CommunicationConnectException extends CommunicationException {

	public static final int ERROR_CONNECT_TIMEOUT = 17734;

	public CommunicationConnectException(String msg, Exception e) {
		super(msg, e);

		setInternalData(CONNECT_ERROR, "true");
	}

	public void setUnknownHostError() {
		setInternalData(UNKNOWN_HOST_ERROR, "true");
	}

	public void setConnectTimeoutError() {
		setInternalData(CONNECT_TIMEOUT_ERROR, "true");
	}

	/**
	 * A CommunicationIOException also counts, through its own flag, because it is an IOException
	 * and has no internal data.
	 */
	public static boolean isConnectError(Throwable e) {
		if( e instanceof PssInternalException )  {
			PssInternalException ee = (PssInternalException)e;
			if( ee.getInternalData(CONNECT_ERROR)!=null )
				return true;
		}
		if( e instanceof CommunicationIOException )  {
			CommunicationIOException ee = (CommunicationIOException)e;
			if( ee.isConnectError() )
				return true;
		}
		return false;
	}
	public static boolean isUnknownHostError(Throwable e) {
		if( e instanceof PssInternalException )  {
			PssInternalException ee = (PssInternalException)e;
			if( ee.getInternalData(UNKNOWN_HOST_ERROR)!=null )
				return true;
		}
		// A plain UnknownHostException counts even without a flag.
		if (e instanceof UnknownHostException)
			return true;

		return false;
	}


	/**
	 * Any SocketTimeoutException counts here whether flagged or not; only the presence of the flag
	 * is tested, never its "true" value.
	 */
	public static boolean isConnectTimeOutException(Throwable e) {
		if( e instanceof PssInternalException )  {
			PssInternalException ee = (PssInternalException)e;
			if( ee.getInternalData(CONNECT_TIMEOUT_ERROR)!=null )
				return true;
		}
		if (e instanceof SocketTimeoutException)
			return true;

		return false;
	}
}
