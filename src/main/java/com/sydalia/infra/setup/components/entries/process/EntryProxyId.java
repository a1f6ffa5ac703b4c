/*
 * Finds which proxy the setup works against and stores its id as the default for
 * "detected-proxy-id". detectProxy tries sources in a fixed order and returns the first hit: the
 * only proxy, the stored id, the alias, the environment, the instance, then five server-name
 * parameters. Other entries can call the static detectProxy directly, and with isMandatory false
 * they get null instead of an error.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryProxyId extends CollectionEntryNoResponse
{
    //C'tor
    public EntryProxyId(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    //Overridden
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        // High priority lets the proxy id be settled before the entries that put
        // "detected-proxy-id" in their scope.
        return CollectionEntryPriority.HIGH;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // Detection is mandatory here, so when nothing matches detectProxy throws and nothing is
        // stored.
        DbProxy proxy = detectProxy(getParameters(), true);
        if (proxy != null)
        {
            //set default
            setParameterAndForceDefaults("detected-proxy-id", proxy.getId());
        }
    }

    //util
    public static DbProxy detectProxy(SetupParameters parameters, boolean isMandatory) throws PssInternalException
    {
        //try single, unique proxy
        DbProxies proxies = DbProxies.loadAll(true);
        // A lone proxy wins even over explicit parameters, so with one proxy installed any alias
        // or id that was given is ignored.
        if (proxies.size() == 1)
            return proxies.getFirst();

        //try data from parameter
        Integer dbProxyId = parameters.getParameterValueAsInteger("detected-proxy-id", false);
        // A stored id is loaded directly; the next sources are not tried even if it disagrees with
        // them.
        if (dbProxyId != null)
        {
            return DbProxy.loadById(dbProxyId, true);
        }
        
        //try proxy alias
        String proxyAlias = parameters.getParameterValue("proxy-alias", false);
        // An empty alias counts as absent and the search moves on.
        if (proxyAlias != null && proxyAlias.length() > 0)
        {
            return DbProxy.loadByAlias(proxyAlias, true);
        }
        
        //try environment name
        String environmentName = parameters.getParameterValue("environment-name", false);
        if (environmentName != null)
        {
            // An unknown environment name lets the search fall through to the instance id.
            DbEnvironment environment = DbEnvironment.loadSystemEnvironmentByName(environmentName, false);
            if (environment != null)
                return environment.getProxy();
        }
        
        //try instance id
        Integer instanceId = parameters.getParameterValueAsInteger("instance-id", false);
        if (instanceId != null)
        {
            // Once an instance id is given its server's proxy is returned, and the server-name
            // keys are not tried.
            DbInstance instance = DbInstance.loadById(instanceId.intValue(), true);
            return instance.getServer().getProxy();
        }
        
        //try server
        DbProxy detected;
        // The server keys are tried in this order, and the first one that resolves to a proxy
        // wins.
        detected = detectByServer(parameters, "collector-server-machine-name");
        if (detected != null)
            return detected;
        
        detected = detectByServer(parameters, "instance-server-machine-name");
        if (detected != null)
            return detected;
        
        detected = detectByServer(parameters, "focal-server-machine-name");
        if (detected != null)
            return detected;
        
        detected = detectByServer(parameters, "i3fp-server-machine-name");
        if (detected != null)
            return detected;
        
        detected = detectByServer(parameters, "handle-server-machine-name");
        if (detected != null)
            return detected;
        
        //failed
        if (isMandatory)
        {
            // Error 17541 is raised only when every source failed and the caller requires a proxy.
            InfraException infraException = new InfraException(null, "must identify proxy");
            infraException.setErrorNumber(17541);
            throw infraException;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null, so the caller can go to the next key, when the parameter is missing or no
     * server is returned for that name.
     */
    private static DbProxy detectByServer(SetupParameters parameters, String key) throws PssInternalException
    {
        String serverName = parameters.getParameterValue(key, false);
        if (serverName == null)
            return null;
        
        // The server is taken only when the name matches a single server; otherwise null comes
        // back and the lookup continues.
        DbServer server = DbServer.loadByNameIfOnlyOne(serverName, false, true);
        if (server == null)
            return null;
        
        return server.getProxy();
    }
    
}
