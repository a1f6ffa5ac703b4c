/*
 * Runs the OA tier scripts on the component server for one instance on that server. Install runs
 * three scripts in order (verify, install, then action items), each with a new ScriptInput whose
 * first line is the server's installation folder. Verify and install also get a transient folder
 * per instance, built from the server name and the required "instance-name" parameter. Uninstall
 * runs an uninstall script, which is given an OA instance count and the number of agents, and then
 * its own action-items script. Edit only repeats install.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightOa extends InstallerComponent
      {
      public InstallerInsightOa(SetupProcess pSetupProcess, ComponentInstallation pComponentInstallation) throws PssInternalException
         {
         super(pSetupProcess, pComponentInstallation);
         }

      protected void doEdit() throws PssInternalException
         {
         doInstall();//edit reinstalls
         }

      protected void doInstall() throws PssInternalException
         {
         // Read as a required value, like "oa-form-mode". Because it is part of the transient
         // folder, two instances on the same server get separate folders.
         String instanceName = getSetupProcess().getParameters().getParameterValue("instance-name", true);
         // Per server and instance: server "srv1" with instance "orcl" gives
         // "/transient/instances/oa/srv1/orcl".
         String transientFolder = "/transient/instances/oa/" + getComponentInstallation().getServer().getName() + "/" + instanceName;
         // Verify and install both use this transient folder; the action items use only the
         // installation folder.
         installVerify(transientFolder);
         install(transientFolder);
         installActionItems();
         }

      protected void doUninstall() throws PssInternalException
         {
         // These inputs keep ScriptInput's default auto-input setting, while the other tier
         // installers call setAutoInput(false).
         ScriptInput scriptInput = new ScriptInput();

         scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());

         // Counts OA-technology instances on this server and sends the count to the script as
         // instances left.
         int amountOfInstances = getComponentInstallation().getServer().getInstances(false).filterByTechnology(RegisteredProductOracle.TECHNOLOGY_OA).size();
         scriptInput.addLine("amount_of_instances_left_on_server", amountOfInstances);

         new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());

         // script
         runScriptOnComponentServer("is-oa-uninstall", scriptInput, true, false);

         //action items
         scriptInput = new ScriptInput();
         // The action-items input is rebuilt with only the installation folder, so the instance
         // count and agent lines go only to is-oa-uninstall.
         scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
         runScriptOnComponentServer("is-oa-uninstall-action-items", scriptInput, true, true);
         }

      private void installVerify(String transientFolder) throws PssInternalException
         {
         ScriptInput scriptInput = new ScriptInput();

         scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
         // The same transient folder is sent as a bare line and is also used as the prefix of the
         // collection mode key, so that key always lies under the folder the script receives.
         scriptInput.addLineWithoutValue(transientFolder);
         // The collection mode key sits under the transient folder; its value comes from the
         // required "oa-form-mode".
         scriptInput.addLine(transientFolder + "/oa_collection_mode", getSetupProcess().getParameters().getParameterValue("oa-form-mode", true));

         String is_j2ee_exists = "0";
         // The flag is "1" when the server has at least one J2EE collector installation, otherwise
         // "0". is_tcp_exists is always sent as "1".
         if (getComponentInstallation().getServer().getInstallations(false).filterByInstallationType(RegisteredProductJ2ee.INSTALLATION_COLLECTOR).size() > 0)
            is_j2ee_exists = "1";
         scriptInput.addLine("is_j2ee_exists", is_j2ee_exists);
         scriptInput.addLine("is_tcp_exists", "1");

         runScriptOnComponentServer("is-oa-verify", scriptInput, true, false);
         }

      private void install(String transientFolder) throws PssInternalException
         {
         ScriptInput scriptInput = new ScriptInput();

         scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
         scriptInput.addLineWithoutValue(transientFolder);

         runScriptOnComponentServer("is-oa-install", scriptInput, true, false);
         }

      private void installActionItems() throws PssInternalException
         {
         ScriptInput scriptInput = new ScriptInput();

         scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
         // The upgrade flag is fixed at "0", as in the network tier's install steps, and it is the
         // only input besides the folder.
         scriptInput.addLine("is-action-upgrade", "0");

         runScriptOnComponentServer("is-oa-action-items", scriptInput, true, true);
         }

      protected InstallerPriority getPriority()
         {
         return InstallerPriority.INSTALL_NORMAL;
         }

      /**
       * Edit runs doInstall, so its estimate is the install estimate of 15.
       */
      protected int getTimeEstimationEdit() throws PssInternalException
         {
         return getTimeEstimationInstall();
         }

      protected int getTimeEstimationInstall() throws PssInternalException
         {
         return 15;
         }

      protected int getTimeEstimationUninstall() throws PssInternalException
         {
         // Fixed at 10, whatever the number of OA instances left on the server.
         return 10;
         }
      }
