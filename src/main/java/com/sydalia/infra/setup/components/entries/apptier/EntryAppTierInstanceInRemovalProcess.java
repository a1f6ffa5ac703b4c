/*
 * Guards edits of an existing instance. In edit mode, at DEPENDENCIES priority, it passes the
 * process's database instance id to EntityInstance.verifyInstanceExists, and it is scoped to the
 * proxy, the instance name and the server name.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierInstanceInRemovalProcess extends CollectionEntryNoResponse
{
  public EntryAppTierInstanceInRemovalProcess(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("detected-proxy-id");
    addScope("instance-name");
    // The cast assumes the process is a SetupProcessAppTier; any other process makes the
    // constructor throw ClassCastException.
    addScope(((SetupProcessAppTier)setupProcess).getInstanceServerNameParameterName());
  }

  @Override
  protected boolean runInMode(SetupMode setupMode) throws PssInternalException
  {
    if (setupMode instanceof SetupModeEdit)
    {
      return true;
    }
    
    return false;
  }
  
  @Override
  public void setDone(boolean done, boolean simulate)
  {
    // A simulated run never records this entry as done, so it is left undone for the real run.
    if (simulate)
    {
      return;
    }
    super.setDone(done, simulate);
  }
  
  @Override
  protected void execute() throws PssInternalException
  {
    SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
    
    EntityInstance.verifyInstanceExists(setupProcessAppTier.getDbInstance().getId(), true, false);
  }
  
  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.DEPENDENCIES;
  }
}
