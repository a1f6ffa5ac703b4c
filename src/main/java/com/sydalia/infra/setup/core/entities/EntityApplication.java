package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.roles.core.Users;

/**
 * An application by name: an environment that may have an application type. The name is validated
 * when the entity is made, as for EntityEnvironment, whose ordering and removal it shares.
 */
public class EntityApplication extends EntityEnvironment
{
    private String m_applicationName;

    public EntityApplication(String applicationName) throws PssInternalException
    {
        super(applicationName);
        m_applicationName = applicationName;
    }

    public EntityApplication(int applicationId) throws PssInternalException
    {
        this(DbEnvironment.loadById(applicationId, true).getName());
    }

    public EntityApplication(DbEnvironment dbEnvironment) throws PssInternalException
    {
        this(dbEnvironment.getName());
    }

    /**
     * Must run on the main thread. An existing application is returned as it is. refreshCache
     * chooses whether the users' permission cache is refreshed now or left for the caller, and
     * syncToProxy whether the proxy gets the application now.
     */
    public DbEnvironment add(DbProxy dbProxy, DbApplicationType applicationType, boolean refreshCache, boolean syncToProxy) throws PssInternalException
    {
        MainThread.verifyMainThread();

        DbEnvironment dbEnvironment = getDbEnvironment(false);
        if (dbEnvironment == null)
        {
            dbEnvironment = new EnhancedDbEnvironment();
            dbEnvironment.setName(m_applicationName);
            dbEnvironment.setCorrelationCode(DEFAULT_CORRELATION_CODE);
            dbEnvironment.setProxy(dbProxy);
            dbEnvironment.setApplicationType(applicationType);
            dbEnvironment.add();
        }

        if (refreshCache)
            Users.getInstance().setDirty(dbEnvironment.getId());
        else
            Users.getInstance().setDirtyNoRefresh(dbEnvironment.getId());

        if (syncToProxy)
            SyncProxy.syncToProxyStandard(dbProxy.getId());

        return dbEnvironment;
    }

    /**
     * Removes the tiers with their instance links and connections, then the application itself.
     * The caller makes sure no instance is left that should stay monitored.
     */
    public void removeCascade() throws PssInternalException
    {
        MainThread.verifyMainThread();
        for (DbAppTier dbAppTier : getDbEnvironment(true).getTiersSortedByOrder())
        {
            new EntityTier(dbAppTier).deleteCascade(false);
        }
        remove();
    }
}
