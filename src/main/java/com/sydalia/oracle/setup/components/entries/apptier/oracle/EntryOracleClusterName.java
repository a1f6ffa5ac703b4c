/*
 * Proposes a default cluster name derived from the detected database name. It picks the first
 * candidate that EntryOracleClusterVerify.isClusterOk accepts for the detected database id, name
 * and type and the current setup mode.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleClusterName extends CollectionEntryDetectOneField {

    public EntryOracleClusterName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

        addScope("instance-name");
        addScope("collector-server-machine-name");
        addScope("detected-oracle-database-name");
        addScope("detected-oracle-database-id");
        addScope("detected-oracle-cluster-type");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-cluster-name";
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        String databaseName = getParameters().getParameterValue("detected-oracle-database-name", true);
        String databaseId = getParameters().getParameterValue("detected-oracle-database-id", true);
        String databaseType = getParameters().getParameterValue("detected-oracle-cluster-type", true);

        String clusterName = databaseName;
        // Tries the plain name first, then appends a growing suffix. For a database named ORCL the
        // candidates are ORCL, ORCL_1, ORCL_2 and so on, until isClusterOk returns true. The loop
        // has no upper bound and ends only when an accepted name is found.
        int i = 0;

        while (!EntryOracleClusterVerify.isClusterOk(getSetupProcess(), clusterName, databaseName, databaseId, databaseType, getSetupProcess().getMode())) {
            i++;
            clusterName = databaseName + "_" + i;
        }

        getDefaults().setDefaultValue("oracle-cluster-name", clusterName);
    }
}
