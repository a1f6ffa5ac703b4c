/*
 * An add-on detection entry for storage. It ties the install-storage parameter to the DB2
 * symmetric mapping type, defaults the answer to false and is always enabled. Unlike the SAP inter
 * point entry, it keeps the base class priority.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2InstallStorage extends CollectionEntryDetectAddon
{
	
	public EntryDb2InstallStorage(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
	}

	@Override
	protected ComponentInstallationType getAddonType()
	{
		// Storage maps to the symmetric mapping type; there is no storage-named type.
		return RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING;
	}

	@Override
	protected String getAddonParameter()
	{
		return "install-storage";
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
        getDefaults().setDefaultValue( getRequiredField() ,  false );
	}

}
