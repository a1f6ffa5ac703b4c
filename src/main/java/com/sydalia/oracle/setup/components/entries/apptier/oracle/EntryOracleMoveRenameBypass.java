/*
 * Copies the i3 user and encrypted password into the DBA user and password parameters and sets
 * connect-as to OracleConnectAsNormal, but only when a server operation mode or an instance admin
 * mode is in effect. Each forced value is then flagged as explicitly changed in the defaults.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.connectas.OracleConnectAsNormal;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleMoveRenameBypass extends CollectionEntryNoResponse
{
	public EntryOracleMoveRenameBypass(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	@Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
		return CollectionEntryPriority.VALUES_BYPASS;
    }

	@Override
    protected void execute() throws PssInternalException
	{
		// With both modes at NONE the DBA parameters are left untouched.
		if(!isBypass())
		{
			// Not bypass. data is present.
			return;
		}

		String i3User = getParameters().getParameterValue("oracle-i3-user", true);
		String i3Password = getParameters().getParameterValue("oracle-i3-encrypted-password", true);

		setParameterAndForceDefaults("oracle-dba-user", i3User);
		setParameterAndForceDefaults("oracle-dba-encrypted-password", i3Password);
		setParameterAndForceDefaults("oracle-connect-as", new OracleConnectAsNormal());
		
		// Flagged only after all three parameters are set, so each flag refers to a value already
		// written.
		getDefaults().setExplicitChanged("oracle-dba-user");
		getDefaults().setExplicitChanged("oracle-dba-encrypted-password");
		getDefaults().setExplicitChanged("oracle-connect-as");
	}
	
	private boolean isBypass() throws PssInternalException
	{
		// Either mode other than NONE is enough; the server mode is checked first and
		// short-circuits.
		if(!ServerOperationMode.produce(getParameters()).equals(ServerOperationMode.NONE))
		{
			return true;
		}
		
		if(!InstanceAdminMode.produce(getParameters()).equals(InstanceAdminMode.NONE))
		{
			return true;
		}
		
		return false;
    }
}
