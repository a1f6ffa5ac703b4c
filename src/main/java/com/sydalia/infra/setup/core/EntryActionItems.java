package com.sydalia.infra.setup.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * Collection entry that returns action items information to the GUI.
 */
public class EntryActionItems extends CollectionEntryDetectOneField
{
    /**
     * Name of the action item parameter.
     */
    public static final String ACTION_ITEMS = "action-items"; //$NON-NLS-1$

    /**
     * Action items.
     */
    private ActionItems m_items;

    /**
     * Ctor.
     * 
     * @param process
     *            A given process.
     * @param items
     *            The action items.
     * @throws PssInternalException
     */
    public EntryActionItems(SetupProcess process, ActionItems items)
        throws PssInternalException
    {
        // The process is handed to the base entry. A null process is never passed;
        // addActionItemsForGuiInResponse uses a dummy process instead.
        super(process);
        m_items = items;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return ACTION_ITEMS;
    }

    /**
     * Fills the "action-items" field from the stored items, rendered in the language taken from
     * the current parameters.
     */
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        // The text uses the old format. Callers reading the field must expect that layout.
        String value = m_items.getTextOldFormat(language, true);
        getDefaults().setDefaultValue(getRequiredField(), value);
    }

    /**
     * Adds action item information in GUI response, using a dummy process and
     * new defaults.
     * 
     * @param actionItems
     *            The items.
     * @param response
     *            The response.
     * @throws PssInternalException
     */
    public static void addActionItemsForGuiInResponse(ActionItems actionItems, Element response)
        throws PssInternalException
    {
        SetupProcess dummyProcess = new SetupProcessDummy(null);
        EntryActionItems entry = new EntryActionItems(dummyProcess, actionItems);
        // handleDefaults writes into getDefaults(), so a fresh Defaults must be attached before
        // invoke().
        entry.setDefaults(new Defaults());
        response.addContent(entry.invoke());
    }
}
