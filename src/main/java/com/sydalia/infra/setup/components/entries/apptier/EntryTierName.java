/*
 * Offers a default "apptier-name" when the defaults hold none, chosen by public static helpers
 * from the environment name and the instance technology.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTierName extends CollectionEntryDetectList {
	public EntryTierName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("login-user-id");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "apptier-name";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// Only defaults are consulted; a value present only in parameters does not stop a default
		// being set.
		String apptierName = getDefaults().getParameterValue(getRequiredField());
		if (apptierName != null)
			return;
		
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		
		apptierName = getDefaultApptierName(process);
		getDefaults().setDefaultValue("apptier-name", apptierName);
	}
	
	public static String getDefaultApptierName(SetupProcessTier process) throws PssInternalException {
		// verifyExists is false, so an unset environment name arrives as null and yields the base
		// name.
		return getDefaultApptierName(process.getParameters().getParameterValue("environment-name", false), 
				process.getInstanceTechnology());
	}
	
	public static String getDefaultApptierName(String environmentName, TechnologyCode technologyCode) throws PssInternalException {
		// The technology's resource text is the base name, kept when there is no environment name
		// or no such environment.
		String defaultName = technologyCode.getResourceTextSafe();
		if (environmentName == null)
			return defaultName;
		
		DbEnvironment dbEnvironment = DbEnvironment.loadByName(environmentName, /*verifyFound*/false);
		if (dbEnvironment == null)
			return defaultName;
		
		// If a tier with the base name already exists in the environment, that name is reused.
		DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment, defaultName, /*verifyFound*/false);
		if (dbAppTier != null)
			return defaultName;
		
		DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, technologyCode);
		// Otherwise the first tier of this technology in the sorted list supplies the name; an
		// empty list falls back to the base name.
		if (dbAppTiers.size() > 0)
			return dbAppTiers.getFirst().getName();
		
		return defaultName;
	}
}
