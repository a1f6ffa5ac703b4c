/*
 * Recommends a .NET instance of WEB type when a web tier setup process describes an IIS web
 * server. The .NET instance goes on the same server and is named after the web instance with
 * "_Net" appended. No recommendation is made if the environment already has more than one .NET
 * tier, if the web type is not IIS, if the server already holds a .NET instance whose registry
 * type is WEB (offline ones included), or if the environment's application type is Siebel.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class RecommendIisDotNetByWeb extends RecommendAbstract
{
    public RecommendIisDotNetByWeb(SetupProcess process) throws PssInternalException
    {
        if (!isRecommendStartAllowed(process))
        {
            return;
        }
        // The cast requires the process to be a SetupProcessTier; any other process type fails
        // here with a ClassCastException.
        SetupProcessTier setupProcessTier = (SetupProcessTier)process;
        DbInstance instance = setupProcessTier.getDbInstance();
        DbServer dbServer = instance.getServer();
        if (hasMoreThanOneDotNetTier(instance))
        {
            return;
        }
        if (!isWebIis(process))
        {
            return;
        }
        if (containsDotNetIis(dbServer))
        {
            return;
        }
        
        // no recommendation for Siebel applications
        if (isSiebelApplication(instance))
        {
            return;
        }

        // For a web instance named "shop" this gives "shop_Net", used both as the recommended
        // instance name and as the instance-name parameter.
        String instanceName = instance.getName() + "_Net";
        Parameters parameters = new Parameters();
        parameters.setParameter("collector-server-machine-name", dbServer.getName());
        parameters.setParameter("type", DotNetInstanceType.WEB.toString());
        parameters.setParameter("detected-proxy-id", dbServer.getProxy().getId());
        parameters.setParameter("instance-name", instanceName);
        

        setRecommendData(instance, RegisteredProductDotNet.TECHNOLOGY_DOTNET, dbServer.getName(), instanceName, parameters);
    }
    
    private boolean isSiebelApplication(DbInstance dbInstance) throws PssInternalException
    {
        // The environment is taken from the instance's first app tier, and the application type is
        // compared to "Siebel" by exact string equality.
        DbEnvironment dbEnvironment = dbInstance.getAppTiers().getFirst().getAppTier().getEnvironment();
        DbApplicationType applicationType = dbEnvironment.getApplicationType();
        if (applicationType.getType().equals("Siebel"))
        {
            return true;
        }
        return false;
    }
    
    private boolean hasMoreThanOneDotNetTier(DbInstance dbInstance) throws PssInternalException
    {
        DbEnvironment dbEnvironment = dbInstance.getAppTiers().getApptiers().getFirst().getEnvironment();
        // Only a count above one blocks the recommendation, so an environment with exactly one
        // .NET tier still gets one.
        DbAppTiers dotNetTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, RegisteredProductDotNet.TECHNOLOGY_DOTNET);
        if (dotNetTiers.size()>1)
        {
            return true;
        }
        
        return false;
    }
    
    private boolean isWebIis(SetupProcess process) throws PssInternalException
    {
        String webServerTypeCode = process.getParameters().getParameterValue("web-type", true);
        if (WebServerTypeCode.IIS.equals(webServerTypeCode))
        {
            return true;
        }
        
        return false;
    }
    
    private boolean containsDotNetIis(DbServer dbServer) throws PssInternalException
    {
        boolean includeOfflineInstances = true;
        
        // Offline instances are included, so a stopped .NET web instance also suppresses the
        // recommendation.
        DbInstances instances = dbServer.getInstances(includeOfflineInstances).filterByTechnology(RegisteredProductDotNet.TECHNOLOGY_DOTNET);
        for (DbInstance instance : instances)
        {
            if (isDotNetIisInstance(instance))
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isDotNetIisInstance(DbInstance dbInstance) throws PssInternalException
    {
        // The type is read from the instance's registry path plus "/type" through the instance's
        // proxy and counts only when it equals WEB.
        String registryPath = SetupProcessTierDotNet.getInstanceRegistryPath(dbInstance);
        registryPath += "/" + "type";
        DbProxy dbProxy = dbInstance.getProxy();
        String type = QuickRegistry.getValue(registryPath, dbProxy);
        if (DotNetInstanceType.WEB.equals(type))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Reason resource stored with each .NET-by-web recommendation record.
     */
    @Override
    protected int getReasonResource() throws PssInternalException
    {
        return 11283;
    }
}
