/*
 * Builds a process-wide index of every update whose manifest-ready marker exists under the
 * distribution root, and answers queries about it. The first getInstance scans the folders and
 * loads each update. It records the update's cumulative links in four maps: direct and transitive,
 * each keyed once by the older id and once by the newer id. Colliding links are stored in both
 * directions. Query methods read these maps and return a fresh empty set for unknown ids.
 * clearCache drops the instance so the next getInstance rescans; UpdateLoader and
 * UpdateLocalLoader call it after writing or reading update folders.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.UpdatesCombo;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesList;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class KnownUpdates
{
  /**
   * Error number set on the exception that getNewest throws when following newer updates leads
   * back to an id it has already visited.
   */
  public static final int ERROR_CIRCULAR_CUMULATIVE = 21304;

  /**
   * Null means the next getInstance rebuilds the whole index from disk; both accessors are
   * synchronized on the class.
   */
  private static volatile KnownUpdates m_instance = null;

  private UpdatesSet m_updates;

  /**
   * Transitive links keyed by the newer update; each value holds every older id reached directly
   * or through a chain.
   */
  private HashMap<UpdateId, UpdatesIds> m_mappingAllKeyNew = new HashMap<UpdateId, UpdatesIds>();
  /**
   * Transitive links keyed by the older update; each value holds every newer id that includes it,
   * directly or through a chain.
   */
  private HashMap<UpdateId, UpdatesIds> m_mappingAllKeyOld = new HashMap<UpdateId, UpdatesIds>();
  /**
   * Direct links only, keyed by the newer update, valued by the older ids named in a single
   * manifest entry.
   */
  private HashMap<UpdateId, UpdatesIds> m_mappingDirectKeyNew = new HashMap<UpdateId, UpdatesIds>();
  /**
   * Direct links only, keyed by the older update, valued by the newer ids.
   */
  private HashMap<UpdateId, UpdatesIds> m_mappingDirectKeyOld = new HashMap<UpdateId, UpdatesIds>();

  /**
   * Symmetric: a collision between X and Y is stored under both X and Y.
   */
  private HashMap<UpdateId, UpdatesIds> m_collides = new HashMap<>();

  public static synchronized void clearCache() throws PssInternalException
  {
    m_instance = null;
  }

  public static synchronized KnownUpdates getInstance() throws PssInternalException
  {
    if (m_instance == null) {
      m_instance = new KnownUpdates();
    }

    return m_instance;
  }

  private KnownUpdates() throws PssInternalException
  {
    // These checks run before any disk access, so building the index from a thread or server they
    // reject never starts the scan.
    MainThread.verifyMainThread();
    MainInformation.verifyMainServer();

    m_updates = new UpdatesSet();

    addUpdatesByFolders();
  }

  private void addUpdatesByFolders() throws PssInternalException
  {
    File root = new File(DistributionSource.getInstance().getFolderRoot());

    for (File subFolder : root.listFiles()) {
      if (!subFolder.isDirectory()) {
        continue;
      }

      // The installer folder shares the root with update folders but is never treated as an
      // update.
      if (subFolder.getName().equals("installer")) {
        continue;
      }

      // The folder name is the update id; folders without the manifest-ready marker are skipped,
      // so an update whose manifest is not yet saved stays out of the index.
      if (!Download.isUpdateManifestReady(subFolder.getName())) {
        continue;
      }

      add(subFolder);
    }
  }

  private void add(File folder) throws PssInternalException
  {
    // The clearCache call inside loadUpdateWithoutCache has no effect here, because getInstance
    // assigns m_instance only after this constructor returns.
    Update update = UpdateLoader.loadUpdateWithoutCache(new UpdateId(folder.getName()));
    add(update);
  }

  private void add(Update update)
  {
    m_updates.add(update);

    // Each id in getCumulativeFor is put on the older side and this update on the newer side;
    // getCumulativeIn below does the reverse.
    for (UpdateId oldUpdateId : update.getManifest().getCumulativeFor()) {
      addCumulative(oldUpdateId, update.getId());
    }

    for (UpdateId newUpdateId : update.getManifest().getCumulativeIn()) {
      addCumulative(update.getId(), newUpdateId);
    }

    for (UpdateId collides : update.getManifest().getColliding()) {
      addCollides(update.getId(), collides);
      addCollides(collides, update.getId());
    }
  }

  private void addCollides(UpdateId id1, UpdateId id2)
  {
    UpdatesIds ids = m_collides.get(id1);

    if (ids == null) {
      ids = new UpdatesIds();
      m_collides.put(id1, ids);
    }

    ids.add(id2);
  }

  public UpdatesIds getColliding(UpdateId id)
  {
    UpdatesIds ids = m_collides.get(id);
    if (ids == null) {
      ids = new UpdatesIds();
    }
    return ids;
  }

  /**
   * Order matters: both direct and transitive entries are recorded first, then stage A merges in
   * sets that already exist, then stage B spreads them. Example: with A then B already linked,
   * adding B then C gives AllKeyNew C:{B}; stage A adds B's older set {A}, giving C:{B,A}; stage B
   * adds B's newer set {C} to every older id of B, giving AllKeyOld A:{B,C}.
   */
  private void addCumulative(UpdateId oldUpdateId, UpdateId newUpdateId)
  {
    addCumulative(m_mappingDirectKeyNew, newUpdateId, oldUpdateId);
    addCumulative(m_mappingAllKeyNew, newUpdateId, oldUpdateId);

    addCumulative(m_mappingDirectKeyOld, oldUpdateId, newUpdateId);
    addCumulative(m_mappingAllKeyOld, oldUpdateId, newUpdateId);

    updateExistingCumulativeStageA(m_mappingAllKeyOld, oldUpdateId, newUpdateId);
    updateExistingCumulativeStageA(m_mappingAllKeyNew, newUpdateId, oldUpdateId);

    updateExistingCumulativeStageB(m_mappingAllKeyOld, oldUpdateId, m_mappingAllKeyNew);
    updateExistingCumulativeStageB(m_mappingAllKeyNew, newUpdateId, m_mappingAllKeyOld);
  }

  private void addCumulative(HashMap<UpdateId, UpdatesIds> mapping, UpdateId key, UpdateId value)
  {
    UpdatesIds list = mapping.get(key);

    if (list == null) {
      list = new UpdatesIds();
      mapping.put(key, list);
    }

    list.add(value);
  }

  /**
   * The key inherits the transitive set already stored for the value; mapping.get(key) is never
   * null because addCumulative just created it.
   */
  private void updateExistingCumulativeStageA(HashMap<UpdateId, UpdatesIds> mapping, UpdateId key, UpdateId value)
  {
    UpdatesIds existingList = mapping.get(value);
    if (existingList == null) {
      return;
    }

    UpdatesIds updateList = mapping.get(key);
    updateList.addAll(existingList);
  }

  /**
   * Every id on the opposite side of key that has its own entry gets key's full transitive set
   * added; existingList is non-null because the caller just recorded key.
   */
  private void updateExistingCumulativeStageB(HashMap<UpdateId, UpdatesIds> mapping, UpdateId key, HashMap<UpdateId, UpdatesIds> oppositeMapping)
  {
    UpdatesIds existingList = mapping.get(key);

    UpdatesIds requireUpdate = oppositeMapping.get(key);
    if (requireUpdate == null) {
      return;
    }

    for (UpdateId updateId : requireUpdate) {
      UpdatesIds updateList = mapping.get(updateId);

      if (updateList == null) {
        continue;
      }

      updateList.addAll(existingList);
    }
  }

  /* logic */

  public UpdatesIds getAllNewerThan(UpdateId updateId)
  {
    UpdatesIds ids = m_mappingAllKeyOld.get(updateId);

    if (ids == null) {
      ids = new UpdatesIds();
    }

    return ids;
  }

  public UpdatesIds getAllOlderThan(UpdateId updateId)
  {
    UpdatesIds ids = m_mappingAllKeyNew.get(updateId);

    if (ids == null) {
      ids = new UpdatesIds();
    }

    return ids;
  }

  public UpdatesIds getDirectNewerThan(UpdateId updateId)
  {
    UpdatesIds ids = m_mappingDirectKeyOld.get(updateId);

    if (ids == null) {
      ids = new UpdatesIds();
    }

    return ids;
  }

  public UpdatesIds getDirectOlderThan(UpdateId updateId)
  {
    UpdatesIds ids = m_mappingDirectKeyNew.get(updateId);

    if (ids == null) {
      ids = new UpdatesIds();
    }

    return ids;
  }

  /**
   * With mandatory false an unknown id gives null; with true it throws InfraException naming the
   * id.
   */
  public Update getUpdate(UpdateId id, boolean mandatory) throws PssInternalException
  {
    Update update = m_updates.getUpdate(id);

    if (mandatory && update == null) {
      throw new InfraException(null, "update " + id + " not found");
    }

    return update;
  }

  @Override
  public String toString()
  {
    return "all: " + m_updates.toString() + "\nmapping by key new: " + getMappingString(m_mappingAllKeyNew) + "\nmapping by key old: "
        + getMappingString(m_mappingAllKeyOld);
  }

  private String getMappingString(HashMap<UpdateId, UpdatesIds> mapping)
  {
    boolean first = true;
    StringBuilder result = new StringBuilder();

    // Keys are sorted, which needs UpdateId to be Comparable, so the text does not depend on
    // HashMap order.
    List<UpdateId> sorted = new LinkedList<UpdateId>();
    sorted.addAll(mapping.keySet());
    Collections.sort(sorted);

    for (UpdateId id : sorted) {
      UpdatesIds ids = mapping.get(id);

      if (first) {
        first = false;
      } else {
        result.append(" , ");
      }

      result.append(id + "(" + ids + ")");
    }

    return result.toString();
  }

  /**
   * Repeatedly jumps to the first id of the transitive newer set until it reaches an id with no
   * newer updates. Because the sets are transitive, one step can skip several versions, and the
   * result depends on the set's iteration order.
   */
  public UpdateId getNewest(UpdateId updateId) throws PssInternalException
  {
    UpdatesIds visited = new UpdatesIds();

    while (true) {
      visited.add(updateId);

      UpdatesIds cumulatives = getAllNewerThan(updateId);

      if (cumulatives.size() == 0) {
        return updateId;
      }

      updateId = cumulatives.iterator().next();

      // A repeat means the links form a loop; the exception carries ERROR_CIRCULAR_CUMULATIVE and
      // the ids visited before the repeat.
      if (visited.contains(updateId)) {
        InfraException e = new InfraException(null, "circular cumulative detected");
        e.setErrorNumber(ERROR_CIRCULAR_CUMULATIVE);
        e.setParameter("updates", visited.toString());
        throw e;
      }
    }
  }

  public UpdatesSet getAutoSelected()
  {
    UpdatesSet updates = new UpdatesSet();

    for (Update update : m_updates) {
      if (update.getManifest().isAutoSelect()) {
        updates.add(update);
      }
    }

    return updates;
  }

  /**
   * Returns the index's own set, not a copy.
   */
  public UpdatesSet getAll()
  {
    return m_updates;
  }

  public UpdatesList getUpgradesSortedFromOldToNew()
  {
    UpdatesList updates = new UpdatesList();

    for (Update update : m_updates) {
      if (!update.getManifest().getVersions().isUpgrade()) {
        continue;
      }

      updates.add(update);
    }

    // Only upgrade updates are kept, ordered by CompareUpgradeUpdatesByVersion.
    Collections.sort(updates, new CompareUpgradeUpdatesByVersion());

    return updates;
  }

  public UpdatesIds getBlockAttachUpdates() throws PssInternalException
  {
    UpdateVersion mainVersion = new ServersVersions().getMainServerVersion();

    UpdatesIds ids = new UpdatesIds();

    for (Update update : m_updates) {
      if (!update.getManifest().isBlockAttach()) {
        continue;
      }

      // Kept only if the update both blocks attaching and its version range applies to the main
      // server's current version.
      if (!update.getManifest().getVersions().appliesTo(mainVersion)) {
        continue;
      }

      ids.add(update.getId());
    }

    return ids;
  }

  public void printUpdates(UiLanguage language, String path) throws PssInternalException
  {
    PrintStream out = new EnhancedFile(path).getUtf8PrintStream(false);

    for (Update update : m_updates) {
      update.print(language, out);
    }

    out.close();
  }

  /**
   * returns list of applied updates
   */
  public ServerUpdatePairList getAllApplies() throws PssInternalException
  {
    // Each database record becomes a pair that is explicitly up to date, or failed and
    // apply-required when the record is not completed. Both lookups pass mandatory true, so an
    // unknown update or server id throws.
    DbServers allServers = UpdatesCache.getAllServers();

    ServerUpdatePairList list = new ServerUpdatePairList();

    for (DbUpdate dbUpdate : DbUpdates.loadAll()) {
      Update update = getUpdate(dbUpdate.getUpdateId(), true);
      DbServer server = allServers.getById(dbUpdate.getServer().getId(), true);

      ServerUpdatePair pair = new ServerUpdatePair(server, ServerStatus.UP_TO_DATE_EXPLICIT, update, dbUpdate.getUpdateTime());

      if (!dbUpdate.getCompleted()) {
        pair.setFailed(true);
        pair.setStatus(ServerStatus.APPLY_REQUIRED);
      }

      list.add(pair);
    }

    // Cumulative pairs are added before staging pairs, so staging pairs already covered by a
    // cumulative one are not added again.
    addCumulativeApplies(list);

    addStagingApplies(list);

    return list;
  }

  /**
   * Each update in the list brings in the older updates it includes, using the same server, status
   * and time. These new pairs are collected separately and appended after the loop, so the list is
   * not changed while it is being iterated; a pair already in the list for that server and update
   * is skipped.
   */
  private void addCumulativeApplies(ServerUpdatePairList list) throws PssInternalException
  {
    ServerUpdatePairList includedCumulatives = new ServerUpdatePairList();

    for (ServerUpdatePair pair : list) {
      for (Update cumulative : pair.getUpdate().getAllCumulativeOlder()) {
        ServerUpdatePair added = new ServerUpdatePair(pair.getServer(), pair.getStatus(), cumulative, pair.getUpdateTime());

        if (!list.containsByServerAndUpdate(added)) {
          includedCumulatives.add(added);
        }
      }
    }

    list.addAll(includedCumulatives);
  }

  /**
   * Adds only pairs whose status is staging up to date and whose server and update pair is not
   * already in the list.
   */
  private void addStagingApplies(ServerUpdatePairList list) throws PssInternalException
  {
    for (Update update : getAll()) {
      for (ServerUpdatePair pair : update.getServersPerUpdate(null)) {
        if (!pair.getStatus().equals(ServerStatus.UP_TO_DATE_STAGING)) {
          continue;
        }

        if (list.containsByServerAndUpdate(pair)) {
          continue;
        }

        list.add(pair);
      }
    }
  }

  /**
   * Hidden updates are left out of both lists; upgrades go into the versions list and every other
   * update into the updates list.
   */
  public UpdatesCombo getUpdatesCombo() throws PssInternalException
  {
    UpdatesList versions = new UpdatesList();
    UpdatesList updates = new UpdatesList();

    for (Update update : m_updates) {
      if (update.getManifest().isHidden()) {
        continue;
      }

      if (update.getManifest().getVersions().isUpgrade()) {
        versions.add(update);
      } else {
        updates.add(update);
      }
    }

    return new UpdatesCombo(versions, updates);
  }
}
