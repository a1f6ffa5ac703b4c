/*
 * Delivers the client's reply to the ErrorSignal stored in the session under "__button_monitor".
 * The reply is parsed into a UserResponse, with this request acting as the GuiApi.
 */
package com.sydalia.shared.util.requests.progress.user;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.progress.ErrorSignal;
import com.sydalia.shared.util.requests.progress.ProgressRequestSequence;

import org.jdom.Element;

/**
 * 
 * Passes the response of the external client (user) to the pending user request stored in the session.
 * 
 */
public class RequestSetUserResponse extends ProgressRequestSequence {

	@Override
	public void performRequest(Element request, Element response) throws Throwable {
		ErrorSignal errorSignal;
		try {
			// Any failure to fetch or cast the object becomes an InfraException, so a reply with
			// no pending question fails clearly.
			errorSignal = (ErrorSignal) getSessionObject("__button_monitor");
		} catch (Exception e) {
			throw new InfraException(e, "error object not found in session. Maybe you are trying to send user response when no user request was sent?");
		}
		UserResponse userResponse = new UserResponse(request, this, response);
		errorSignal.setUserResponse(userResponse);
	}
}
