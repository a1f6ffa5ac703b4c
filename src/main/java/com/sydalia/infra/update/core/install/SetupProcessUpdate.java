/*
 * Registers a setup process named "update" that is ordered last, contributes no components of its
 * own and declares no required processes.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class SetupProcessUpdate extends SetupProcess
	{
	public static final String NAME = "update";

	public String getName()
		{
		return NAME;
		}
	
	public String getNiceName() throws PssInternalException
		{
		UiLanguage language = new UiLanguage(getParameters());
		// The display name is localized through the message constant for the language derived from
		// this process's parameters.
		return new UiMessageConstants(language).getConstantSafe("IN_SETUP_PROCESS_UPDATE");
		}
	
	@Override
	protected SetupProcessPriority getPriority()
		{
		return SetupProcessPriority.LAST;
		}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
		{
		// Returning null means this process adds no component installations of its own.
		return null;
		}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
		{
		return null;
		}
	}
