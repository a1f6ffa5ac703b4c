/*
 * Checks that the chosen cluster name does not clash with an existing Oracle cluster of the same
 * name under the proxy. A name with no existing cluster is accepted. An existing cluster must
 * carry the same database id and physical name, and if either side is standalone it may hold no
 * more instances than the setup mode allows. execute throws a numbered error with details of both
 * clusters unless the operation mode allows rerun, and isClusterOk exposes the same test to
 * EntryOracleClusterName for choosing defaults.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleClusterVerify extends CollectionEntryNoResponse {

    public EntryOracleClusterVerify(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

        addScope("detected-proxy-id");
        addScope("oracle-cluster-name");
        addScope("detected-oracle-cluster-type");
        addScope("detected-oracle-database-name");
        addScope("detected-oracle-database-id");
    }

    @Override
    protected void execute() throws PssInternalException {
        String clusterName = getParameters().getParameterValue("oracle-cluster-name", true);
        String databaseName = getParameters().getParameterValue("detected-oracle-database-name", true);
        String databaseId = getParameters().getParameterValue("detected-oracle-database-id", true);
        String databaseType = getParameters().getParameterValue("detected-oracle-cluster-type", true);
        DbProxy dbProxy = getSetupProcess().getProxy();

        // Rerun mode returns before any check, so a repeated run over an already registered
        // cluster is not rejected.
        if (ServerOperationMode.produce(getParameters()).isAllowRerun()) {
            return;
        }

        if (!isClusterDatabaseOk(dbProxy, clusterName, databaseName, databaseId, databaseType, getSetupProcess().getMode())) {
            InfraException e = new InfraException(null, "cluster exists with different database id and name");
            e.setErrorNumber(17546);
            e.setParameter("cluster-name", clusterName);

            e.addLogAdditionalParameter("cluster to add name(" + clusterName + ") database name(" + databaseName + ") database id(" + databaseId + ") database type(" + databaseType + ") setup mode(" + getSetupProcess().getMode() + ")");
            // Reloads the existing cluster only to log its details. It passes true here, unlike
            // the false used in isClusterDatabaseOk.
            DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, true);
            e.addLogAdditionalParameter("existing cluster name(" + dbCluster.getName() + ") database name(" + dbCluster.getPhysicalName() + ") database id(" + dbCluster.getPhysicalId() + ") database type(" + dbCluster.getType() + ") instances amount(" + dbCluster.getInstances(true).size() + ")");
            throw e;
        }
    }

    public static boolean isClusterOk(SetupProcess setupProcess, String clusterName, String databaseName, String databaseId, String databaseType,  SetupMode setupMode) throws PssInternalException {
        if (!isClusterDatabaseOk(setupProcess.getProxy(), clusterName, databaseName, databaseId, databaseType, setupMode)) {
            return false;
        }

        return true;
    }

    private static boolean isClusterDatabaseOk(DbProxy dbProxy, String clusterName, String databaseName, String databaseId, String databaseType, SetupMode setupMode) throws PssInternalException {
        // With false, an unknown name yields null, which counts as acceptable.
        DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, false);
        if (dbCluster == null) {
            return true;
        }
        // The id is compared before the name, and both must match exactly. A mismatch in either
        // means the name already belongs to a different database.
        if (!dbCluster.getPhysicalId().equals(databaseId)) {
            return false;
        }
        if (!dbCluster.getPhysicalName().equals(databaseName)) {
            return false;
        }

        // Sets how many existing instances are allowed: 0 in INSTALL mode, 1 in any other mode.
        // For example, a standalone cluster already holding 1 instance fails in INSTALL mode (1 >
        // 0) but passes in another mode (1 > 1 is false), failing there only at 2.
        int clusterInstancesAmount = 0;
        if (!setupMode.equals(FactorySetupMode.INSTALL))
        {
            clusterInstancesAmount = 1;
        }

        if (dbCluster.getInstances(true).size() > clusterInstancesAmount &&
                (ClusterType.STANDALONE.equals(dbCluster.getType()) || ClusterType.STANDALONE.equals(databaseType))) {
            // a standalone database cannot share a cluster that already holds instances
            return false;
        }

        return true;
    }
}
