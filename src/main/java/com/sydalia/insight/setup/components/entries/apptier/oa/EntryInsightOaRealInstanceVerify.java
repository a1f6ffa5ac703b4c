/*
 * Validates oa-real-instance-name against the allowed names. When install-insight is false the
 * only allowed name is "Other". Otherwise the allowed names are the ones detected by the
 * EntryInsightOaRealInstance entry. It runs at HIGH priority.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class EntryInsightOaRealInstanceVerify extends CollectionEntryNoResponse {

  public EntryInsightOaRealInstanceVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("detected-proxy-id");
    addScope("install-insight");
    addScope("oa-real-instance-name");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException {
    return CollectionEntryPriority.HIGH;
  }

  @Override
  protected void execute() throws PssInternalException {
    LinkedList<String> detected;
    // Insight off allows only the constant "Other", without running detection.
    if (!getParameters().getParameterValueAsBoolean("install-insight", true)) {
      detected = new LinkedList<String>();
      detected.add(EntryInsightOaRealInstance.DEFAULT_INSTANCE_NAME_NO_INSIGHT);
    } else {
      EntryInsightOaRealInstance realInstanceEntry =
          getEntries().getFirstEntryByClass(
              EntryInsightOaRealInstance.class);
      // Going through the shared entry reuses its cached detection; if detection yielded nothing,
      // this list is empty.
      detected = realInstanceEntry.getDetectedInstancesNames();
    }
    getParameters().validateCollection("oa-real-instance-name",
        true, detected, true);
  }

}
