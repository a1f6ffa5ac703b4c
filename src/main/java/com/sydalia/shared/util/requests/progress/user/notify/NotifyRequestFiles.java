/*
 * Notification request that carries one file-action list. The user-action element gets that list's
 * own XML, such as files-sizes or files-transfers, as its child.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;

import org.jdom.Element;

public class NotifyRequestFiles extends NotifyRequest {
	
	private ActionsFiles m_action;

	public NotifyRequestFiles(ActionsFiles action) {
		m_action = action;
	}

	@Override
	public Element toXml() throws PssInternalException {
		Element result = super.toXml();
		result.addContent(m_action.toXml());
		return result;

	}
}
