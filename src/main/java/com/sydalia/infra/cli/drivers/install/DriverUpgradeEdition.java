/*
 * Upgrades the installed edition from the command line. It checks that it is running on the main
 * server, then runs the upgrade logic with the license file, installation path and current user
 * id. It then applies the same license, reports the returned action items, and restarts the local
 * agent.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.general.DriverApplyLicense;
import com.sydalia.infra.edition.UpgradeEditionLogic;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

public class DriverUpgradeEdition extends ScriptDriver
{
    @Override
    protected  void addValidArguments () throws PssInternalException
    {
        getArguments().addValidArgument("installation-cd-path");
        getArguments().addValidArgument("internal-action-items-auto-mode");
        getArguments().addValidArgument("license-file");
        super.addValidArguments();
    }

    @Override
    public void doWork() throws PssInternalException
    {
        // Must run on the main server.
        MainInformation.verifyMainServer();
        // Both paths are required, so a missing one fails before any upgrade work starts.
        String fileName = getArguments().getArgument("license-file", true);
        String installationCdPath = getArguments().getArgument("installation-cd-path", true);
        // A user id that is not a decimal integer throws NumberFormatException here, before the
        // upgrade begins.
        int userId = Integer.parseInt(getUserId());

        // The same license file path goes to the upgrade logic and is later applied by
        // DriverApplyLicense.
        UpgradeEditionLogic upgradeEditionLogic = new UpgradeEditionLogic(null, installationCdPath, userId, fileName);
        ActionItems actionItems = upgradeEditionLogic.doWork();

        // The license is applied only after the upgrade logic returns; an exception there leaves
        // it unapplied.
        DriverApplyLicense.applyLicense(fileName);
        actionItemsReport(actionItems);

        CliLogger.infoToScreen("Restarting Precise FocalPoint");
        // Restart comes last, after the action items are reported.
        new LocalInfraAgent().restart(0, false);
    }
}
