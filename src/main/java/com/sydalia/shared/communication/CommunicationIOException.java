package com.sydalia.shared.communication;

import java.io.IOException;

/**
 * The reason we wrote this class is that IOException
 * is a parent of all types of exceptions: file errors,
 * network errors, etc.
 * In this class we can distinguish the connect errors only.
 */
public class CommunicationIOException extends IOException {

	/**
	 * true when the exception is a connect error
	 */
	private boolean m_connectError=false;
	/**
	 * true when the exception is an apache error
	 */
	private boolean m_apacheError=false;

	/**
	 * Both flags start false and are only set through their setters.
	 */
	public CommunicationIOException(String s){
		super(s);
	}
	
	public void setConnectError(boolean flag){
		m_connectError = flag;
	}

	public boolean isConnectError(){
		return m_connectError;
	}

	public void setApacheError(boolean flag){
		m_apacheError = flag;
	}

	public boolean isApacheError(){
		return m_apacheError;
	}
}
