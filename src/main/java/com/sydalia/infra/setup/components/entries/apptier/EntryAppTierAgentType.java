/*
 * Supplies the "agent-type" value for the app-tier setup by detecting one field. An SDK technology
 * overrides the detection with its own type, and every other technology falls back to the
 * inherited detection.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierAgentType extends CollectionEntryDetectOneField
{
  public EntryAppTierAgentType(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("setup-process");
  }

  @Override
  protected String getValue() throws PssInternalException
  {
    SetupProcessAppTier processAppTier = (SetupProcessAppTier)getSetupProcess();
    
    // The cast on the next line is reached only when the instance technology is a
    // TechnologyCodeSdk, so it cannot fail there.
    if (processAppTier.getInstanceTechnology() instanceof TechnologyCodeSdk)
    {
      TechnologyCodeSdk codeSdk = (TechnologyCodeSdk)processAppTier.getInstanceTechnology();
      return codeSdk.getSdkTechnololgyType();
    }
    else
    {
      return super.getValue();
    }
  }
  
  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "agent-type";
  }
}
