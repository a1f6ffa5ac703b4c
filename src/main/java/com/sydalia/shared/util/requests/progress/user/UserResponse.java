/*
 * Parses a client reply element into the pressed button, the parameters and four file-action
 * parts, each built from the same element and exposed through getters. Building it also constructs
 * an ActionRestart with the api and the result element. That object is not kept, so any restart
 * happens as a side effect of the constructor.
 */
package com.sydalia.shared.util.requests.progress.user;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.actions.ActionRestart;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesSizes;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesTransfers;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionUrlFilesSizes;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionUrlFilesTransfers;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.ButtonType;

import org.jdom.Element;

public class UserResponse {

	private ButtonType m_button;
	private Parameters m_parameters;
	private ActionFilesTransfers m_filesTransfer;
	private ActionFilesSizes m_filesSize;
	private ActionUrlFilesTransfers m_urlFilesTransfer;
	private ActionUrlFilesSizes m_urlFilesSize;

	public UserResponse(Element userResponse, GuiApi api, Element resultForUser) throws PssInternalException {
		m_button = ButtonType.getFromXml(userResponse);
		m_parameters = new Parameters(userResponse, true);
		m_filesTransfer = new ActionFilesTransfers(userResponse);
		m_filesSize = new ActionFilesSizes(userResponse);
		m_urlFilesTransfer = new ActionUrlFilesTransfers(userResponse);
		m_urlFilesSize = new ActionUrlFilesSizes(userResponse);
		// ActionRestart runs last, so it runs only after every other part was parsed without
		// throwing.
		new ActionRestart(userResponse, api, resultForUser); // this all what is needed to perform restart
	}

	/**
	 * GuiInteractiveWrapper.invoke reads this to choose between abort, retry, skip, ignore and the
	 * other buttons.
	 */
	public ButtonType getButton() {
		return m_button;
	}

	public Parameters getParameters() {
		return m_parameters;
	}

	public ActionFilesTransfers getFilesTransfer() {
		return m_filesTransfer;
	}

	public ActionFilesSizes getFilesSize() {
		return m_filesSize;
	}

	public ActionUrlFilesTransfers getUrlFilesTransfer() {
		return m_urlFilesTransfer;
	}

	public ActionUrlFilesSizes getUrlFilesSize() {
		return m_urlFilesSize;
	}

}
