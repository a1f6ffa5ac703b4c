/*
 * Notification request that lists the buttons the user may press. It appends the buttons XML to
 * the user-action element, and the message and dialog requests extend it to add more children.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiButtons;

import org.jdom.Element;

public class NotifyRequestWithButtons extends NotifyRequest {

	private UiButtons m_allowedButtons;
	
	public NotifyRequestWithButtons(UiButtons allowedButtons) {
		m_allowedButtons = allowedButtons;
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		Element result = super.toXml();
		result.addContent(m_allowedButtons.toXml());
		return result;
	}
}
