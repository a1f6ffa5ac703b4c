/*
 * Copies one user-defined report from a source environment and app tier to a destination
 * environment and app tier. Five required values are read through setup parameters built from the
 * command arguments. They are passed with the caller's user id to UserDefinedReport, whose copy
 * does the work. Permission checks are off, and the required permission and resource are both
 * null.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.foresight.reports.UserDefinedReport;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;

public class DriverCopyForesightUdr extends ScriptDriver {
	private static final String SOURCE_ENVIRONMENT = "source-environment";
	private static final String SOURCE_APPTIER = "source-apptier";
	private static final String SOURCE_REPORT = "source-report";
	private static final String DESTINATION_ENVIRONMENT = "destination-environment";
	private static final String DESTINATION_APPTIER = "destination-apptier";

	@Override
    public void doWork() throws PssInternalException {
        // Values are read from setup parameters, not straight from getArguments, and each of the
        // five is requested as required.
        SetupParameters setupParameters = getSetupParameters(getArguments());
        String sourceEnvironment = setupParameters.getParameterValue(SOURCE_ENVIRONMENT, true);
        String sourceApptier = setupParameters.getParameterValue(SOURCE_APPTIER, true);
        String sourceReport = setupParameters.getParameterValue(SOURCE_REPORT, true);
        String destinationEnvironment = setupParameters.getParameterValue(DESTINATION_ENVIRONMENT, true);
        String destinationApptier = setupParameters.getParameterValue(DESTINATION_APPTIER, true);

        // The report name and the two environment/app tier pairs are passed in this order,
        // followed by the current user's id.
        UserDefinedReport udr = new UserDefinedReport(sourceEnvironment, sourceApptier, sourceReport, destinationEnvironment, destinationApptier, getUserId());
        udr.copy();
	}

    @Override
    protected boolean isPermissionsCheckRequired() {
        // With this returning false, the null permission and resource below describe no
        // requirement.
        return false;
    }

    @Override
    protected Permission getRequiredPermission() throws PssInternalException {
        return null;
    }

    @Override
    protected Resource<?> getRequiredResource() throws PssInternalException {
        return null;
    }
}
