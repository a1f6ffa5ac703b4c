/*
 * Collects required fields across several action items and asks the user for all of them in one
 * grouped dialog. Callers first add each field and item pair; a field whose name matches one
 * already added joins that connection instead of creating a new one. getAllFieldsFromUser then
 * builds one dialog element per connection, sends the dialog through the GuiApi and turns the
 * reply into SetupParameters.
 */
package com.sydalia.infra.actionitem.core.field;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestPredefinedDialog;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

import org.jdom.Element;

public class ActionItemRequiredFieldConnections {
	/**
	 * Keeps insertion order, which is the order in which the fields appear in the dialog.
	 */
	private LinkedList<ActionItemRequiredFieldConnection> m_connections = new LinkedList<ActionItemRequiredFieldConnection>();

	public void add(ActionItemRequiredField field, ActionItem item) throws PssInternalException {
		ActionItemRequiredFieldConnection newConnection = new ActionItemRequiredFieldConnection(field, item);
		EnhancedList<ActionItemRequiredFieldConnection> connections = new EnhancedList<ActionItemRequiredFieldConnection>(m_connections);
		// Looks up a connection equal to the new one, i.e. one whose field has the same name; e.g.
		// adding field user for item A and then for item B leaves one connection holding both
		// items.
		ActionItemRequiredFieldConnection existing = connections.get(newConnection);
		if (existing == null)
			m_connections.addLast(newConnection);
		else
			existing.addItem(item);
	}

	/**
	 * The dialog is needed only in batch mode under a GUI, and only when the connections together
	 * hold at least one item; every other case returns false.
	 */
	private boolean isRequired(boolean batchMode, GuiApi guiApi) throws PssInternalException {
		if (!batchMode)
			return false;
		if (!GuiApi.isGuiMode(guiApi))
			return false;
		if (m_connections.size() == 0)
			return false;

		ActionItems items = new ActionItems();
		for (ActionItemRequiredFieldConnection connection : m_connections)
			items.add(connection.getItems(), true);
		if (items.getSize() <= 0)
			return false;

		return true;
	}

	public SetupParameters getAllFieldsFromUser(boolean	batchMode,
			                                    GuiApi guiApi,
			                                    UiLanguage				language,
			                                    String					userId) throws PssInternalException {
		if (!isRequired(batchMode, guiApi))
			return new SetupParameters();

		UiMessage message = new UiMessage(11609);
		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
		buttons.add(ButtonType.CANCEL);
		
		Element dialogData = new Element("main");
		// existingParameters is passed as null, so nothing is pre-filled from earlier parameters;
		// defaults come only from static defaults or detect scripts.
		for (ActionItemRequiredFieldConnection connection : m_connections)
			dialogData.addContent(
					connection.getXmlDialog(
					userId, 
					guiApi, 
					language,
					null));

		NotifyRequest userRequest =
			new NotifyRequestPredefinedDialog(
					buttons,
					message,
					"action-items-fields-grouped",
					dialogData
				);

		UserResponse userResponse =
			guiApi.signalUserAction(
					userRequest,
					null
				);

		// Any button other than OK, including Cancel, is reported to the GuiApi as a process abort
		// carrying an InfraException.
		if (!userResponse.getButton().equals(ButtonType.OK))
			guiApi.signalProcessAbort(new InfraException(null, "canceled grouped parameters"));

		SetupParameters result = new SetupParameters();
		// The result holds exactly the parameters returned in the user's reply.
		result.setParameters(userResponse.getParameters());
		return result;
	}
}
