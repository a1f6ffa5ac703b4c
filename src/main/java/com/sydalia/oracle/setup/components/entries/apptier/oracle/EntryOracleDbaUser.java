/*
 * Registers the oracle-dba-user field as a one-field detector entry whose default is SYSTEM and
 * which answers true to isAllowEditChange.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleDbaUser extends CollectionEntryDetectOneField {
  public EntryOracleDbaUser(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "oracle-dba-user";
  }

  @Override
  protected void handleDefaults() throws PssInternalException {
    // The key comes from getRequiredField, so renaming the field there also moves this default.
    getDefaults().setDefaultValue(getRequiredField(), "SYSTEM");
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException {
    return true;
  }
}
