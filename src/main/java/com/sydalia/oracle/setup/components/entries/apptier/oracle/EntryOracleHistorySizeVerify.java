/*
 * Confirms, with no user prompt, that the stored oracle-history-size value is a name
 * FactoryOracleHistorySize can resolve.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleHistorySizeVerify extends CollectionEntryNoResponse {
  public EntryOracleHistorySizeVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("oracle-history-size");
  }

  @Override
  protected void execute() throws PssInternalException {
    // The resolved type is thrown away; the call is made only for what getByName does with the
    // given value.
    new FactoryOracleHistorySize().getByName(getParameters().getParameterValue("oracle-history-size", true));
  }
}
