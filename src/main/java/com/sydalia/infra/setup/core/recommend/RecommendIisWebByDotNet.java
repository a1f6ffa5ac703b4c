/*
 * Recommends an IIS web instance when a .NET setup process has type WEB. The web instance goes on
 * the same server as the .NET instance and is named after it with "_Web" appended. No
 * recommendation is made if that server already holds a web instance, offline ones included, whose
 * registry records IIS as the web server type.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class RecommendIisWebByDotNet extends RecommendAbstract
{
    public RecommendIisWebByDotNet(SetupProcess process) throws PssInternalException
    {
        if (!isRecommendStartAllowed(process))
        {
            return;
        }
        // This check runs before the cast below, so a process without type WEB returns without
        // being cast to SetupProcessTier.
        if (!isDotNetIis(process))
        {
            return;
        }
        SetupProcessTier setupProcessTier = (SetupProcessTier)process;
        DbInstance instance = setupProcessTier.getDbInstance();
        DbServer dbServer = instance.getServer();
        if (containsWebIis(dbServer))
        {
            return;
        }

        // For a .NET instance named "app" this gives "app_Web", used both as the recommended
        // instance name and as the instance-name parameter.
        String instanceName = instance.getName() + "_Web";
        Parameters parameters = new Parameters();
        parameters.setParameter("collector-server-machine-name", dbServer.getName());
        parameters.setParameter("web-type", WebServerTypeCode.IIS);
        parameters.setParameter("detected-proxy-id", dbServer.getProxy().getId());
        parameters.setParameter("instance-name", instanceName);
        
        setRecommendData(setupProcessTier.getDbInstance(), RegisteredProductWeb.TECHNOLOGY_WEB, dbServer.getName(), instanceName, parameters);
    }
    
    private boolean isDotNetIis(SetupProcess process) throws PssInternalException
    {
        String dotNetTypeCode = process.getParameters().getParameterValue("type", true);
        if (DotNetInstanceType.WEB.equals(dotNetTypeCode))
        {
            return true;
        }
        
        return false;
    }
    
    private boolean containsWebIis(DbServer dbServer) throws PssInternalException
    {
        boolean includeOfflineInstances = true;
        
        // Offline web instances are included, so a stopped IIS instance still suppresses the
        // recommendation.
        DbInstances instances = dbServer.getInstances(includeOfflineInstances).filterByTechnology(RegisteredProductWeb.TECHNOLOGY_WEB);
        for (DbInstance instance : instances)
        {
            if (isWebIisInstance(instance))
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isWebIisInstance(DbInstance dbInstance) throws PssInternalException
    {
        WebRegistry registry = new WebRegistry(dbInstance);
        String registryPathName = registry.getPathGeneral(true);
        // "general/web-server-type" is appended with no separator in front, so the path from
        // getPathGeneral(true) must already end in one for the key to resolve.
        registryPathName += "general" + "/" + "web-server-type";
        DbProxy dbProxy = dbInstance.getProxy();
        String webServerType = QuickRegistry.getValue(registryPathName, dbProxy);
        if (WebServerTypeCode.IIS.equals(webServerType))
        {
            return true;
        }
        
        return false;
    }

    @Override
    protected int getReasonResource() throws PssInternalException
    {
        // Reason resource stored with each web-by-.NET recommendation record.
        return 11282;
    }
}
