/*
 * Checks that the "oracle-connect-as" value names a known connect-as type by looking it up in
 * FactoryOracleConnectAs.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.connectas.FactoryOracleConnectAs;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleConnectAsVerify extends CollectionEntryNoResponse {

    public EntryOracleConnectAsVerify(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("oracle-connect-as");
    }

    @Override
    protected void execute() throws PssInternalException {
        FactoryOracleConnectAs factory = new FactoryOracleConnectAs();
        // The returned type is not used; only the lookup itself serves as the check.
        factory.getByName(getParameters().getParameterValue("oracle-connect-as", true));
    }
}
