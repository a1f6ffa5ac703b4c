/*
 * Size list for URL files. It keeps the parent's ActionFileSize entries but uses the element name
 * url-files-sizes and reads the URL size list from the response.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

import org.jdom.Element;

public class ActionUrlFilesSizes extends ActionFilesSizes {

	public ActionUrlFilesSizes() {
	}
	
	public ActionUrlFilesSizes(Element request) throws PssInternalException {
		super(request);
	}	
	
	@Override
	protected Class<? extends ActionFile> getFileClass() {
		return ActionFileSize.class;
	}
	
	@Override
	public String getActionName() {
		return "url-files-sizes";
	}
	
	@Override
	public ActionsFiles getFromResponse(UserResponse response) {
		// Reads the URL list of the response, not the plain size list the parent reads.
		return response.getUrlFilesSize();
	}

}
