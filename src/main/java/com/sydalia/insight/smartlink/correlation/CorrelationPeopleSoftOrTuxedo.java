/*
 * Correlation code TAC that also holds static helpers for connections between producer and
 * consumer environments. Adding a connection stores it, syncs all proxies and sends an
 * ENVIRONMENTS_CONNECTION_ADDED informer request; removing deletes connections by role and can
 * send ENVIRONMENTS_CONNECTION_REMOVED. Each informer request targets the environment's proxy id
 * and is marked synchronized with errors suppressed.
 */
package com.sydalia.insight.smartlink.correlation;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironmentsConnection;
import com.sydalia.infra.db.DbEnvironmentsConnections;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public class CorrelationPeopleSoftOrTuxedo extends Code
{
    public CorrelationPeopleSoftOrTuxedo()
    {
        super("TAC");
    }    
    
    public static void addConnectionSyncAndInform(DbEnvironment producer, DbEnvironment consumer) throws PssInternalException
    {

    	DbEnvironmentsConnection environmentsConnection = new DbEnvironmentsConnection(producer, consumer, true);

    	// Sync and inform run only when addIfNotExist reports true; a false result ends the method
    	// with no further effect.
    	if(environmentsConnection.addIfNotExist()){
    	// do-sync and do-inform only when the connection was newly added
    	SyncProxy.syncToAllProxies(false, true, true);

    	// Addressed to the producer's proxy and carrying both environment ids as free parameters;
    	// the proxy sync above always runs first.
    	InformerParameters informerParameters = new InformerParameters(new ProductCodeInfrastructure().getCode(),
    			InstallationCode.FOCAL.getCode(),null, producer.getProxy().getId(), "ENVIRONMENTS_CONNECTION_ADDED");
    	informerParameters.addFreeParameter("producer-environment-id", Integer.toString(producer.getId()));
    	informerParameters.addFreeParameter("consumer-environment-id", Integer.toString(consumer.getId()));
    	informerParameters.setSynchronized(true);
    	informerParameters.setSuppressError(true);

    	InformerRequestor requestor = new InformerRequestor();
    	requestor.addRequest (informerParameters);
    	requestor.send();
    	}

    }

    public static void removeEnvironmentConnections(DbEnvironment environment, boolean removeAsProducer, boolean removeAsConsumer, boolean doRemoteInform) throws PssInternalException
    {
    	if (removeAsProducer)
    		DbEnvironmentsConnections.deleteByProducer(environment);
    	if (removeAsConsumer)
    		DbEnvironmentsConnections.deleteByConsumer(environment);
    	// The inform step does not depend on the delete flags, so it is sent even when both are
    	// false.
    	if (doRemoteInform)
    		informOnRemove(environment);
    }

    private static void informOnRemove (DbEnvironment environment) throws PssInternalException
    {
    	final InformerParameters informerParameters = getInformerParametersForInformRemove(environment.getId(),
                environment.getProxy().getId());

        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest (informerParameters);
        requestor.send();
    }

    /**
     * Public so a removal request can be built from ids alone; both arguments must be non-null,
     * since toString and intValue are called on them.
     */
    public static InformerParameters getInformerParametersForInformRemove(Integer environmentId, Integer inProxyId ) throws PssInternalException
	{
		InformerParameters informerParameters = new InformerParameters(new ProductCodeInfrastructure().getCode(),
				InstallationCode.FOCAL.getCode(), null, inProxyId.intValue(), "ENVIRONMENTS_CONNECTION_REMOVED");
		informerParameters.addFreeParameter("environment-id", environmentId.toString());
		informerParameters.setSynchronized(true);
		informerParameters.setSuppressError(true);
		return informerParameters;
	}

}
