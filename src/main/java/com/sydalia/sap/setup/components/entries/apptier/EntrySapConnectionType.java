/*
 * Supplies the table of SAP connection types offered for selection, one row per type with its
 * code, its text in the UI language and its logon-group flag. When no value is set, the field
 * defaults to the custom-application type, and editing may change the choice.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntrySapConnectionType extends CollectionEntryDetectTable
{
	public EntrySapConnectionType(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void buildTable() throws PssInternalException
	{
		UiLanguage language = new UiLanguage(getParameters());
		
		// Column names line up with the addRow arguments below: the code sits under the required
		// field name, the localized label under that name plus "-display", and the flag under
		// "sap-logon-group-enabled".
		setNames(getRequiredField(), getRequiredField() + "-display", "sap-logon-group-enabled");
		
		for (SapConnectionType sapConnectionType : SapConnectionType.getAllTypes())
		{
			// The boolean is stored as the text "true" or "false" because each row cell is a
			// string.
			addRow(sapConnectionType.getCode(), sapConnectionType.getResourceText(language), Boolean.toString(sapConnectionType.isUseLogonGroup()));
		}
		
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		getDefaults().setDefaultValue(getRequiredField(), SapConnectionType.CUSTOM_APPLICATION);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sap-connection-type";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
