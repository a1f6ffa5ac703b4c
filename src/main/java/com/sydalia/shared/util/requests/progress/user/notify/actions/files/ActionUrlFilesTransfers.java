/*
 * Transfer list for URL files. It keeps the parent's transfer entries and server attribute, but
 * uses the element url-files-transfers and reads the URL transfer list of the response.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

import org.jdom.Element;

public class ActionUrlFilesTransfers extends ActionFilesTransfers {
	
	public ActionUrlFilesTransfers() {
	}
	
	public ActionUrlFilesTransfers(Element request) throws PssInternalException {
		super(request);
	}	
	
	@Override
	public String getActionName() {
		return "url-files-transfers";
	}
	
	@Override
	public ActionsFiles getFromResponse(UserResponse response) {
		return response.getUrlFilesTransfer();
	}
}
