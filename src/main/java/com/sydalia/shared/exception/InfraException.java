package com.sydalia.shared.exception;

import com.sydalia.shared.util.ui.UiMessage;

/**
 * general level infra exception AND SUBCLASSES of this class please see {@link PssInternalException} for further information.
 *
 */
public class InfraException extends PssInternalException {

	/**
	 * @param exception
	 * @param msg
	 */
	public InfraException(Throwable exception,String msg) {
		super(exception,msg);
	}

	/**
	 * @param message
	 */
	public InfraException(UiMessage message) {
		super(message);
	}

	/**
	 * this constructor supports the error / message parameters of UiMessage, please see documentation on this class.
	 * @param errorNumber
	 * @param defaultMessage
	 */
	public InfraException(int errorNumber, String defaultMessage) {
		// An errorNumber of -1 keeps getMessage() on defaultMessage. Any other number lets
		// getMessage() use the UiMessage text.
		super(errorNumber,defaultMessage);
	}

}
