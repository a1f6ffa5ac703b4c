/*
 * Normalises "instance-server-machine-name" to lower case and writes it back at
 * VALUES_BYPASS_SERVER priority, forcing the defaults to follow the new value.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryAppTierInstanceServerNameLowerCase extends CollectionEntryNoResponse
{
  public EntryAppTierInstanceServerNameLowerCase(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("instance-server-machine-name");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    String serverName = getParameters().getParameterValue("instance-server-machine-name", true);
    serverName = EnhancedString.lower(serverName);
    // Overwriting the value under the same name means later reads see only the lower-case form,
    // e.g. "SRV01.Corp" becomes "srv01.corp".
    setParameterAndForceDefaults(new Parameter("instance-server-machine-name", serverName));
  }
  
  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.VALUES_BYPASS_SERVER;
  }
}
