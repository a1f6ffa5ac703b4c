/*
 * Lets the user choose how to connect to Oracle from a list of the codes of all connect-as types
 * known to FactoryOracleConnectAs. The SYSDBA type's code is the default, and edit changes are
 * allowed. getAvailableList is static and uses no entry state.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.connectas.FactoryOracleConnectAs;
import com.sydalia.oracle.setup.components.types.connectas.OracleConnectAs;
import com.sydalia.oracle.setup.components.types.connectas.OracleConnectAsSysDba;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleConnectAs extends CollectionEntryDetectList {

    public EntryOracleConnectAs(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-connect-as";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected List<String> getList() throws PssInternalException {
        return getAvailableList();
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        // A fresh OracleConnectAsSysDba is built only to read its code.
        getDefaults().setDefaultValue("oracle-connect-as", new OracleConnectAsSysDba().getCode());
    }

    /**
     * The codes keep the order in which the factory returns the types. A factory with no types
     * yields an empty list, not null.
     */
    public static List<String> getAvailableList() throws PssInternalException {
        LinkedList<String> list = new LinkedList<String>();
        FactoryOracleConnectAs factory = new FactoryOracleConnectAs();
        for (OracleConnectAs oracleConnectAs : factory.getAllTypes()) {
            list.add(oracleConnectAs.getCode());
        }

        return list;
    }
}
