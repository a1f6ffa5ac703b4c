/*
 * Sets up a J2EE application tier that is managed remotely. It names itself and declares no
 * components and no prerequisite processes. It adds a remote setup-mode validation entry and two
 * remote installers after the inherited ones. Parameter loading rejects the EXTRICATE password
 * mode and, before the inherited load, may fill in the collector server machine name from the
 * proxy.
 */
package com.sydalia.j2ee.setup.components.processes;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.entries.jr.EntryJ2eeRemoteSetupModeValidate;
import com.sydalia.j2ee.setup.components.installers.InstallerInstanceJ2eeRemote;
import com.sydalia.j2ee.setup.components.installers.InstallerJ2eeRemoteActionItems;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessTierJ2eeRemote
  extends SetupProcessTierRemote
{
  /**
   * Returned by getName.
   */
  public static String PROCESS_NAME = "apptier-je-remote";
  
  public TechnologyCode getInstanceTechnology()
  {
    return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
  }
  
  public String getName()
  {
    return PROCESS_NAME;
  }
  
  protected ComponentsInstallations getComponents()
    throws PssInternalException
  {
    return null;
  }
  
  protected SetupProcesses getRequiredProcesses()
    throws PssInternalException
  {
    return null;
  }
  
  public CollectionEntries getCollectionEntries()
    throws PssInternalException
  {
    CollectionEntries result = super.getCollectionEntries();
    result.addEntry(new EntryJ2eeRemoteSetupModeValidate(this));
    return result;
  }
  
  public ComponentInstallationType getCollectorType()
    throws PssInternalException
  {
    // The remote variant of the J2EE collector type.
    return RegisteredProductJ2ee.TYPE_REMOTE_COLLECTOR;
  }
  
  protected Installers getSelfInstallers()
    throws PssInternalException
  {
    Installers result = super.getSelfInstallers();
    // The instance installer is added before the action-items installer, and both come after the
    // inherited installers.
    result.addInstaller(new InstallerInstanceJ2eeRemote(this));
    result.addInstaller(new InstallerJ2eeRemoteActionItems(this));
    
    return result;
  }
  
  protected void loadSelfParameters(LoadPasswords pText, boolean pBlock)
    throws PssInternalException
  {
    // The EXTRICATE mode fails with error 11309 before any parameter is touched.
    if (pText.equals(LoadPasswords.EXTRICATE)) {
      throw new InfraException(11309, "not supported");
    }
    // The collector server is settled before the inherited load runs.
    setCollectorServer();
    super.loadSelfParameters(pText, pBlock);
  }
  
  // Falls back to the focal server as collector when the proxy has no consumer servers
  private void setCollectorServer()
    throws PssInternalException
  {
    DbProxy dbProxy = EntryProxyId.detectProxy(getParameters(), true);
    // Loads the servers reached through the detected proxy and keeps only those flagged as
    // consumers.
    DbServers dbServers = DbServers.loadByProxy(dbProxy, true, false).filterByConsumer(true);
    // If one or more consumer servers exist, collector-server-machine-name is left as it was.
    if (dbServers.size() > 0) {
      return;
    }
    getParameters().setParameter("collector-server-machine-name", RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy).getName());
  }
}
