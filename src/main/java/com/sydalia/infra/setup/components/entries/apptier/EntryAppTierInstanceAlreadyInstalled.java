/*
 * Stops an install when the target instance already exists. It runs only in install mode at
 * DEPENDENCIES priority, looks up the server by detected proxy and server name, then the instance
 * by server, technology and name, and throws error 11350 if both are found. A server operation
 * mode that allows rerun skips the check.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierInstanceAlreadyInstalled extends CollectionEntryNoResponse
{
  public EntryAppTierInstanceAlreadyInstalled(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("detected-proxy-id");
    SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)setupProcess;
    addScope("instance-name");
    // The server-name parameter is named by the process, so the scope follows whichever parameter
    // that process uses.
    addScope(setupProcessAppTier.getInstanceServerNameParameterName());
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.DEPENDENCIES;
  }
  
  @Override
  protected boolean runInMode(SetupMode setupMode) throws PssInternalException
  {
    // A null mode also yields false, since instanceof is false for null.
    if (setupMode != null && setupMode instanceof SetupModeInstall)
    {
      return true;
    }
    
    return false;
  }

  @Override
  protected void execute() throws PssInternalException
  {
    if (ServerOperationMode.produce(getParameters()).isAllowRerun())
    {
      return;
    }

    SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
    
    DbServer dbServer = DbServer.loadByProxyAndName(setupProcessAppTier.getProxy(), setupProcessAppTier.getInstanceServerName(), true, false);
    // With no server on this proxy there can be no instance on it, so the install may proceed.
    if (dbServer == null)
    {
      return;
    }
    
    // The lookup is also keyed by technology, so an instance of the same name under another
    // technology on the same server does not block.
    DbInstance dbInstance =
        DbInstance.loadByServerTechnologyAndName(dbServer, setupProcessAppTier.getInstanceTechnology(),
            setupProcessAppTier.getInstanceName(), false, false);
    if (dbInstance == null)
    {
      return;
    }
    
    InfraException infraException = new InfraException(null, "instance already installed");
    infraException.setErrorNumber(11350);
    throw infraException;
  }
}
