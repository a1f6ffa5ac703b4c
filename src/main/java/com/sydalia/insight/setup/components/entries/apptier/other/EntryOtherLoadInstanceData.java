/*
 * Prefills the defaults of the current Other setup from an existing instance named by
 * other-copy-instance-id. execute first clears the Other-specific defaults. It then builds a
 * separate SetupProcessAppTierOther and seeds it with the source instance's name, server machine
 * name and proxy alias. That process loads its stored parameters, including passwords, and the
 * result is copied into this entry's defaults. An empty copy id, or a name not found under the
 * current proxy, leaves the defaults cleared.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Load instance data from an existing instance into the defaults
 */
public class EntryOtherLoadInstanceData extends CollectionEntryNoResponse
{
	private static final String COPY_ID = "other-copy-instance-id";

	public EntryOtherLoadInstanceData(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope(COPY_ID);
		addScope("detected-proxy-id");
	}

	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// The caller's flag is replaced with false, so the scope parameters are never forced to be
		// mandatory for this entry.
		return super.isScopeExist(false);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.HIGH;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// Clearing happens before any early return, so choosing an empty copy id also wipes the
		// values of an earlier copy.
		this.removeDefaults();
		SetupProcessAppTierOther process = (SetupProcessAppTierOther)getSetupProcess();
		// A separate process with fresh empty parameters loads the source instance, so the current
		// process's own parameters are not touched.
		SetupProcessAppTierOther otherProcess = new SetupProcessAppTierOther();
		otherProcess.init(new SetupParameters(),null);
		String copyInstance = process.getParameters().getParameterValue(COPY_ID,true);
		// An empty id means no source instance was chosen.
		if(copyInstance.equals(""))
		{
			return;
		}
		DbInstance dbInstance = DbInstance.loadByProxyAndName(process.getProxy(),
				RegisteredProductInsight.TECHNOLOGY_OTHER, copyInstance, true,false);

		if(dbInstance == null)
		{
			return;
		}
		// These three values identify the stored instance that loadParameters reads back.
		otherProcess.getParameters().setParameter("instance-name",dbInstance.getName());
		otherProcess.getParameters().setParameter("instance-server-machine-name",dbInstance.getServer().getName());
		otherProcess.getParameters().setParameter("proxy-alias",dbInstance.getServer().getProxy().getAlias());
		otherProcess.loadParameters(LoadPasswords.FULL,true);

		// The loaded values become defaults of this entry, not committed parameters.
		this.getDefaults().setParametersFromUser(otherProcess.getParameters(),true,true);
	}

	/**
	 * A field not listed here keeps the value from an earlier copy when the new source does not
	 * set it.
	 */
	private void removeDefaults() throws PssInternalException
	{
		getDefaults().removeDefaultValue("other-apptier-type");
		getDefaults().removeDefaultValue("other-protocol-type");
		getDefaults().removeDefaultValue("other-monitor-ports");
		getDefaults().removeDefaultValue("other-monitor-method");
		getDefaults().removeDefaultValue("other-static-ports");
		getDefaults().removeDefaultValue("other-dynamic-ports-include-programs");
		getDefaults().removeDefaultValue("other-dynamic-ports-exclude-programs");
		getDefaults().removeDefaultValue("other-remote-servers");
	}
}
