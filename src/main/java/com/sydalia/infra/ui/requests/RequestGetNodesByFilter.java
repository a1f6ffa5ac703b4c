/*
 * Collects the proxies that pass three filters from a get-nodes-by-filter request and writes each
 * one as XML into the response. doWork starts a set of proxy ids from the environment instances
 * whose technology code matches the request. Two filters then only shrink that set with retainAll:
 * one on server version or a registry value, one on a license check. Finally the set is matched
 * against all loaded proxies. The logger field is set in doWork and is read later by
 * filterProxiesByRequest.
 */
package com.sydalia.infra.ui.requests;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.lm.LCClient;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.InputStream;
import java.util.HashSet;

import org.jdom.Element;

public class RequestGetNodesByFilter  implements InterfaceRequestXml {

    /** Request Types */
    public final static String REQUEST_TYPE = "get-nodes-by-filter";
    /**
     * Names of the request's child elements read by the filter methods.
     */
    private final static String TECHNOLOGY = "technology";
    private final static String VERSION_PATH = "version-path";
    private final static String MINIMUM_VERSION = "minimum-version";

    /**
     * Loaded anew on each doWork call; filterProxiesByRequest uses it to log registry lookup
     * failures.
     */
    private Logger m_logger;

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // Runs before the logger is loaded and before any data is read.
        MainThread.verifyMainThread();

        m_logger=LogService.loadLogger("com.sydalia.infra.ui.nodesfilter",null,
                                       "IN","FP",null,null, false, null);
        
        String userId= XMLUtility.getChildTextMandatory(request, "login-user-id");

        // The instances of these environments are the only source of candidate proxy ids; they are
        // built for the requesting user's id with the MONITOR_VIEW permission constant.
        Environments environments = new Environments(userId, UiLanguage.DEFAULT, false,UserPermissionsManager.MONITOR_VIEW, false, "", true);

        HashSet<Integer> proxiesIds = new HashSet<>();
       
        // This must run first, because it is the only step that adds ids. If no instance matches,
        // the set stays empty and the later steps keep it empty.
        filterEnvironmentsByRequest(environments,request,proxiesIds);
         
        //filter by registry value
        filterProxiesByRequest(request, proxiesIds);
        
        //filter by smart license
        filterProxiesBySmartLinkLicense (proxiesIds);
        
        // Called last, so only ids that survived every filter are written.
        returnSelectedProxies(proxiesIds,response);
    }

  

   

    /**
     * Walks every proxy from DbProxies.loadAll, so output follows that order rather than set
     * order. An id in the set with no loaded proxy adds nothing.
     */
    private void returnSelectedProxies(HashSet<Integer> proxiesIds, Element response) throws PssInternalException
   {
       for (DbProxy proxy : DbProxies.loadAll(true))
       {
           if (!proxiesIds.contains( proxy.getId()))
              continue;
    
          // The element from toXml is detached before it is added, because JDOM refuses to add an
          // element that still has a parent.
          response.addContent (proxy.toXml(new XmlSyntaxRowset()).detach());
       }
   }

private void filterProxiesByRequest(Element request, HashSet<Integer> proxiesIds) throws PssInternalException {

        // Both values are read before the loop, so they are required even when the set is empty.
        String versionPath= XMLUtility.getChildTextMandatory(request,VERSION_PATH);
        int minimumVersion= XMLUtility.getChildTextMandatoryAsInt(request,MINIMUM_VERSION);
        
        HashSet<Integer> mutchProxies=new HashSet<>();
        
        ServersVersions serversVersions=new ServersVersions();
        // Servers at or above 9.0.0 pass without any registry lookup.
        final UpdateVersion V_9_0_0=new UpdateVersion("9.0.0");
         for (int proxyId : proxiesIds)
        {
            DbProxy dbProxy = DbProxy.loadById(proxyId, true);
            // The version check uses the server of the proxy's installed focal installation.
            DbServer dbServer=RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallation(dbProxy).getServer();
            //servers from 9.0.0 on pass directly,
            //older ones are checked by the version in the registry
            if (serversVersions.getServer(dbServer).getVersion().isHigherOrEqualThan(V_9_0_0))
                mutchProxies.add(proxyId);
            else
                try {
                    // Example: registry text " 12 " is trimmed and parsed to 12, which passes with
                    // minimum 10 and fails with minimum 15. A missing tree or blank text drops the
                    // proxy.
                    Element versionEle=QuickRegistry.getTree(versionPath, proxyId, false);
                    if (versionEle==null)
                        continue;
                    
                    String version =  versionEle.getText();
                    if (version.trim().equals(""))
                        continue;

                    int intVersion=Integer.parseInt(version.trim());
                    if (intVersion >= minimumVersion )
                        mutchProxies.add(proxyId);
                }
                catch (PssInternalException e)
                {
                    // A failed lookup drops only that proxy; the loop goes on with the next one.
                    m_logger.warning("1001502", e);
                }
        }
        // mutchProxies is built from proxiesIds, so retainAll leaves exactly the proxies that
        // passed.
        proxiesIds.retainAll(mutchProxies);
    
    }

    /**
     * Technology codes must match exactly as strings. A proxy shared by several instances is kept
     * once by the HashSet.
     */
    private void filterEnvironmentsByRequest(Environments environments, Element request, HashSet<Integer> proxiesIds ) throws PssInternalException {
       
        String filterTechnology = XMLUtility.getChildTextMandatory(request, TECHNOLOGY);
        
        for (I3Instance instance :environments.getInstances())
        {
            if (!instance.getTechnologyCode().equals(filterTechnology))
                continue;
            
            proxiesIds.add(instance.getProxyId());
        }
    }

    /**
     * Loops over every focal installation, not over the set. A proxy is kept if any one of its
     * servers has a valid license check.
     */
    private void filterProxiesBySmartLinkLicense (HashSet<Integer> proxiesIds) throws PssInternalException
    {
        
        HashSet<Integer> mutchProxies=new HashSet<>();
        
        DbInstallations allInsightFPs = DbInstallations.loadByComponentInstallationTypeGlobal(RegisteredProductInsight.TYPE_FOCAL,false);
        
        for (DbInstallation installation : allInsightFPs)
        {
            DbServer server = installation.getServer();
            //check smart license
            LCClient lcc = new LCClient("IS", "FP", "LST", server.getName());
            
            int proxyId = server.getProxy().getId();
           
            // isValid is evaluated first, so the license check runs for every installation, even
            // those whose proxy is not in the set.
            if (lcc.isValid() && proxiesIds.contains(proxyId))
                mutchProxies.add(proxyId);
        }
        proxiesIds.retainAll(mutchProxies);
        
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // No stream is returned; doWork writes its result into the response element.
        return null;
    }

   
}
