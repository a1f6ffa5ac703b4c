/*
 * Edit and install both run the same routine, which works only when the "other-monitor-method"
 * parameter equals the remote method, ignoring case. In that case it runs the is-tcp-resolve
 * script for the instance DbServer and stores a kernel-device value and an IP list as setup
 * parameters whose keys end in that server's name. Otherwise install stores nothing. Uninstall
 * runs its two scripts only for the local method, and the install time estimate follows the same
 * remote check.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightOther extends InstallerComponent
      {
      public InstallerInsightOther(SetupProcess pSetupProcess, ComponentInstallation pComponentInstallation) throws PssInternalException
         {
         super(pSetupProcess, pComponentInstallation);
         }

      protected void doEdit() throws PssInternalException
         {
         doInstall();
         }

      protected void doInstall() throws PssInternalException
         {
         SetupProcessAppTierOther setupProcess = (SetupProcessAppTierOther) getSetupProcess();
         // Assumes this installer only runs under SetupProcessAppTierOther; another process type
         // fails this cast.
         DbServer dbServer = setupProcess.getInstanceDbServer();

         String monitorMethod = setupProcess.getParameters().getParameterValue("other-monitor-method", true);

         // With any value other than the remote method, install and edit return without running a
         // script or setting a parameter.
         if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString()))
            {
            //is-tcp-resolve
            ScriptInput scriptInput = new ScriptInput();
            scriptInput.setAutoInput(false);
            scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
            // The script gets the installation folder and then the server's full name with a
            // leading slash, for example "/db01" for full name "db01". The parameter keys below
            // use getName instead.
            scriptInput.addLineWithoutValue("/" + dbServer.getFullName());

            ScriptInstallation scriptInstallation = runScriptOnComponentServer("is-tcp-resolve", scriptInput, true, true);

            ComplexParameter parameter;
            if (scriptInstallation.isRunScriptRequired())
               {
               // An empty result list is rejected here, because the first result is read next.
               if (scriptInstallation.getScriptResults().size() == 0)
                  throw new InfraException(null, "missing detected data in script is-tcp-resolve result");

               // Only the first result supplies the kernel device, and it must be a
               // ScriptResultDetect or the cast fails. The whole result list still goes into the
               // IP parameter.
               ScriptResultDetect result = (ScriptResultDetect) scriptInstallation.getScriptResults().getFirst();

               // The key is suffixed with the server name, so for name "db01" it becomes
               // "detected-network-kernel-device_db01".
               getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbServer.getName(), result.getDetectedValue());
               //create complex parameter
               parameter = new ComplexParameter("detected-network-ips_" + dbServer.getName(), scriptInstallation.getScriptResults(),
                     "products/insight/hosts/" + dbServer.getName() + "/ips", "ip", null);
               }//need run
            else
               {
               // When isRunScriptRequired is false, fixed defaults are stored instead: "/dev/tcp"
               // as the device and a single IP of 127.0.0.1.
               getSetupProcess().getParameters().setParameter("detected-network-kernel-device_" + dbServer.getName(), "/dev/tcp");
               //create complex parameter
               parameter = new ComplexParameter("detected-network-ips_" + dbServer.getName(), "ip", "127.0.0.1");
               }

            // Both branches assign the parameter, so it is stored whichever way the script check
            // went.
            getSetupProcess().getParameters().setParameter(parameter);
            }//monitoring remotely
         }//do install

      protected void doUninstall() throws PssInternalException
         {
         SetupProcessAppTierOther setupProcess = (SetupProcessAppTierOther) getSetupProcess();
         DbServer dbServer = setupProcess.getInstanceDbServer();

         // The script input is built before the monitor method is checked, so it goes unused
         // unless the method is local.
         ScriptInput scriptInput = new ScriptInput();
         scriptInput.setAutoInput(false);
         scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
         new InsightInstallerUtilities().addAmountOfAgents(scriptInput, getComponentInstallation());

         String monitorMethod = setupProcess.getParameters().getParameterValue("other-monitor-method", true);

         if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()))
            {
            // Both scripts receive the same ScriptInput object, and the uninstall script runs
            // before its action-items script.
            runScriptOnComponentServer("is-other-uninstall", scriptInput, true, false);
            runScriptOnComponentServer("is-other-uninstall-action-items", scriptInput, true, true);
            }//monitoring locally
         }//do uninstall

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
         SetupProcessAppTierOther setupProcess = (SetupProcessAppTierOther) getSetupProcess();
         String monitorMethod = setupProcess.getParameters().getParameterValue("other-monitor-method", true);

         // The remote method gives 5 and anything else gives 0, matching doInstall, which does
         // work only for the remote method.
         if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString()))
            return 5;
         else return 0;
         }

      protected int getTimeEstimationUninstall() throws PssInternalException
         {
         // Uninstall reports 10 whatever the monitor method is, even though it runs scripts only
         // for the local method.
         return 10;
         }
      }
