/*
 * Builds the Oracle variant of the app-tier double interpoint block by passing the field names
 * install-psoft-extension and install-sap-inter-point to the base constructor; nothing else is
 * overridden.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierDoubleInterpointBlock;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleDoubleInterpointBlock extends EntryAppTierDoubleInterpointBlock {
  public EntryOracleDoubleInterpointBlock(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess, "install-psoft-extension", "install-sap-inter-point");
  }
}
