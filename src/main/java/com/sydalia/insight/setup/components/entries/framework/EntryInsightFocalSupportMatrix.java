/*
 * Support-matrix check for the focal insight installation type, built on the base variant whose
 * server parameter is optional. It is tied to the install-insight flag and checks the machine
 * named by insight-server-machine-name, which EntryInsightFocalServer fills by default from the pw
 * server name.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightFocalSupportMatrix extends EntrySupportMatrixForServerParameterOptional
{
	public EntryInsightFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		// install-insight is the same flag that EntryInsightFocalInstall defaults to true.
		super(setupProcess,"install-insight");
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductInsight.TYPE_FOCAL;
	}

    @Override
    public String getServerParameterName() throws PssInternalException
    {
        // The check reads this parameter name, not pw-server-machine-name, although both usually
        // hold the same machine.
        return "insight-server-machine-name";
    }
}
