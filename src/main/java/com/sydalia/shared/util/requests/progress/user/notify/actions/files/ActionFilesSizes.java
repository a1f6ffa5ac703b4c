/*
 * File-action list that asks for sizes. It names its element files-sizes, builds ActionFileSize
 * entries, and takes the size list from a UserResponse.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

import org.jdom.Element;

public class ActionFilesSizes extends ActionsFiles {

	public ActionFilesSizes() {
	}
	
	/**
	 * Parses the files-sizes child of the request through the base constructor.
	 */
	public ActionFilesSizes(Element request) throws PssInternalException {
		super(request);
	}	
	
	@Override
	public String getActionName() {
		return "files-sizes";
	}
	
	@Override
	protected Class<? extends ActionFile> getFileClass() {
		return ActionFileSize.class;
	}

	@Override
	public ActionsFiles getFromResponse(UserResponse response) {
		return response.getFilesSize();
	}
}
