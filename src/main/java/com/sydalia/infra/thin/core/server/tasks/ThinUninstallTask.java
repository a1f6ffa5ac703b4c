/*
 * Removes trial J2EE instances older than instance-ttl-days, or every such instance when
 * setUninstallAll(true) was called. It runs only when the listener is required and the system is a
 * trial, and a TTL of -1 turns it off. The local cache is refreshed before and after the sweep.
 * Each instance is removed. When it was the only instance in its environment, the user, role,
 * application and authentication records named after that environment are deleted too.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbUserAuthenticate;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.infra.thin.core.server.security.ThinIdentifiers;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

public class ThinUninstallTask implements Runnable {
	/**
	 * Must be set before run, since doWork reads it to choose the TTL and
	 * isInstanceUninstallRequired reads it again.
	 */
	private boolean m_uninstallAll=false;
	private int m_ttl;
	
	public void setUninstallAll(boolean all) {
		m_uninstallAll = all;
	}
	
	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception e) {
			ThinServerLogger.getLogger().warning("1000019", "uninstall failed", null, e);
		}
	}

	
	public void doWork() throws PssInternalException {
		if (!ThinServerListener.isRequired()) {
			return;
		}
		if (!ThinRegistrySettings.isTrial()) {
			return;
		}
		if (m_uninstallAll) {
			m_ttl=0;
		} else {
			m_ttl = ThinRegistrySettings.getInstance().getSettingInt("instance-ttl-days");
			if (m_ttl == -1) {
				return;
			}
		}
		new CacheUpdate().updateLocalOnly();
		// The admin user is passed as the acting user to the user and role deletions.
		User adminUser = Users.loadUserByName("admin", true);
		DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(RegisteredProductJ2ee.TECHNOLOGY_J2EE, true);
		dbInstances = RegisteredProductJ2ee.filterInstances(dbInstances, true);
		for (DbInstance dbInstance: dbInstances) {
			uninstallIfRequired(adminUser, dbInstance);
		}
		new CacheUpdate().updateLocalOnly();
	}

	/**
	 * Failures are logged per instance, so one bad instance does not stop the rest of the sweep.
	 */
	private void uninstallIfRequired(User adminUser, DbInstance dbInstance) throws PssInternalException {
		try {
			String userName = getUser(dbInstance);
			uninstallIfRequired(adminUser, userName, dbInstance);
		} catch (Exception e) {
			ThinServerLogger.getLogger().warning("1000028", "uninstall failed", new Object[]{dbInstance.getNiceDescription()}, e);
		}
	}
	
	/**
	 * The user name comes from the environment name of the instance's first app tier.
	 */
	private String getUser(DbInstance dbInstance) throws PssInternalException {
		DbEnvironment dbEnvironment = dbInstance.getAppTiers().getFirstAppTier().getEnvironment();
		return ThinIdentifiers.getUserName(dbEnvironment.getName());
	}
	
	private void uninstallIfRequired(User adminUser, String userName, DbInstance dbInstance) throws PssInternalException {
		if (!isInstanceUninstallRequired(dbInstance)) {
			return;
		}
		boolean removeInstanceOnly = false;
		// The count is taken before removal. With 2 instances in the environment only this
		// instance goes; with 1, the environment-level records are deleted as well.
		int environmentInstances = dbInstance.getAppTiers().getApptiers().getFirst().getEnvironment().getInstances(true).size();
		if (environmentInstances > 1) {
			removeInstanceOnly = true;
		}
		new EntityInstance(dbInstance).remove(true);
		// other instances still use the environment, so keep its user, role and application
		if (removeInstanceOnly) {
			return;
		}
		Users.getInstance().deleteUser(userName, adminUser, false);
		Roles.getInstance().deleteRole(userName, adminUser, false);
		new EntityApplication(userName).remove();
		DbUserAuthenticate.delete(userName);
		ThinAuthenticator.getInstance().delete(userName);
	}

	private boolean isInstanceUninstallRequired(DbInstance dbInstance) throws PssInternalException {
		if (m_uninstallAll) {
			return true;
		}
		long createTime = DbInstance.getCreateTime(dbInstance.getId());
		long passedMillis = System.currentTimeMillis()-createTime;
		// Integer division truncates to whole days. With a TTL of 7, an instance 7.9 days old
		// gives 7, which is not below 7, so it is removed; at 6.9 days it gives 6 and is kept.
		long passedDays = passedMillis/(24l*3600l*1000l);
		if (passedDays < m_ttl) {
			return false;
		}
		return true;
	}

}
