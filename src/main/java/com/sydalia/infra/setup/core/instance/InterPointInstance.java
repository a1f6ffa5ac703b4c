/*
 * Manages the single minor "interpoint" instance that hangs off a major database instance.
 * Subclasses supply its technology, product and installation codes. install creates an
 * installation on a collector server and a new instance, links the two, and records the instance
 * as a dependency of the database instance. uninstall removes those records in reverse. A database
 * instance may carry only one interpoint among the four technologies checked here, and install
 * enforces this before creating anything. When informing, each path syncs the server's proxy and
 * sends an informer request.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

import java.util.LinkedList;

public abstract class InterPointInstance
{
    /**
     * The major database instance whose dependent minor instances are searched, and whose server
     * and app tiers the new interpoint instance reuses.
     */
    protected DbInstance m_databaseInstance;

    protected abstract TechnologyCode getTechnologyCode() throws PssInternalException;
    protected abstract ProductCode getInterPointProduct() throws PssInternalException;
    protected abstract InstallationCode getInterPointInstallation() throws PssInternalException;

    public InterPointInstance(DbInstance majorInstance)
    {
        m_databaseInstance = majorInstance;
    }

    public boolean isInstalled() throws PssInternalException 
    {
        // True when at least one dependent minor instance has this subclass's technology.
        if (m_databaseInstance.getDependentMinorInstances().filterByMinorTechnology(getTechnologyCode()).size() > 0)
            return true;

        return false;
    }

    public void install(boolean inform, DbServer databaseCollectorServer, String interpointInstanceName) throws PssInternalException
    {
        // An already installed interpoint makes install a no-op, so repeated calls do not add
        // duplicates.
        if (isInstalled())
            return;
        
        // The check comes first, so a rejected install leaves no installation or instance behind.
        verifyInterpointAllowed(m_databaseInstance, getTechnologyCode());

        DbInstallation interPointInstallation = createInterPointInstallation(databaseCollectorServer);
        DbInstance interPointInstance = createInterPointInstance(interpointInstanceName);

        // The instance-to-installation link is written first, then the database-to-interpoint
        // dependency.
        new DbInstanceInstallation(interPointInstance, interPointInstallation, true).addOrUpdate();
        new DbInstanceDependency(m_databaseInstance, interPointInstance, true).addOrUpdate();
        
        // With inform false, both the proxy sync and the informer request are skipped.
        if (inform)
            syncAndinform(interPointInstance, interPointInstallation, "INSTALL");
    }

    public void uninstall() throws PssInternalException
    {
        LinkedList<DbInstanceDependency> depends = m_databaseInstance.getDependentMinorInstances().filterByMinorTechnology(getTechnologyCode());

        // Nothing to remove returns quietly, so uninstall is safe to call when no interpoint
        // exists.
        if (depends.size() == 0)
            return;

        // Each call handles only the first dependency of this technology.
        DbInstance interPointInstance = depends.getFirst().getMinorInstance();
        LinkedList<DbInstanceInstallation> connections = interPointInstance.getInstanceInstallations(true).filterByProductAndInstallationType(getInterPointProduct(), getInterPointInstallation());
        // If no connection matches the product and installation type, the dependency and the
        // instance are still removed, but no sync or inform happens.
        if (connections.size() > 0)
        {
            DbInstallation interPointInstallation = connections.getFirst().getInstallation();
            uninstallInstallationAndConnection(interPointInstance, interPointInstallation);
        }

        // The dependency row is deleted before the instance it points to is removed.
        depends.getFirst().delete();
        new EntityInstance(interPointInstance).remove(false);
    }

    private void uninstallInstallationAndConnection(DbInstance interpointInstance, DbInstallation interpointInstallation) throws PssInternalException
    {
        DbInstanceInstallation connection = DbInstanceInstallation.load(interpointInstance, interpointInstallation, false);
        if (connection != null)
            connection.delete();

        // The installation is deleted only when no instance is still linked to it, so a shared
        // installation survives.
        if (interpointInstallation.getInstallationInstances(true).size() == 0)
            interpointInstallation.delete();
        
        syncAndinform(interpointInstance, interpointInstallation, "UNINSTALL");
    }

    private DbInstallation createInterPointInstallation(DbServer databaseCollectorServer) throws PssInternalException
    {
        // The new installation takes its version from the first installation already on the
        // collector server.
        String version = databaseCollectorServer.getInstallations(false).getFirst().getVersion();
        EntityInstallation installation = new EntityInstallation(databaseCollectorServer, getInterPointProduct(), getInterPointInstallation());
        return installation.add(version);
    }

    private DbInstance createInterPointInstance(String interpointInstanceName) throws PssInternalException
    {
        // The instance goes on the database instance's server, with its first app tier as primary
        // and all of its app tiers added.
        EntityInstance instance = new EntityInstance(interpointInstanceName, getTechnologyCode(), m_databaseInstance.getServer(), m_databaseInstance.getAppTiers().getFirstAppTier());
        instance.setAdditionalAppTier(m_databaseInstance.getAppTiers());
        return instance.add();
    }

    private void syncAndinform(DbInstance dbInstance, DbInstallation dbInstallation, String mode) throws PssInternalException
    {
        SyncProxy.syncToProxy(dbInstance.getServer().getProxy().getId(), true, false, false, false, true);
        // The request carries the installation's product and type, the instance's technology, name
        // and server, the proxy id, and the mode ("INSTALL" or "UNINSTALL" from the two callers).
        InformerParameters parameters = new InformerParameters(dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode(), dbInstance.getTechnology().getCode(), 
                                                               dbInstance.getName(), dbInstance.getServer().getName(), null, dbInstance.getServer().getProxy().getId(),
                                                               mode);

        parameters.setSynchronized(false);
        parameters.setSuppressError(true);
        // Subclass parameters are added after the standard ones, just before the request is sent.
        addFreeParameters(parameters, dbInstance, dbInstallation, mode);

        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(parameters);
        requestor.send();
    }
    
    /**
     * Hook for subclasses to add extra informer parameters; the base version adds none.
     */
    protected void addFreeParameters(InformerParameters parameters, DbInstance dbInstance, DbInstallation dbInstallation, String mode) throws PssInternalException
    {
    }
    
    /**
     * Returns the first dependent minor instance whose technology is one of the four checked,
     * other than the one being added, or null if there is none. Example: a database with a SAP
     * interpoint, checked for PEOPLESOFT, returns the SAP instance. Checked for SAP itself, that
     * instance is skipped and null comes back.
     */
    private static DbInstance getInterpointInstance(DbInstance databaseInstance, TechnologyCode currentInterpointTechnology) throws PssInternalException
    {
        for (DbInstance interpointInstance : databaseInstance.getDependentMinorInstances().getMinorInstances())
        {
            TechnologyCode technology = interpointInstance.getTechnology().getTechnologyCode();
            
            if (technology.equals(currentInterpointTechnology))
                continue;
            
            if (technology.equals(RegisteredProductOracle.TECHNOLOGY_OA))
                return interpointInstance;
            
            if (technology.equals(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT))
                return interpointInstance;
            
            if (technology.equals(RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL))
                return interpointInstance;
            
            if (technology.equals(RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT))
                return interpointInstance;
        }
        
        return null;
    }

    public static boolean isInterpointAllowed(DbInstance databaseInstance, TechnologyCode interpointTechnology) throws PssInternalException
    {
        DbInstance interpointInstance = getInterpointInstance(databaseInstance, interpointTechnology);
        
        if (interpointInstance == null)
            return true;

        return false;
    }
    
    /**
     * Throws when another interpoint type already exists. The exception names the database
     * instance, its server, and the existing and requested technologies.
     */
    public static void verifyInterpointAllowed(DbInstance databaseInstance, TechnologyCode interpointTechnology) throws PssInternalException
    {
        DbInstance interpointInstance = getInterpointInstance(databaseInstance, interpointTechnology);
        
        if (interpointInstance == null)
            return;

        InfraException e = new InfraException(null, "can have only one type of interpoint");
        e.setErrorNumber(17529);
        e.setParameter("instance-name", databaseInstance.getName());
        e.setParameter("instance-server", databaseInstance.getServer().getName());
        e.setParameter("existing-interpoint-technology-code", interpointInstance.getTechnology().getCode());
        e.setParameter("new-interpoint-technology-code", interpointTechnology);
        
        throw e;
    }
}
