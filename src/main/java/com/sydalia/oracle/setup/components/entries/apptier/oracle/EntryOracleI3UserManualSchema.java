package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.shared.exception.PssInternalException;

/**
 * With manual schema settings the DBA creates the i3 user and its schema by hand from the schema
 * text, so the setup never creates the user: "oracle-create-new-user" is set to false.
 */
public class EntryOracleI3UserManualSchema extends CollectionEntryNoResponse {
    public EntryOracleI3UserManualSchema(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("detected-proxy-id");
        addScope("oracle-create-new-user");
    }

    @Override
    protected boolean isMandatory() throws PssInternalException {
        return false;
    }

    /**
     * Before the i3 user verification, which reads the field.
     */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.HIGH;
    }

    @Override
    protected void execute() throws PssInternalException {
        if (!InstallerOracleCollector.isManualSchema(getSetupProcess()))
            return;
        setParameterAndDefaults(new Parameter("oracle-create-new-user", false));
    }
}
