/*
 * Applies the support-matrix check for the alerts focal component type to the server named by
 * "alerts-server-machine-name". "install-alerts" is passed to the optional base class as the
 * parameter that governs this check.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsFocalSupportMatrix extends EntrySupportMatrixForServerParameterOptional
{
	public EntryAlertsFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, "install-alerts");
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductAlertsFocal.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException
	{
		return "alerts-server-machine-name";
	}
}
