/*
 * Handles a set-main request. It takes a backup first and marks the thread as main. When is-local
 * is false, it then empties the default distribution folder and removes the first proxy's sync
 * file. Last, it saves the new host and port to the registry, resets the cached main details and
 * runs CacheUpdate. This order puts the backup before any deletion and the registry write before
 * the cache resets.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Takes a backup and stores the host and port of the main
 * in the registry
 *
 *
 */
public class RequestSetMain implements InterfaceRequestXml {

  public static final String REQUEST_TYPE = "set-main";
  public static final String IS_LOCAL = "is-local";

  @Override
  public void doWork(Element request, Element response)
    throws PssInternalException {

    BackupTask.backup();

    MainThread.setMainThread(true);

    boolean isLocal = XMLUtility.getChildTextMandatoryAsBoolean(request,
      IS_LOCAL);

    // Cleanup applies only to a non-local main.
    if (!isLocal) {
      cleanDistributionSource();
      DbProxy myProxy = DbProxy.loadFirst();
      SyncFilesHandler.removeProxyFile(myProxy.getId());
    }

    updateRegistry(request);

    new CacheUpdate().update();

  }

  private void cleanDistributionSource() throws PssInternalException {

    DistributionSource distributionSource = DistributionSource.getInstance();

    // A non-default distribution source is left untouched.
    if (!distributionSource.isDefault()) {
      return;
    }

    new LocalFilesUtility().deleteFileRecursive(
      distributionSource.getFolderRoot(), true);
  }

  /**
   * Stores in the registry the main host and port sent in the request
   * @param request
   * @throws PssInternalException
   */
  private void updateRegistry(Element request)
    throws PssInternalException {

    MainRegistryDetails registry = MainRegistryDetails.getInstance();

    // Host and port are stored as the raw child text; getChildText gives null for a missing child.
    registry.setSetting(MainRegistryDetails.SETTING_MAIN_HOST,
      request.getChildText("host"));
    registry.setSetting(MainRegistryDetails.SETTING_MAIN_PORT,
      request.getChildText("port"));

    // Both values are set first and then saved together in one call.
    registry.saveSettingsToRegistry();

    // drop cached main information so the new values are read
    MainInformation.clearCache();

    // Drops the singleton, so the next getInstance, e.g. in MainThread.isMainJvm, builds a new
    // instance rather than reusing the one held before this change.
    MainRegistryDetails.clearCache();
  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

}
