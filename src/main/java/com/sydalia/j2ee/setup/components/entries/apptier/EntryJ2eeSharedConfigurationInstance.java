/*
 * Builds the list of J2EE instances that the app-tier instance being set up may take its shared
 * configuration from, and checks a single chosen instance against the same rules. buildTable
 * collects the candidates (only in GUI mode) and turns them into rows of display name and
 * proxy-side id. handleDefaults and the public isValid re-check one instance. init must run before
 * isValidInternal, because it loads into fields the vendor registry, the J2EE minor instances and
 * the user's permissions, plus the edited instance and its current shared instance in edit mode.
 * Ids shown to the user are proxy-translated, and getSharedConfigurationInstance maps them back to
 * main instance ids.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlFlat;

import org.jdom.Element;

public class EntryJ2eeSharedConfigurationInstance extends CollectionEntryDetectTable
{
    /**
     * Candidates that passed isValidInternal; rebuilt on every buildTable and left empty outside
     * GUI mode.
     */
    private DbInstances m_allNonClusterInstances;
    /**
     * Registry tree that isFromTheSameType reads to find each instance's vendor.
     */
    private Element m_j2eeRegistryInstances;
    /**
     * Instances that already take their configuration from another J2EE instance; none of them is
     * offered.
     */
    private DbInstances m_minorInstances;
    private UserPermissionsManager m_userPermissionsManager;
    /**
     * In edit mode, the first J2EE major instance the edited instance depends on, otherwise null;
     * it bypasses every other check in isValidInternal.
     */
    private DbInstance m_currentSharedInstance;
    /**
     * The instance being edited, or null outside edit mode; it may not be chosen as its own
     * configuration source.
     */
    private DbInstance m_instance;

    public EntryJ2eeSharedConfigurationInstance(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        addScope("detected-proxy-id");
        addScope("j2ee-type");
        addScope("login-user-id");
        addScope("setup-mode");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-shared-configuration-instance-id";
    }
    
    @Override
    protected boolean isAllowEditChange() throws PssInternalException 
    {
        return true;
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The default holds a proxy-side id as text; a missing or empty default leaves nothing to
        // check, and a non-numeric one makes parseInt throw NumberFormatException.
        String configurationId = getDefaults().getParameterValue(getRequiredField());

        if (configurationId==null || configurationId.length()==0)
            return;

        int idProxy = Integer.parseInt(configurationId);
        DbInstance instance = getSharedConfigurationInstance(idProxy,getSetupProcess().getProxy());

        // An invalid default is removed together with its parameter rather than raising an error.
        if (!isValid(instance))
            removeDefaultsAndParameter(getRequiredField());
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
		// Must run first, because fillTable only reads the list this call leaves in
		// m_allNonClusterInstances.
		fillNonClusterInstances();

        fillTable();
    }
    
    public static DbInstance getSharedConfigurationInstance(int idProxy,DbProxy dbProxy ) throws PssInternalException
    {
        // Translates the proxy-side id into the main database id for the DbInstance table, then
        // loads the instance by that id.
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy,idProxy,DbInstance.class.getSimpleName(),true);
        return DbInstance.loadById(dbProxyTranslatedId.getIdMain(),true);
    }

    public boolean isValid(DbInstance dbInstance) throws PssInternalException
    {
        // Reloads all state on every call, so the result follows the current parameters even when
        // buildTable never ran.
        init();
        return isValidInternal(dbInstance);
    }
    
    private void init() throws PssInternalException
    {
        // load the j2ee instances registry (holds "app_server_vendor" per instance)
        m_j2eeRegistryInstances = QuickRegistry.getTree("/registry/instances/j2ee", getSetupProcess(),false);
        // Minor side of every J2EE dependency, that is, instances already using another instance's
        // configuration.
        m_minorInstances = DbInstanceDependencies.loadAll().filterByMajorTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE).getMinorInstances();
        String userId = getParameters().getParameterValue("login-user-id",true);
        m_userPermissionsManager = new UserPermissionsManager(userId);
        // Reset first so that values from an earlier edit-mode call cannot leak into an
        // install-mode check.
        m_currentSharedInstance = null;
        m_instance = null;

        SetupProcessAppTier processAppTier = (SetupProcessAppTier)getSetupProcess();
        
        // Outside edit mode there is no edited instance and no current shared instance, so both
        // stay null.
        if (! FactorySetupMode.EDIT
                .equals(getParameters().getParameterValue("setup-mode",true)))
            return;

        m_instance = processAppTier.getDbInstance();
        
        DbInstances majorInstances = processAppTier.getDbInstance().getDependentMajorInstances().filterByMajorTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE).getMajorInstances();
               
        // An edited instance that shares no J2EE configuration keeps m_currentSharedInstance null.
        if (majorInstances.size()==0)
            return;

        m_currentSharedInstance = majorInstances.getFirst();
    }

    private void fillNonClusterInstances() throws PssInternalException
    {
        m_allNonClusterInstances = new DbInstances();
        
        // Outside GUI mode no candidates are built and the table stays empty; isValid still works
        // through its own init call.
        if (!getSetupProcess().isGuiMode())
            return;

        init();
        
        // Every J2EE instance of this proxy, each one then filtered by isValidInternal.
        DbInstances allInstances = DbInstances.loadByProxy(getSetupProcess().getProxy(),false).filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);

        for(DbInstance dbInstance : allInstances)
        {
            if (!isValidInternal(dbInstance))
                continue;
            m_allNonClusterInstances.add(dbInstance);            
        }                
    }
  
    private boolean isValidInternal(DbInstance dbInstance) throws PssInternalException
    {
        
        // the instance currently used as the shared configuration is always valid
        if (m_currentSharedInstance!=null && m_currentSharedInstance.equals(dbInstance))
            return true;
        
        // Order matters: the current shared instance has already returned true above, so it stays
        // selectable even if it would fail the later checks; the edited instance itself is
        // rejected here.
        if (m_instance!=null && m_instance.equals(dbInstance))
            return false;
           
        // cluster can not be a shared configuration instance.
        if (! ClusterType.STANDALONE.equals(dbInstance.getCluster().getType()))
            return false;

        // Only instances the logged-in user may view for administration are offered.
        if ( !m_userPermissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE, dbInstance.getId(),new Permission[]{UserPermissionsManager.ADMINISTRATE_VIEW}))
            return false;
        
        if (!isFromTheSameType(dbInstance))
            return false;
        
        // An instance that already takes its configuration from another one cannot become a
        // source.
        if (m_minorInstances.contains(dbInstance))
            return false;

        return true;
    }

    private boolean isFromTheSameType(DbInstance dbInstance) throws PssInternalException
    {
        // For example, server "srv1" and instance "app1" give the path
        // "srv1/app1/app_server_vendor".
        String path = dbInstance.getServer().getName() + "/" + dbInstance.getName() + "/" + "app_server_vendor";
        String instanceType = new XmlFlat(m_j2eeRegistryInstances).getElementText(path);
        
        if (instanceType==null)
        {
            // A missing vendor entry excludes the instance without error when the operation mode
            // allows a rerun; otherwise setup stops with an error naming the path.
            if (ServerOperationMode.produce(getParameters()).isAllowRerun())
                return false;
            
            throw new InfraException(null,"missing registry " + path +" for instance " + dbInstance.getNiceDescription());
        }
        
        // The instance qualifies only when its registered vendor equals the selected j2ee-type
        // exactly.
        return getParameters().getParameterValue("j2ee-type",true).equals(instanceType);
    }

    private void fillTable() throws PssInternalException
    {
        // The first column is displayed; the second holds the value stored in
        // j2ee-shared-configuration-instance-id.
        setNames("j2ee-shared-configuration-instance-id-display", "j2ee-shared-configuration-instance-id");

        DbProxy dbProxy = getSetupProcess().getProxy();
        
        for(DbInstance dbInstance : m_allNonClusterInstances)
        {
            String displayName = dbInstance.getNiceString();
            // The row value is the proxy-side id, the same form that handleDefaults and
            // getSharedConfigurationInstance translate back.
            int idProxy = DbProxyTranslatedId.load(dbProxy, dbInstance.getId(), DbInstance.class.getSimpleName(),true).getIdProxy();
            addRow(displayName,Integer.toString(idProxy));              
        }
    }

}
