/*
 * Upgrade task that prepares sync configuration and then runs a local sync. In a normal upgrade it
 * walks every loaded DbProxy, settles a sync template postfix for each, and registers a proxy file
 * for it with SyncFilesHandler. After that it calls handleSyncFiles and starts the sync. In proxy
 * upgrade mode the per-proxy pass and the sync are both skipped, and only handleSyncFiles runs.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.sync.core.SyncRunner;

import org.jdom.Element;

public class HandleSync extends UpgradeTask
{
    /**
     * Set once in the constructor. When true, both the per-proxy registry pass and the local sync
     * are skipped.
     */
    private boolean m_isProxyUpgrade;

    public HandleSync(boolean isProxyUpgrade)
    {
        m_isProxyUpgrade = isProxyUpgrade;
    }

    @Override
    protected void doWork() throws PssInternalException
    {
        // set the sync template postfix of every proxy and register its proxy file
        handleProxySyncFiles();

        SyncFilesHandler.handleSyncFiles();

        // don't perform sync if we are in proxy upgrade mode
        if (m_isProxyUpgrade)
        {
            return;
        }

        SyncRunner syncer = new SyncRunner(true, true, true, true);
        syncer.startLocalSync();
    }

    private void handleProxySyncFiles() throws PssInternalException
    {
        // Because of this early return, the per-proxy loop and the MainThread flag changes happen
        // only outside proxy upgrade mode.
        if (m_isProxyUpgrade)
        {
            return;
        }

        // The main-thread flag is raised for the whole proxy loop and lowered once at the end.
        MainThread.setMainThread(true);
        for (DbProxy dbProxy : DbProxies.loadAll(true))
        {
            String postFix = null;

            // fix main proxy template
            if (dbProxy.getId() == RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId())
            {
                postFix = "";

                Element settings = QuickRegistry.getTree("/registry/products/infrastructure/sync/settings", dbProxy, false);
                if (settings != null)
                {
                    QuickRegistry.createDir("/registry/products/infrastructure/sync/settings", dbProxy);
                    QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", postFix, dbProxy);
                }
            }
            else
            {
                // Any other proxy keeps the proxy-template-postfix it already stores, for example
                // a stored value of "abc" is reused unchanged.
                Element settings = QuickRegistry.getTree("/registry/products/infrastructure/sync/settings", dbProxy, false);
                if (settings != null)
                {
                    Element template = settings.getChild("proxy-template-postfix");
                    if (template != null)
                    {
                        postFix = template.getText();
                    }
                }

                // fix up old version without postfix
                if ((postFix == null) || postFix.equals(""))
                {
                    QuickRegistry.createDir("/registry/products/infrastructure/sync/settings", dbProxy);
                    QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "9.0_to_8.7", dbProxy);
                    postFix = "9.0_to_8.7";
                }
            }

            // add the proxy file with the right sync file
            SyncFilesHandler.addProxyFile(dbProxy.getId(), postFix);
        }
        MainThread.setMainThread(false);
    }

}// ~ end of class
