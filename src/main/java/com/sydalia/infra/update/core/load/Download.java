/*
 * Records and checks whether an update's files are ready by using marker files in that update's
 * distribution folder: one marker for the manifest and one for the whole update. Marking writes
 * the current time as text into the marker. Checking only tests whether the marker exists and
 * never reads its content.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

public class Download
{
  @SuppressWarnings("unused")
  private GuiApi m_guiApi;

  public Download(GuiApi guiApi)
  {
    m_guiApi = guiApi;
  }

  public void downloadVersionFileAndManifests() throws PssInternalException
  {

  }

  public void downloadUpdateFile(UpdateId id, String fileName) throws PssInternalException
  {

  }

  /* 'ready' files */

  private static String getUpdateManifestReadyFile(String updateId) throws PssInternalException
  {
    // No separator is added here, so the marker lands inside the update folder only if
    // getFolderUpdate returns a path that ends in a separator.
    return DistributionSource.getInstance().getFolderUpdate(updateId) + "manifest_ready.txt";
  }

  private static String getUpdateAllReadyFile(UpdateId updateId) throws PssInternalException
  {
    return DistributionSource.getInstance().getFolderUpdate(updateId) + "all_ready.txt";
  }

  public static void markUpdateManifestReady(UpdateId updateId) throws PssInternalException
  {
    // The id is turned into its string form so it can share the string-keyed path helper with
    // isUpdateManifestReady.
    new EnhancedFile(getUpdateManifestReadyFile(updateId.toString())).createWithData(new EnhancedTime().getTimeForTextMessage());
  }

  public static void markUpdateAllReady(UpdateId updateId) throws PssInternalException
  {
    new EnhancedFile(getUpdateAllReadyFile(updateId)).createWithData(new EnhancedTime().getTimeForTextMessage());
  }

  /**
   * Takes a plain string so a caller can pass a folder name straight from a directory listing, as
   * KnownUpdates does while it scans the distribution root.
   */
  public static boolean isUpdateManifestReady(String updateId) throws PssInternalException
  {
    if (new File(getUpdateManifestReadyFile(updateId)).exists()) {
      return true;
    }
    return false;
  }

  public static boolean isUpdateAllReady(UpdateId updateId) throws PssInternalException
  {
    if (new File(getUpdateAllReadyFile(updateId)).exists()) {
      return true;
    }
    return false;
  }

}
