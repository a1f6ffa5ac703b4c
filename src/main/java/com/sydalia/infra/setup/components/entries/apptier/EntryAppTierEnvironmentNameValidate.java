/*
 * Checks the syntax of "environment-name" through EntityEnvironment.validateName. The entry is
 * optional, runs at SYNTAX priority, and any rejection comes as the exception thrown by that call.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierEnvironmentNameValidate extends CollectionEntryNoResponse
{
  public EntryAppTierEnvironmentNameValidate(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("environment-name");
  }

  @Override
  protected boolean isMandatory() throws PssInternalException
  {
    return false;
  }
  
  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SYNTAX;
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // The name is read from the collected parameters, so the check applies to whatever value
    // detection or the user left in "environment-name".
    EntityEnvironment.validateName(getParameters().getParameterValue("environment-name", true));
  }
}
