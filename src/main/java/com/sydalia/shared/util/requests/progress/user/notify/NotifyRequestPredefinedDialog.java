/*
 * Message notification that also names a predefined dialog and can pass data to it. Children
 * follow the superclass order: buttons, then message, then predefined-dialog, then an optional
 * dialog-data.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

@SuppressWarnings("synthetic-access")
public class NotifyRequestPredefinedDialog extends NotifyRequestMessageNotification {

	private String m_dialogName;
	private Element m_dialogData;
	
	public NotifyRequestPredefinedDialog(UiButtons allowedButtons, UiMessage message, String dialogName, Element dialogData) {
		super(allowedButtons, message);
		m_dialogName = dialogName;
		m_dialogData = dialogData;
	}

	@Override
	public Element toXml() throws PssInternalException {
		Element result = super.toXml();
		result.addContent(new Element("predefined-dialog").setText(m_dialogName));
		// Null data adds no dialog-data element at all.
		if (m_dialogData != null) {
			Element dialogData = new Element("dialog-data");
			// removeContent detaches every child from the caller's element, because a JDOM node
			// can have only one parent. The given element is left empty, so a second toXml call
			// yields an empty dialog-data.
			dialogData.addContent(m_dialogData.removeContent());
			result.addContent(dialogData);
		}
		return result;
	}
}
