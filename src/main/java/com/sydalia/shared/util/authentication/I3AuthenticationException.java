/*
 * Wraps a failure in the login exchange with its cause and message, and asks
 * CommunicationConnectException whether it counts as a connect error.
 */
package com.sydalia.shared.util.authentication;

import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.PssInternalException;

public class I3AuthenticationException extends PssInternalException {
	public I3AuthenticationException(Throwable cause, String msg){
		super(cause, msg);
	}
	public boolean isConnectError(){
		return CommunicationConnectException.isConnectError(this);
	}
}
