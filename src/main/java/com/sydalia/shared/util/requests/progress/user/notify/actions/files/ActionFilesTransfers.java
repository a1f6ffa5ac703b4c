/*
 * File-action list for transfers. It uses the files-transfers element and ActionFileTransfer
 * entries, and reads the transfer list of a UserResponse.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

import org.jdom.Element;

public class ActionFilesTransfers extends ActionsFiles {
	
	public ActionFilesTransfers() {
	}
	
	public ActionFilesTransfers(Element request) throws PssInternalException {
		super(request);
	}

	@Override
	public String getActionName() {
		return "files-transfers";
	}

	@Override
	protected Class<? extends ActionFile> getFileClass() {
		return ActionFileTransfer.class;
	}

	@Override
	public ActionsFiles getFromResponse(UserResponse response) {
		return response.getFilesTransfer();
	}

	@Override
	public Element toXml() throws PssInternalException {
		Element result = super.toXml();
		// A new SiteConfigParms is created on every call to supply the server attribute. That
		// attribute sits on the list element, not on each file.
		result.setAttribute("server", new SiteConfigParms().getI3FPServerAddress());
		return result;
	}
}
