/*
 * Recommends a J2EE instance for a non-clustered web tier setup process. The web server type in
 * the process parameters is mapped to a J2EE vendor type. The recommendation is dropped when the
 * web type has no mapping or when the server already holds a J2EE instance, offline ones included,
 * whose registry vendor equals that type. The recommended instance is named after the web instance
 * with "_J2EE" appended and is always marked non-clustered.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class RecommendJ2eeByWeb extends RecommendAbstract
{
    public RecommendJ2eeByWeb(SetupProcess process) throws PssInternalException
    {
        if (!isRecommendStartAllowed(process))
        {
            return;
        }
        // A web setup flagged as a cluster gets no J2EE recommendation.
        if (process.getParameters().getParameterValueAsBoolean("is-cluster", true))
        {
            return;
        }
        
        String j2eeType = getJ2eeTypeByWebType(process);
        // Null means the web server type has no J2EE counterpart, so nothing is recommended.
        if (j2eeType == null)
        {
            return;
        }
        
        SetupProcessTier setupProcessTier = (SetupProcessTier)process;
        DbInstance instance = setupProcessTier.getDbInstance();
        DbServer dbServer = instance.getServer();
        if (containsJ2eeType(j2eeType, dbServer))
        {
            return;
        }
        
        String instanceName = instance.getName() + "_J2EE";
        Parameters parameters = new Parameters();
        parameters.setParameter("collector-server-machine-name", dbServer.getName());
        parameters.setParameter("j2ee-type", j2eeType);
        parameters.setParameter("detected-proxy-id", dbServer.getProxy().getId());
        parameters.setParameter("is-cluster", false);
        // The name goes under instance-identifier, not instance-name; for web instance "site" it
        // is "site_J2EE".
        parameters.setParameter("instance-identifier", instanceName);
        

        setRecommendData(setupProcessTier.getDbInstance(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, dbServer.getName(), instanceName, parameters);
    }
    
    private boolean containsJ2eeType(String j2eeType, DbServer dbServer) throws PssInternalException
    {
        boolean includeOfflineInstances = true;
        
        DbInstances instances = dbServer.getInstances(includeOfflineInstances).filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
        // The J2EE instances are narrowed further by RegisteredProductJ2ee.filterInstances before
        // their vendor is compared.
        instances = RegisteredProductJ2ee.filterInstances(instances, false);
        for (DbInstance instance : instances)
        {
            if (isJ2eeInstanceOfType(instance, j2eeType))
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isJ2eeInstanceOfType(DbInstance dbInstance, String j2eeType) throws PssInternalException
    {
        String registryPath = SetupProcessTierJ2ee.getInstanceRegistryPath(dbInstance);
        // app_server_vendor is appended directly to the instance registry path, and the value read
        // there must equal j2eeType exactly, case included.
        registryPath += "app_server_vendor";
        DbProxy dbProxy = dbInstance.getProxy();
        
        String instanceJ2eeType = QuickRegistry.getValue(registryPath, dbProxy);
        if (instanceJ2eeType.equals(j2eeType))
        {
            return true;
        }
        
        return false;
    }
    
    private String getJ2eeTypeByWebType(SetupProcess process) throws PssInternalException
    {
        // The web server type is taken from the process parameters, and its getJ2eeType result,
        // possibly null, decides the vendor.
        WebServerTypeCode webServerTypeCode = WebServerTypeCode.produce(process.getParameters());
        return webServerTypeCode.getJ2eeType();
    }
    
    @Override
    protected int getReasonResource() throws PssInternalException
    {
        // Reason resource stored with each J2EE-by-web recommendation record.
        return 11284;
    }
}
