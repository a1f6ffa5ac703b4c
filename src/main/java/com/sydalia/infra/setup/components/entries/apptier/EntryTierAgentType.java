/*
 * Supplies the "agent-type" value for a tier setup: when the process's instance technology is a
 * code SDK, the SDK object's type is returned, otherwise the inherited one-field detection
 * decides.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.shared.exception.PssInternalException;

/**
 * technology type to use during installation.
 */
public class EntryTierAgentType extends CollectionEntryDetectOneField {
	public EntryTierAgentType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("setup-process");
	}

	@Override
	protected String getValue() throws PssInternalException {
		// Assumes the process given to the constructor is a SetupProcessTier; another kind of
		// process makes this cast throw ClassCastException.
		SetupProcessTier setupProcessAppTier = (SetupProcessTier) getSetupProcess();
		if (setupProcessAppTier.getInstanceTechnology() instanceof TechnologyCodeSdk) {
			TechnologyCodeSdk codeSdk = (TechnologyCodeSdk) setupProcessAppTier.getInstanceTechnology();
			return codeSdk.getSdkTechnololgyType();
		}
		// A null technology fails the instanceof test and also lands here.
		return super.getValue();
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "agent-type";
	}
}
