/*
 * Runs the remote collector uninstall script for the current tier's database instance, while
 * install, edit and delete do nothing. doUninstall picks a collector server, builds script input
 * naming that collector and the instance, invokes the script against the collector and then
 * reports five units of progress.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerJ2eeRemoteActionItems extends InstallerProcess {

  public InstallerJ2eeRemoteActionItems(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  @Override
  protected int getTimeEstimationInstall() throws PssInternalException {
    return 0;
  }

  @Override
  protected int getTimeEstimationUninstall() throws PssInternalException {
    // Matches the five units that doUninstall reports through progressReportCompleted once the
    // script has run.
    return 5;
  }

  @Override
  protected int getTimeEstimationEdit() throws PssInternalException {
    return 0;
  }

  @Override
  protected InstallerPriority getPriority() throws PssInternalException {
    return InstallerPriority.INSTALL_NORMAL;
  }

  @Override
  protected void doInstall() throws PssInternalException {
  }

  @Override
  protected void doEdit() throws PssInternalException {
  }

  @Override
  protected void doUninstall() throws PssInternalException {
    // The cast expects a SetupProcessTier; any other process type fails here with a
    // ClassCastException.
    SetupProcessTier setupProcessTier = (SetupProcessTier) getSetupProcess();
    DbProxy dbProxy = setupProcessTier.getProxy();
    DbInstance instance = setupProcessTier.getDbInstance();

    // Looks up the remote collector installations registered under this proxy.
    DbInstallations dbCollectors = DbInstallations.loadByProxyAndType(dbProxy, RegisteredProductJ2ee.INSTALLATION_REMOTE_COLLECTOR, false);
    DbServer dbCollector;
    // With no collector installed, the focal server takes its place; with several, only the first
    // one returned is used.
    if (dbCollectors.size()==0){
      // no remote collector - fall back to the focal server
      dbCollector = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);
    } else {
      // found - use collector
      dbCollector = dbCollectors.getFirst().getServer();
    }
    
    ScriptInput input = new ScriptInput();
    input.setAutoInput(false);

    // These four keyed lines give the script the collector host and folder, and the server and
    // name of the instance it acts for.
    input.addLine("collector-server", dbCollector.getName());
    input.addLine("collector-folder", dbCollector.getInstallationFolder());
    input.addLine("instance-server", instance.getServer().getName());
    input.addLine("instance-name", instance.getName());

    // The script runs on the chosen collector server, and the component installation ties it to
    // the remote collector type on that server.
    ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcessTier, "je-jr-uninstall", input, dbCollector);

    ComponentInstallation componentInstallation = new ComponentInstallation(RegisteredProductJ2ee.TYPE_REMOTE_COLLECTOR, dbCollector);
    
    scriptInstallation.setComponentInstallation(componentInstallation);
    scriptInstallation.invoke();
    // If invoke throws, this line is never reached and no progress is reported.
    setupProcessTier.progressReportCompleted(5, "j2ee script");
  }

  @Override
  protected void doDelete() throws PssInternalException {
  }

}
