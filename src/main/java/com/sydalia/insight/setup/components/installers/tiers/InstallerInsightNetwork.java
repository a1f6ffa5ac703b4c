/*
 * Manages a network tier that is shared by all instances on one server. Edit and install both run
 * the is-tcp-detect script and store the detected kernel device, distributed-network value,
 * physical-server value and IP list as parameters keyed by the server name. Install then runs the
 * verify, install and action-items tcp scripts only when no network installation is registered for
 * the server yet. Uninstall removes those scripts only when the registered installation has
 * exactly one instance left. Detection therefore runs before the first-on-server check, so its
 * parameters are set even when the scripts are skipped.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ListIterator;

public class InstallerInsightNetwork extends InstallerComponent
      {
      public InstallerInsightNetwork(SetupProcess pSetupProcess, ComponentInstallation pComponentInstallation) throws PssInternalException
         {
         super(pSetupProcess, pComponentInstallation);
         }

      protected void doEdit() throws PssInternalException
         {
         detectNetworkSettings();
         }

      protected void doInstall() throws PssInternalException
         {
         detectNetworkSettings();
         // Detection above has already run, so a second instance on the same server still gets its
         // parameters. Only the script installation is skipped.
         if (false == isFirstOnServer())
            return; // network tier for server already installed

         installScripts();
         }

      private boolean isFirstOnServer() throws PssInternalException
         {
         DbServer server = getComponentInstallation().getServer();
         // A null lookup result means no network installation is registered on this server, which
         // makes this instance the first.
         DbInstallation already = RegisteredProductInsight.TYPE_NETWORK.getDbInstallation(server, false, false);
         if (already == null)
            return true;
         return false;
         }

      private boolean isLastOnServer() throws PssInternalException
         {
         DbServer server = getComponentInstallation().getServer();
         DbInstallation already = RegisteredProductInsight.TYPE_NETWORK.getDbInstallation(server, true, true);
         // An instance count of exactly one means this is the last instance, so only then does
         // uninstall remove the shared scripts.
         if (already.getInstallationInstances(false).size() == 1)
            return true;
         return false;
         }

      private void installScripts() throws PssInternalException
         {
         DbServer server = getComponentInstallation().getServer();
         //is-tcp-verify
         ScriptInput scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(server.getInstallationFolder());
         // The three scripts run in the order verify, install and then action items, each with a
         // fresh input that starts with the installation folder.
         runScriptOnComponentServer("is-tcp-verify", scriptInput, true, false);

         //is-tcp-install
         scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(server.getInstallationFolder());
         // The install and action-items scripts get the same fixed "0" and "none" entries, and
         // only action items also gets "planned" set to "0".
         scriptInput.addLine("is-action-upgrade", "0");
         scriptInput.addLine("v6-i3-root", "none");
         runScriptOnComponentServer("is-tcp-install", scriptInput, true, false);

         //is-tcp-actions-items
         scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(server.getInstallationFolder());
         scriptInput.addLine("is-action-upgrade", "0");
         scriptInput.addLine("v6-i3-root", "none");
         scriptInput.addLine("planned", "0");
         runScriptOnComponentServer("is-tcp-actions-items", scriptInput, true, true);
         }

      private void detectNetworkSettings() throws PssInternalException
         {
         DbServer server = getComponentInstallation().getServer();

         //is-tcp-detect
         ScriptInput scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(server.getInstallationFolder());
         // This detection script gets the plain server name, not a slash-prefixed full name.
         scriptInput.addLineWithoutValue(server.getName());

         ScriptInstallation scriptInstallation = runScriptOnComponentServer("is-tcp-detect", scriptInput, true, true);

         ComplexParameter parameter;
         if (scriptInstallation.isRunScriptRequired())
            {
            // An empty result list fails here rather than producing an empty IP parameter.
            if (scriptInstallation.getScriptResults().size() == 0)
               throw new InfraException(null, "missing detected data in script is-tcp-detect result");

            // Every result must be a ScriptResultDetect, or the cast fails. Names are matched by
            // substring, so a name such as "eth0_kernel_device_name" counts, one result can set
            // several parameters, and a later match overwrites an earlier one under the same key.
            ListIterator<ScriptResult> results = scriptInstallation.getScriptResults().listIterator();
            while (results.hasNext())
               {
               ScriptResultDetect result = (ScriptResultDetect) results.next();
               if (result.getDetectedName().indexOf("kernel_device_name") != -1)
                  getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + server.getName(), result.getDetectedValue());
               if (result.getDetectedName().indexOf("distributed_network") != -1)
                  getSetupProcess().getParameters().setParameter("detected-distributed-network_" + server.getName(), result.getDetectedValue());
               if (result.getDetectedName().indexOf("physical_server") != -1)
                  getSetupProcess().getParameters().setParameter("detected-physical-server_" + server.getName(), result.getDetectedValue());
               }//while result

            //create complex parameter
            parameter = new ComplexParameter("detected-network-ips_" + server.getName(), scriptInstallation.getScriptResults(),
                  "products/insight/hosts/" + server.getName() + "/ips", "ip", null);
            }//need run
         else
            {
            // The fallback sets only the kernel device and the loopback IP. The
            // distributed-network and physical-server parameters are left unset.
            getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + server.getName(), "/dev/tcp");
            //create complex parameter
            parameter = new ComplexParameter("detected-network-ips_" + server.getName(), "ip", "127.0.0.1");
            }

         getSetupProcess().getParameters().setParameter(parameter);
         }

      protected void doUninstall() throws PssInternalException
         {
         // For any instance but the last, uninstall returns without running scripts, so the shared
         // tcp scripts stay for the remaining instances.
         if (!isLastOnServer())
            return;

         DbServer server = getComponentInstallation().getServer();
         //step 1, call uninstall
         ScriptInput scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(server.getInstallationFolder());
         new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());
         // Here "planned" is passed as the int 0, while the install path passes the string "0".
         scriptInput.addLine("planned", 0);
         runScriptOnComponentServer("is-istcp-uninstall", scriptInput, true, false);

         //step 2, call action items
         scriptInput = new ScriptInput();
         // The uninstall action-items script gets only the installation folder, with no agent
         // count or planned entry.
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(server.getInstallationFolder());
         runScriptOnComponentServer("is-istcp-uninstall-action-items", scriptInput, true, true);
         }

      protected InstallerPriority getPriority()
         {
         return InstallerPriority.INSTALL_NORMAL;
         }

      protected int getTimeEstimationEdit() throws PssInternalException
         {
         // Edit only runs detection, so its estimate of 5 is lower than install's 20, which also
         // covers the three script runs.
         return 5;
         }

      protected int getTimeEstimationInstall() throws PssInternalException
         {
         return 20;
         }

      protected int getTimeEstimationUninstall() throws PssInternalException
         {
         return 10;
         }
      }
