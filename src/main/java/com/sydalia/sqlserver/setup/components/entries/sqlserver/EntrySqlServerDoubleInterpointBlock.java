/*
 * Binds the tier double inter-point block entry to SQL Server setup by handing its parent the
 * field names install-psoft-extension and install-sap-inter-point.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.components.entries.apptier.EntryTierDoubleInterpointBlock;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerDoubleInterpointBlock extends EntryTierDoubleInterpointBlock {
    public EntrySqlServerDoubleInterpointBlock(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess, "install-psoft-extension", "install-sap-inter-point");
    }
}
