/*
 * Runs with no user response and only checks that the install-insight parameter passes boolean
 * validation.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightOaInstallInsightVerify extends CollectionEntryNoResponse {

  public EntryInsightOaInstallInsightVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Scoped on install-insight, the only parameter it reads.
    addScope("install-insight");
  }

  @Override
  protected void execute() throws PssInternalException {
    getParameters().validateBoolean("install-insight", true);
  }
}
