/*
 * Rebuilds one setup process from the command-line settings and parameters, loads its parameters
 * in extricate mode, drops the non-user ones, and saves what remains to an output file whose name
 * is built from the process's display name.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverExtricate extends DriverRunThroughMainLocally
{
	
	////////////////////////////////////////////////////////////////////////
	//      Logic
	////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void doWorkOnMainJvm()throws PssInternalException
	{
		SetupParameters parameters = ScriptDriver.getSetupParameters(getArguments());
		SetupProcess process = (new FactorySetupProcess()).produce(parameters, null);
				
		// Parameters are loaded in full before the non-user ones are removed, so the saved file
		// holds only user parameters.
		process.loadParameters(LoadPasswords.EXTRICATE, true);
		process.removeNonUserParameters();
		
		String processName = process.getNiceName();
		// The display name becomes part of a file name, so spaces turn into underscores and both
		// backslash and slash into '$'; for example "App Tier/x" gives "App_Tier$x".
		processName =  new EnhancedString(processName).replaceAll(" ", "_");
		processName = new EnhancedString(processName).replaceAll("\\","$");
		processName = new EnhancedString(processName).replaceAll("/","$");
		
		process.getParameters().saveToFile(getOutputFile("parameters_"+processName));
	}

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		// The driver declares its own accepted arguments before the base class adds its own.
		getArguments().addValidArgument("settingsfile");
		getArguments().addValidArgument("output-file");
		getArguments().addValidArgument("parametersfile");
		getArguments().addValidArgument("parameter");
		super.addValidArguments();
	}

}
