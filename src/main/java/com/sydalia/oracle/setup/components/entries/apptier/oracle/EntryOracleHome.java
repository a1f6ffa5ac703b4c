/*
 * Declares oracle-home as a one-field detector entry that answers true to isAllowEditChange and
 * sets no default of its own.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleHome extends CollectionEntryDetectOneField {
  public EntryOracleHome(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    // EntryOracleInstance can fill this field from the homeDir element of auto-discovery results.
    return "oracle-home";
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException {
    return true;
  }
}
