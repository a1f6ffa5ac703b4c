/*
 * Reads instance-name with no user response and passes it to setParameterAndForceDefaults.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightOaInstanceNameSet extends CollectionEntryNoResponse {

  public EntryInsightOaInstanceNameSet(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Scoped on instance-name, the single parameter it forwards.
    addScope("instance-name");
  }

  @Override
  protected void execute() throws PssInternalException {
    setParameterAndForceDefaults(getParameters().getParameter("instance-name", true));
  }
}
