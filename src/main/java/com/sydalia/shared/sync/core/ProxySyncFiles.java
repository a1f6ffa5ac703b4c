/*
 * Command-line tool that, on the main server only, rebuilds the main sync file of each database
 * proxy and then starts a sync to all proxies. main sets the main-thread flag and runs
 * updateProxySyncFiles to completion before calling SyncProxy.syncToAllProxies, so the proxies
 * receive freshly generated files.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.main.MainInformation;

/**
 * ProxySyncFiles updates the sync files for all the proxies defined in the database.
 */
public class ProxySyncFiles
{
  public static final String SYNC_SETTINGS_PATH = "/registry/products/infrastructure/sync/settings";
  public static final String PROXY_TEMPLATE_POSTFIX_PATH = SYNC_SETTINGS_PATH + "/proxy-template-postfix";

  public static void main(String[] args)
  {
    try
    {
      // On any other server nothing runs, and main returns without calling System.exit.
      if (MainInformation.isMainServer())
      {
        MainThread.setMainThread(true);

        new ProxySyncFiles().updateProxySyncFiles();
        SyncProxy.syncToAllProxies( false, true, true );

        System.exit(0);
      }
    }
    catch (Exception ex)
    {
      PssInternalException.printMessageStackTrace(ex, System.out);
      // Any exception from the rebuild or the sync exits with status 1.
      System.exit(1);
    }
  }


  /**
   * Updates the main sync files needed for syncing the main to the proxies
   */
  public void updateProxySyncFiles() throws PssInternalException
  {
    for (DbProxy dbProxy : DbProxies.loadAll(false))
    {
      String proxyTemplatePostfix = "";
      try
      {
        proxyTemplatePostfix =
          QuickRegistry.getValue(PROXY_TEMPLATE_POSTFIX_PATH, dbProxy);
      }
      catch (PssInternalException e)
      {
        // A failed registry read is printed and this proxy uses the empty postfix, so one bad
        // entry does not stop the loop.
        PssInternalException.printMessageStackTrace(e, System.out);
        proxyTemplatePostfix = "";
      }
      SyncFilesHandler.addProxyFile(dbProxy.getId(), proxyTemplatePostfix);
    }
  }
}
