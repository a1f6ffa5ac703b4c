/*
 * Prepares one install recommendation and stores it. A subclass constructor works out the source
 * instance, technology, server, instance name and extra parameters, then hands them over through
 * setRecommendData. add() then runs its steps in a fixed order: edition check, optional server
 * lookup, a skip if the target instance already exists or the same recommendation is already
 * stored, then one tier per environment, then the DbInstallRecommend record. If a subclass
 * constructor returns before calling setRecommendData, m_sourceInstance stays null and add()
 * writes nothing. Each subclass supplies the reason resource that is stored with the record.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public abstract class RecommendAbstract
{
    /**
     * Stays null until setRecommendData runs; add() treats null as "no recommendation was
     * prepared".
     */
    private DbInstance m_sourceInstance         = null;
    private TechnologyCode m_recommendedTechnology  = null;
    private String m_recommendedServerName       = null;
    private String m_recommendedInstanceName     = null;
    private Parameters m_recommendedAdditionalParameters  = null;
    
    /**
     * Subclasses set this in their constructor. It takes effect only inside add(), before
     * isAddRequired, so the duplicate and installed checks use the resolved server name.
     */
    private boolean m_locateServer = false;
    
    protected abstract int getReasonResource() throws PssInternalException;

    protected void setRecommendData(DbInstance sourceInstance, TechnologyCode recommendedTechnology, 
            String recommendedServerName, String recommendedInstanceName, Parameters recommendedAdditionalParameters) throws PssInternalException
    {
        m_sourceInstance            = sourceInstance;
        m_recommendedTechnology     = recommendedTechnology;
        // The server name is lowercased here. It keeps that form unless locateServer later
        // replaces it with the name of the discovered server.
        m_recommendedServerName     = EnhancedString.lower(recommendedServerName);
        m_recommendedInstanceName   = recommendedInstanceName;
        m_recommendedAdditionalParameters = recommendedAdditionalParameters;
    }
    
    protected boolean isRecommendStartAllowed(SetupProcess process) throws PssInternalException
    {
        // Any operation mode other than NONE, read from the process parameters, blocks the
        // recommendation.
        if (!ServerOperationMode.produce(process.getParameters()).equals(ServerOperationMode.NONE))
        {
            return false;
        }
        
        return true;
    }
    
    public void add() throws PssInternalException
    {
        if (!FactoryEdition.getEdition().equals(FactoryEdition.ENTERPRISE))
        {
            // recommendation exists only in enterprise version
            return;
        }
        if (m_sourceInstance==null)
        {
            return;
        }
        
        // This lookup must come before isAddRequired, because both the installed check and the
        // duplicate lookup key on m_recommendedServerName.
        if (m_locateServer)
        {
            locateServer();
        }
        
        if (!isAddRequired())
        {
            return;
        }
        
        // Tiers are ensured first, so that each environment of the source instance has a tier for
        // the recommended technology before the recommendation record exists.
        addTiers();
        addDbRecommend();
    }
    
    protected void setLocateServer(boolean locate) throws PssInternalException
    {
        m_locateServer = locate;
    }
    
    private void locateServer() throws PssInternalException
    {
        // The lookup is scoped to the source instance's proxy. If it finds no server, the
        // lowercased name from setRecommendData is kept.
        ServerLocator locator = new ServerLocator(m_recommendedServerName, m_recommendedServerName, null, true, false, true, true, m_sourceInstance.getProxy());
        
        // recommended server name may be different from discovered server name
        DbServer dbServer = locator.locate(); 
        if (dbServer!=null)
        {
            m_recommendedServerName = dbServer.getName();
        }
    }
    
    private void addTiers() throws PssInternalException
    {
        // Walks every environment reachable from the source instance's app tiers, adding a tier
        // only where none of this technology exists.
        for (DbEnvironment dbEnvironment : m_sourceInstance.getAppTiers().getApptiers().getEnvironments())
        {
            RecommendAbstract.addTierForRecommend(dbEnvironment, m_recommendedTechnology);
        }
    }
    
    /**
     * Public and static so other code can reuse it. It is idempotent: if the environment already
     * has at least one tier of the technology it returns, otherwise it adds one tier named by the
     * technology's resource text.
     */
    public static void addTierForRecommend(DbEnvironment dbEnvironment, TechnologyCode technologyCode) throws PssInternalException
    {
        if (DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, technologyCode).size()>0)
        {
            return;
        }
        String tierName = technologyCode.getResourceTextSafe();
        EntityTier tier = new EntityTier(tierName, dbEnvironment, technologyCode);
        tier.add(false);
    }
    
    private void addDbRecommend() throws PssInternalException
    {
        DbInstallRecommend dbInstallRecommend = new DbInstallRecommend();
        // New records are stored as not ignored, and the reason comes from the concrete subclass
        // through getReasonResource.
        dbInstallRecommend.setIgnore(false);
        dbInstallRecommend.setInstanceName(m_recommendedInstanceName);
        dbInstallRecommend.setParameters(m_recommendedAdditionalParameters);
        dbInstallRecommend.setServerName(m_recommendedServerName);
        dbInstallRecommend.setSourceInstance(m_sourceInstance.getId());
        dbInstallRecommend.setTechnology(m_recommendedTechnology);
        dbInstallRecommend.setReason(getReasonResource());
        dbInstallRecommend.add();
    }
    
    private boolean isAddRequired() throws PssInternalException
    {
        if (isInstanceInstalled())
        {
            return false;
        }
        
        // The lookup uses the same source id, technology, server and instance name that
        // addDbRecommend writes. Any existing record therefore stops the same recommendation from
        // being stored twice.
        DbInstallRecommend dbInstallRecommend = DbInstallRecommend.load(m_sourceInstance.getId(), m_recommendedTechnology, 
                m_recommendedServerName, m_recommendedInstanceName, false);
        if (dbInstallRecommend!=null)
        {
            return false;
        }

        return true;
    }
    
    private boolean isInstanceInstalled() throws PssInternalException
    {
        DbProxy dbProxy = m_sourceInstance.getProxy();
        // The instance counts as installed only when a server with this name exists under the
        // source proxy and holds an instance of this technology and name. If either lookup returns
        // null, the instance is not installed.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, m_recommendedServerName, true, false);
        if (dbServer==null)
        {
            return false;
        }
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, m_recommendedTechnology, m_recommendedInstanceName, true, false);
        if (dbInstance==null)
        {
            return false;
        }
        
        return true;
    }
    
}
