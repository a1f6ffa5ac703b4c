/*
 * Detects instance-name, defaulting it to the OA real instance name chosen earlier.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightOaInstanceName extends CollectionEntryDetectOneField {

  public EntryInsightOaInstanceName(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("oa-real-instance-name");
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "instance-name";
  }

  @Override
  protected void handleDefaults() throws PssInternalException {
    String instanceName = getParameters().getParameterValue("instance-name", false);
    // instance-name is read as not required, so it comes back null when unset. Only then is the
    // default filled in, so a value already present is never overwritten. The real instance name,
    // in contrast, is read as required.
    if (instanceName == null) {
      String realInstanceName =
          getParameters().getParameterValue("oa-real-instance-name", true);
      getDefaults().setDefaultValue("instance-name", realInstanceName);
    }
  }

}
