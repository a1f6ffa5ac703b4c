/*
 * Checks "apptier-name" at SYNTAX priority with EntityAppTier.validateName against the instance
 * technology. When the server operation mode allows rerun, the name is accepted unchecked.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityAppTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierNameValidate extends CollectionEntryNoResponse
{
  public EntryAppTierNameValidate(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("apptier-name"); 
  }
  
  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SYNTAX;
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // The mode is produced from the same parameters, so a rerun setup bypasses the name rules
    // entirely. This matches the rerun skip in EntryAppTierInstanceAlreadyInstalled.
    if (ServerOperationMode.produce(getParameters()).isAllowRerun())
    {
      return;
    }
    
    SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
    
    String apptier = getParameters().getParameterValue("apptier-name", true);
    EntityAppTier.validateName(apptier, null, setupProcessAppTier.getInstanceTechnology());
  }
  
}
