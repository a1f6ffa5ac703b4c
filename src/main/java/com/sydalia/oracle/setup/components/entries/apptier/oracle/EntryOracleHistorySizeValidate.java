/*
 * Checks at SYNTAX priority, without asking the user anything, that oracle-history-size parses as
 * an integer.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleHistorySizeValidate extends CollectionEntryNoResponse {
  public EntryOracleHistorySizeValidate(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Scoping to oracle-history-size ties this check to that one field.
    addScope("oracle-history-size");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException {
    return CollectionEntryPriority.SYNTAX;
  }

  @Override
  protected void execute() throws PssInternalException {
    // This is only an integer check; whether the value names a known size is checked in
    // EntryOracleHistorySizeVerify.
    getParameters().validateInteger("oracle-history-size", true);
  }
}
