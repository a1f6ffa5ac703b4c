/*
 * Loads the application environments as the admin user and answers high and low version queries by
 * an application's id in main. The constructor first runs a cache update, then builds the
 * environments and computes their versions. The getters only read what the constructor built, so
 * the versions reflect the moment of construction.
 */
package com.sydalia.shared.util.upgrade;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sitemap.core.Environment;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

public class UpgradeApplications {
    
    private Environments m_applications;
    
    public UpgradeApplications() throws PssInternalException {
        CacheUpdate cu = new CacheUpdate();
        cu.updateUpdate();
        // temporarily act as the main thread while loading the applications as admin
        boolean isMain = MainThread.isMainThread();
        try {
            MainThread.setMainThread(true);
            String adminUserId = Users.loadUserByName("admin", true).getKey();
            m_applications = new Environments(adminUserId, UiLanguage.DEFAULT, true, UserPermissionsManager.MONITOR_VIEW, false, "", true);
            m_applications.calculateTpmVersion();
        } finally {
            MainThread.setMainThread(isMain);
        }
    }
    
    public String getApplicationVersion(int applicationIdInMain) throws PssInternalException {
        // The environment is looked up in the list built once in the constructor; no new load
        // happens per call.
        Environment app = m_applications.getEnvironment(applicationIdInMain, true);
        return app.getTpmVersionHigh();
    }

    public String getApplicationVersionLow(int applicationIdInMain) throws PssInternalException {
        Environment app = m_applications.getEnvironment(applicationIdInMain, true);
        return app.getTpmVersionLow();
    }

    @Override
    public String toString() {
        return m_applications.toString();
    }

}
