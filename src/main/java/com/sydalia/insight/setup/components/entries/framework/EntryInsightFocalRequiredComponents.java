/*
 * Dependency check for the focal insight installation. The constructor scopes the entry to the
 * install-pw and install-insight parameters. Execution reports an error linking the pw focal type
 * to the insight focal type only when insight is to be installed and pw is not.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightFocalRequiredComponents extends EntryRequiredComponent
{
	public EntryInsightFocalRequiredComponents(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("install-pw");
		addScope("install-insight");
	}

	@Override
	protected void execute() throws PssInternalException
	{
        // When the component is still active, the whole check is skipped; an absent flag counts as
        // false here.
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active",false))
        		return;

		if (!getParameters().getParameterValueAsBoolean("install-insight",true))
			return;

		// Example: install-insight true and install-pw false reaches provideError with the pw
		// focal type first and the insight focal type second. With both true, or with insight
		// false, nothing is reported.
		if (!getParameters().getParameterValueAsBoolean("install-pw",true))
			provideError(RegisteredProductPw.TYPE_FOCAL,RegisteredProductInsight.TYPE_FOCAL);
	}
}
