/*
 * Notification that shows a message together with the allowed buttons. Because it builds on the
 * buttons request, the user-action element holds the buttons XML first and then the message.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class NotifyRequestMessageNotification extends NotifyRequestWithButtons {

	private UiMessage m_message;
	
	public NotifyRequestMessageNotification(UiButtons allowedButtons, UiMessage message) {
		super(allowedButtons);
		m_message = message;
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		Element result = super.toXml();
		// The message XML is built with error as its name argument.
		result.addContent(m_message.toXml("error"));
		return result;
	}

}
