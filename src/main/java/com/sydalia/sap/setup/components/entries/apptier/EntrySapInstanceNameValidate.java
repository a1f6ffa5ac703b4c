/*
 * Adds a uniqueness check for SAP system names to the base instance-name validation. The check
 * runs only in install mode, and not when the operation mode allows a rerun. It then fails if an
 * SAP instance with the entered name already exists under the current proxy. The added scope ties
 * this validation to the detected proxy.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

@SuppressWarnings("serial")
public class EntrySapInstanceNameValidate extends EntryInstanceNameValidate {

	public EntrySapInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	@Override
	protected void execute() throws PssInternalException{
		DbInstance instance;
		InfraException iex;

		// The base validation always runs first, and any exception from it stops the SAP-specific
		// check.
		super.execute();
		// Only installs are checked. Other setup modes accept an existing name.
		if(!(getSetupProcess().getMode() instanceof SetupModeInstall)){
			return;
		}
		// When a rerun is allowed, an existing instance with the same name is accepted.
		if(ServerOperationMode.produce(getParameters()).isAllowRerun()){
			return;
		}
		// The lookup is scoped to the process proxy and the SAP technology, so the same name under
		// another proxy or technology does not count as a duplicate.
		instance = DbInstance.loadByProxyAndName(getSetupProcess().getProxy(), RegisteredProductSap.TECHNOLOGY_SAP,getParameters().getParameterValue("instance-name", true), false, false);
		if(instance != null){
			iex = new InfraException(null, "this system name already exists");
			// Error number 17673 carries the name as its system-name parameter.
			iex.setErrorNumber(17673);
			iex.setParameter("system-name", getParameters().getParameterValue("instance-name", true));
			throw iex;
		}
	}

}
