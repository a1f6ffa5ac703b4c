/*
 * Installs and removes an MQ instance on the component server by running pairs of scripts: a main
 * script and then an action-items script. Both action-items scripts share one input builder, which
 * fills in the MQ settings from the setup parameters. Edit repeats the full install. Every step
 * casts the setup process to SetupProcessTierMq.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessTierMq;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightMq extends InstallerComponent
      {
      public InstallerInsightMq(SetupProcess pSetupProcess, ComponentInstallation pComponentInstallation) throws PssInternalException
         {
         super(pSetupProcess, pComponentInstallation);
         }

      protected void doEdit() throws PssInternalException
         {
         doInstall();
         }

      protected void doInstall() throws PssInternalException
         {
         SetupProcessTierMq pSetupProcess = (SetupProcessTierMq) getSetupProcess();
         ScriptInput scriptInput = new ScriptInput();
         // This first install input never calls setAutoInput(false), unlike every other input in
         // this class, so it keeps ScriptInput's default setting.
         scriptInput.addLineWithoutValue(pSetupProcess.getInstanceDbServer().getInstallationFolder());
         runScriptOnComponentServer("is-mq-install", scriptInput, true, false);

         // action items
         scriptInput = getActionItemsScriptInput(pSetupProcess);
         runScriptOnComponentServer("is-mq-action-items-for-install", scriptInput, true, true);
         }

      protected void doUninstall() throws PssInternalException
         {
         SetupProcessTierMq pSetupProcess = (SetupProcessTierMq) getSetupProcess();
         // script
         DbServer dbServer = pSetupProcess.getInstanceDbServer();

         ScriptInput scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
         // The instance path is built from the DbServer name and the instance name, for example
         // "/instances/mq/db01/q1". The action-items helper uses the collector server name
         // instead.
         scriptInput.addLineWithoutValue("/instances/mq/" + dbServer.getName() + "/" + pSetupProcess.getInstanceName());
         // The agent count is added only to the uninstall script input, not to the install input.
         new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());

         runScriptOnComponentServer("is-mq-uninstall", scriptInput, true, false);
         // action items
         scriptInput = getActionItemsScriptInput(pSetupProcess);
         runScriptOnComponentServer("is-mq-uninstall-action-items", scriptInput, true, true);
         }

      /**
       * Builds the input for both action-items scripts: the installation folder, the instance area
       * path, three MQ settings and the allocated instance id.
       */
      private ScriptInput getActionItemsScriptInput(SetupProcessTierMq pSetupProcess) throws PssInternalException
         {
         ScriptInput oScriptInput = new ScriptInput();
         oScriptInput.setAutoInput(false);

         Parameters parameters = pSetupProcess.getParameters();
         oScriptInput.addLineWithoutValue(pSetupProcess.getInstanceDbServer().getInstallationFolder());
         // The trailing slash lets the keys below be joined directly, so collector "col1" and
         // instance "q1" give keys such as "/instances/mq/col1/q1/mq_home".
         String instanceAreaPath = "/instances/mq/" + pSetupProcess.getCollectorServerName() + "/" + pSetupProcess.getInstanceName() + "/";
         oScriptInput.addLineWithoutValue(instanceAreaPath);

         // The values of mq-home-directory, mq-library and mq-queue-manager-name are written under
         // the mq_home, mq_lib and mq_qmgr_name keys of the instance area.
         oScriptInput.addLine(instanceAreaPath + "mq_home", parameters.getParameterValue("mq-home-directory", true));
         oScriptInput.addLine(instanceAreaPath + "mq_lib", parameters.getParameterValue("mq-library", true));
         oScriptInput.addLine(instanceAreaPath + "mq_qmgr_name", parameters.getParameterValue("mq-queue-manager-name", true));

         // The instance id goes under a fixed path outside the instance area, so it does not
         // depend on the collector or instance name.
         oScriptInput.addLine("/transient/products/i3fp/install/properties/instance_id", pSetupProcess.getAllocatedInstanceId(true));
         return oScriptInput;
         }

      protected InstallerPriority getPriority()
         {
         return InstallerPriority.INSTALL_NORMAL;
         }

      protected int getTimeEstimationEdit() throws PssInternalException
         {
         return getTimeEstimationInstall();
         }

      protected int getTimeEstimationInstall() throws PssInternalException
         {
         // The install takes a fixed 10, and edit reuses it because edit reruns the install.
         return 10;
         }

      protected int getTimeEstimationUninstall() throws PssInternalException
         {
         return 10;
         }
      }
