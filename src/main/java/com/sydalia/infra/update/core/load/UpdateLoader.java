/*
 * Gives Update objects for ids. It prefers the instance already held by the KnownUpdates index and
 * otherwise reads the update folder from disk, which requires the manifest-ready marker.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class UpdateLoader
{
  public static final int ERROR_REQUIRED = 21312;

  public static Update loadUpdateWithoutCache(UpdateId id) throws PssInternalException
  {
    // A missing marker raises ERROR_REQUIRED with the id as a parameter, so half-written folders
    // are never parsed.
    if (!Download.isUpdateManifestReady(id.toString())) {
      InfraException e = new InfraException(null, "missing update");
      e.setErrorNumber(ERROR_REQUIRED);
      e.setParameter("update", id.toString());
      throw e;
    }

    String folder = DistributionSource.getInstance().getFolderUpdate(id);

    Update update = new Update(folder);
    // Clears the index after every direct read, so the next getInstance rescans and includes
    // anything new on disk.
    KnownUpdates.clearCache();
    return update;
  }

  public static Update loadUpdate(UpdateId id) throws PssInternalException
  {
    // Calling getInstance can build the whole index first; an id not in the index falls back to a
    // direct disk read.
    Update update = KnownUpdates.getInstance().getUpdate(id, false);
    if (update != null) {
      return update;
    }
    return loadUpdateWithoutCache(id);
  }

  public static UpdatesSet loadUpdates(UpdatesIds ids) throws PssInternalException
  {
    UpdatesSet updates = new UpdatesSet();

    for (UpdateId id : ids) {
      updates.add(loadUpdate(id));
    }

    return updates;
  }
}
