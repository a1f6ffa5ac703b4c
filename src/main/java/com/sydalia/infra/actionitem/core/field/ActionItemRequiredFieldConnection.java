/*
 * Pairs one required field with every action item that asks for it, so that a field requested by
 * several items is shown once in the dialog. Equality and hashing delegate to the field, and hence
 * to its name.
 */
package com.sydalia.infra.actionitem.core.field;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class ActionItemRequiredFieldConnection {
	private ActionItemRequiredField m_field;
	private ActionItems m_items = new ActionItems();

	public ActionItemRequiredFieldConnection(ActionItemRequiredField field, ActionItem item) throws PssInternalException {
		m_field = field;
		addItem(item);
	}

	public void addItem(ActionItem item) throws PssInternalException {
		m_items.add(item);
	}

	@Override
	public boolean equals(Object other) {
		return equals((ActionItemRequiredFieldConnection)other);
	}

	public boolean equals(ActionItemRequiredFieldConnection other) {
		return
			m_field.equals(
				other.m_field
			);
	}

	@Override
	public int hashCode() {
		return
			m_field.hashCode();
	}

	/**
	 * With a single item, the default may come from that item's detect script; with several items,
	 * defaultStaticOnly is true, so only existing or static defaults are used and no script runs.
	 */
	public Element getXmlDialog(String userId, GuiApi guiApi, UiLanguage language, Parameters existingParameters) throws PssInternalException {
		if (m_items.getSize() == 1)
			return
				m_field.getXmlDialog(
					userId,
					m_items.getItems().getFirst(),
					guiApi,
					language,
					false,
					existingParameters
				);
		else {
			Element result = null;
			String lastDefault = null;
			boolean removeDefault = false;
			// Each pass rebuilds the dialog element for the current item, so result ends up as the
			// element of the last item, while each item's default is compared with the previous
			// one.
			for (ActionItem item : m_items.getItems()) {
				result = 
					m_field.getXmlDialog(
						userId,
						item,
						guiApi,
						language,
						true,
						existingParameters);
				String currentDefault = 
						m_field.getDefaultValue(
							userId,
							item,
							guiApi,
							language,
							true,
							existingParameters);
				if (lastDefault == null) {
					lastDefault = currentDefault;
					continue;
				}
				else {
					// items disagree on the default - offer no default at all
					if (currentDefault == null || !currentDefault.equals(lastDefault)) {
						removeDefault = true;
						break;
					}
					lastDefault = currentDefault;
				}
			}
			// Removing the default-value child keeps the field in the dialog but leaves it blank.
			if (removeDefault)
				result.removeChild(ActionItemRequiredField.DEFAULT_VALUE);
			return result;
		}
	}

	public ActionItems getItems() {
		return m_items;
	}
}
