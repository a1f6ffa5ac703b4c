/*
 * Stops Foresight from being requested without PW. When "install-foresight" is true and
 * "install-pw" is false, it reports an error naming the PW focal type as required by the Foresight
 * focal type. Both flags are added as scopes, and the whole check is skipped when
 * "component-still-active" is true.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class EntryForesightFocalRequiredComponents extends EntryRequiredComponent {

	public EntryForesightFocalRequiredComponents(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("install-pw");
		addScope("install-foresight");
	}

	@Override
	protected void execute() throws PssInternalException {
		// An absent "component-still-active" counts as false, so a missing value never skips the
		// check.
		if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false)) {
			return;
		}

		ComponentInstallationType focalType = RegisteredProductForesight.TYPE_FOCAL;
		// For example, install-foresight true with install-pw false reports the error; both true,
		// or install-foresight false, reports nothing.
		if (getParameters().getParameterValueAsBoolean("install-foresight", true)
				&& !getParameters().getParameterValueAsBoolean("install-pw", true)) {
			provideError(RegisteredProductPw.TYPE_FOCAL, focalType);
		}
	}
}
