/*
 * Chooses the default "environment-name" for a tier setup when neither defaults nor parameters
 * hold one. An environment of the process's proxy whose name starts with "Default" is reused;
 * otherwise the first free name in the sequence Default, Default_<alias>, Default_<alias>_1 and so
 * on is created as an environment on that proxy and offered.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

/**
 * environment name - default value.
 */
public class EntryTierApplication extends CollectionEntryDetectList {
	public EntryTierApplication(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("login-user-id");
		addScope("detected-proxy-id");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "environment-name";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// A name already given stops here, so nothing is created.
		String environmentName = getFromDefaultsOrParameters(getRequiredField(), /*defaultsOnly*/false);
		if (environmentName != null)
			return;
		String name = getProxyDefaultEnvironment(getSetupProcess().getProxy());
		getDefaults().setDefaultValue(getRequiredField(), name);
	}

	private String getProxyDefaultEnvironment(DbProxy dbProxy) throws PssInternalException {
		Iterator<DbEnvironment> it = DbEnvironments.loadByProxy(dbProxy).iterator();
		while (it.hasNext()) {
			DbEnvironment env = it.next();
			// Prefix match; the first such environment in load order wins.
			if (env.getName().startsWith("Default"))
				return env.getName();
		}

		// try "Default", then "Default_<alias>", then "Default_<alias>_<n>" until a free name is found
		String name = "Default";
		int index = 0;
		String alias = new EnhancedString(dbProxy.getAlias()).replaceAll(".", "_");
		while (true) {
			// The lookup takes no proxy, so a name used on any proxy counts as taken.
			DbEnvironment env = DbEnvironment.loadByName(name, /*verifyFound*/false);
			if (env == null) {
				new EntityApplication(name).add(dbProxy, null, true, true);
				return name;
			}
			// Trace: pass 0 tests Default and sets Default_<alias>; pass 1 tests that and sets
			// Default_<alias>_1; pass 2 gives _2. The loop ends only when a name is free.
			name = "Default_" + alias;
			if (index > 0)
				name += "_" + index;
			index++;
		}
	}
}
