package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * A base class for setup drivers
 * Setup drivers gets input from CLI arguments, run setup with a setup request
 * and reports information to CLI users returning from setup.
 * 
 *
 */
public class DriverSetup extends ScriptDriver {


	protected SetupParameters getParameters() throws PssInternalException {
		return getSetupParameters(getArguments());
	}		
	
	/**
	 * Add valid input arguments
	 * Child classes must override this function to add input arguments and to call the parent class function 
	 */
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument ("parametersfile");
		getArguments().addValidArgument ("parameter");
		getArguments().addValidArgument ("internal-action-items-auto-mode");
		super.addValidArguments();
	}
	
	/**
	 * Do the driver work
	 */
	@Override
	public void doWork() throws PssInternalException {

		SetupParameters parameters = getParameters();
		ActionItems items = SetupProcess.produceAndRunWithRequest (parameters, null, getUserId(), false);
		actionItemsReport (items);
	}
	
	
	/**
	 * Permission should be checked as a stage of setup
	 */
	@Override
	protected boolean isPermissionsCheckRequired() {
		return false;
	}	
	
}
