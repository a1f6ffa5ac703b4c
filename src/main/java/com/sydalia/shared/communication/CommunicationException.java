package com.sydalia.shared.communication;

import com.sydalia.shared.exception.PssInternalException;

import java.io.InterruptedIOException;

/**
 * a communication error.
 * when its cause is an InterruptedException or an InterruptedIOException
 * (for example a timeout in one of the communication processes which wrote to the pipe)
 * it is marked as interrupted.
*/
public class CommunicationException extends PssInternalException {

	/**
	 * Keys for the internal data of PssInternalException; a non-null value under a key means the
	 * flag is set.
	 */
	protected static final String CONNECT_ERROR="my_connect_error";
	protected static final String UNKNOWN_HOST_ERROR="unknown_host_error";
	protected static final String CONNECT_TIMEOUT_ERROR="connect_timeout_error";

	/**
	 * we set it to true if we got an InterruptedException
	 * or InterruptedIOException.
	 */
	protected boolean m_interrupted=false;

	public CommunicationException(final String s, final Throwable e) {
		super(e, s);
		// Only the constructor with a cause copies its state; the other constructors start not
		// interrupted.
		inheritCheck(e);
    
	}

	public CommunicationException(String s) {
	super(s);
	}

	public CommunicationException() {
		super();
	}

	/**
	 * takes the interrupted state or the connect error flag from the cause
	 * @param e
	 */
	private void inheritCheck(final Throwable e){
		if(e instanceof InterruptedException){
			m_interrupted=true;
		}else if(e instanceof InterruptedIOException){
			m_interrupted=true;
		}else if(e instanceof CommunicationException){
			CommunicationException ce=(CommunicationException)e;
			m_interrupted=ce.isInterrupted();
		}else if(e instanceof CommunicationIOException){
			CommunicationIOException ce=(CommunicationIOException)e;
			if(ce.isConnectError()) {
				setInternalData(CONNECT_ERROR,"true");
			}
		}
	}

	/**
	 * marks this exception as interrupted
	 */
	public void setInterrupted(){
		m_interrupted=true;
	}

	public boolean isInterrupted(){
		return m_interrupted;
	}

	/**
	 * given an exception, check if it was the result of time out
	 * i.e. an interrupted exception
	 * and we were in the communication.
	 * @param e
	 * @return true if e is an interrupted CommunicationException
	 */
	public static boolean isTimeoutError(Throwable e){
		// A bare InterruptedIOException is not a timeout here; it must first be wrapped in a
		// CommunicationException.
		if(!(e instanceof CommunicationException)){
			return false;
		}
		CommunicationException communicationException = (CommunicationException)e;
		return communicationException.isInterrupted();
	}
}
