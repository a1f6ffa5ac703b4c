/*
 * Runs with no user prompt and checks the user's oa-rac-instances value against the list
 * EntryOaRacInstances builds for the current instance and server, through
 * ComplexParameter.verifyCollection. Building that list also resets the other entry's default.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOaRacInstancesVerify extends CollectionEntryNoResponse
{

  public EntryOaRacInstancesVerify(SetupProcess setupProcess)
      throws PssInternalException
  {
    super(setupProcess);
    addScope("oracle-instance-name");
    addScope("collector-server-machine-name");
    addScope("oa-rac-instances");

  }

  @Override
  protected void execute() throws PssInternalException
  {
    ComplexParameter selected = (ComplexParameter) getParameters().getParameter("oa-rac-instances", true);
    // Uses the first registered EntryOaRacInstances; the expected list is rebuilt on each call,
    // not cached.
    EntryOaRacInstances racInstances = getEntries().getFirstEntryByClass(EntryOaRacInstances.class);
    selected.verifyCollection(racInstances.getComplexParameter());
  }
}
