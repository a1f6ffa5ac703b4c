/*
 * An add-on detection entry for the SAP inter point component. It ties the install-sap-inter-point
 * parameter to the DB2 SAP inter point type, defaults the answer to false, always reports itself
 * enabled and runs at syntax priority.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2InstallSapInterPoint extends CollectionEntryDetectAddon
{

	public EntryDb2InstallSapInterPoint(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
	}

	@Override
	protected String getAddonParameter()
	{
		return "install-sap-inter-point";
	}

	@Override
	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductDb2.TYPE_SAP_INTER_POINT;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
        // Sets the default of whatever field the base class reports as required to false, rather
        // than leaving it unset.
        getDefaults().setDefaultValue( getRequiredField() ,  false );
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}

}
