/*
 * Keeps one process-wide, lazily created cache of update-related lookups, so repeated checks
 * during an installation don't recompute them or reload database rows. Each static method gets the
 * shared instance and then reads or writes one of its maps or lazily loaded fields. The maps are
 * keyed by strings built from update id, server, proxy and flag values. Callers read first; a null
 * result means "not cached yet", and the caller computes the value and stores it with the matching
 * setter. clearCache discards everything at once, and database-backed data is reloaded on the next
 * request.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is single instanced so cache will exist for all the installation environment.
 */

public class UpdatesCache
{
	/**
	 * The volatile field lets a reset by clearCache be seen by other threads; the next getInstance
	 * call then builds a fresh, empty cache.
	 */
	private static volatile UpdatesCache m_instance = null;

	/**
	 * The value is a Boolean rather than a boolean so that a missing key (null) can be told apart
	 * from a cached false.
	 */
	private HashMap<String, Boolean> m_isServerRequireInstall = new HashMap<String, Boolean>();
	/**
	 * Keyed by proxy id followed by update id, as built by getInstallCompleteMinimunTimeKey.
	 */
	private HashMap<String, Long> m_updateInstallCompleteMinimumTime = new HashMap<String, Long>();
	/**
	 * Keyed by the update id and both filter flags, joined with single spaces.
	 */
	private HashMap<String, DbServers> m_updateFilterServers = new HashMap<String, DbServers>();
	private HashMap<UpdateId, ServerUpdatePairList> m_updateServers = new HashMap<UpdateId, ServerUpdatePairList>();

	private ServersVersions m_versions;
	private HashMap<String, DbInstallations> m_allInstallations;
	private DbProxies m_allproxies;
	private DbServers m_allServers;

	/**
	 * Stays null until loadUpdatesRequiredTable runs; null means "not loaded", while an empty set
	 * means "loaded, no rows".
	 */
	private HashSet<String> m_requiredUpdatesTable; // key = server-updateId

	/**
	 * Every lazily loaded field starts as null, which the loaders treat as "fetch from the
	 * database on first use".
	 */
	private UpdatesCache()
	{
		m_requiredUpdatesTable = null;
		m_versions = null;
		m_allInstallations = null;
		m_allproxies = null;
		m_allServers = null;
	}

	/**
	 * Reads the field once into a local, so the null check and the returned reference are the same
	 * object.
	 */
	private static UpdatesCache getInstance()
	{
		UpdatesCache singleton = m_instance;
		if (singleton == null)
			m_instance = singleton = new UpdatesCache();
		return singleton;
	}

	/**
	 * Drops the whole instance, including computed answers and loaded database data; nothing is
	 * reloaded until an accessor asks for it.
	 */
	public static void clearCache()
	{
		m_instance = null;
	}

	// isServerRequireInstall
	public static void setIsServerRequireInstall(UpdateId updateId, DbServer server, boolean filterByForegroundPhase,
			boolean result)
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		instance.m_isServerRequireInstall.put(getIsServerRequireInstallKey(updateId, server, filterByForegroundPhase),
				result);
	}

	/**
	 * Returns null when nothing was stored for this update, server and phase-flag combination.
	 */
	public static Boolean getIsServerRequireInstall(UpdateId updateId, DbServer server, boolean filterByForegroundPhase)
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		return instance.m_isServerRequireInstall.get(getIsServerRequireInstallKey(updateId, server,
				filterByForegroundPhase));
	}

	private static String getIsServerRequireInstallKey(UpdateId updateId, DbServer server, boolean filterByForegroundPhase)
	{
		// The foreground flag is part of the key, so both modes are cached separately; for
		// example, an update printing as U1, server id 7 and true give "U1-7-true".
		return updateId + "-" + server.getId() + "-" + filterByForegroundPhase;
	}

	// UpdateRequired found
	public static boolean getUpdateRequiredEntryFound(UpdateId updateId, DbServer server)
			throws PssInternalException
	{
		// The first call loads the whole required-updates table; after that each check is only a
		// set lookup until the cache is cleared.
		UpdatesCache instance = UpdatesCache.getInstance();
		instance.loadUpdatesRequiredTable();

		String entryKey = getUpdateRequiredEntryKey(updateId, server);
		if (instance.m_requiredUpdatesTable.contains(entryKey)) // entry found
			return true;

		// entry not found
		return false;
	}

	/**
	 * Does nothing once loaded; the new set is filled completely before it is assigned, so the
	 * field never refers to a half-built set.
	 */
	private void loadUpdatesRequiredTable() throws PssInternalException
	{
		if (m_requiredUpdatesTable != null)
			return;

		DbUpdatesRequired dbUpdatesRequired = DbUpdatesRequired.loadAll();
		// The set is sized from the row count so that filling it needs no rehashing.
		HashSet<String> updateRequiredNewTable = new HashSet<String>(dbUpdatesRequired.size());

		DbUpdatesRequired allRequiredUpdates = DbUpdatesRequired.loadAll();
		for (DbUpdateRequired entry : allRequiredUpdates)
		{
			String entryKey = getUpdateRequiredEntryKey(entry.getUpdateId(), entry.getServer());
			updateRequiredNewTable.add(entryKey);
		}
		// Assigning only after the loop keeps the null-means-unloaded rule intact if loading
		// throws.
		m_requiredUpdatesTable = updateRequiredNewTable;
	}

	private static String getUpdateRequiredEntryKey(UpdateId updateId, DbServer server)
	{
		// Uses the server's string form, then the update id; loading and lookup both go through
		// this method, so their formats always match.
		return server + "-" + updateId;
	}

	// min time
	public static Long getInstalledCompleteMinimumTime(UpdateId updateId, DbProxy dbProxy)
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		// Null means no minimum time has been recorded for this proxy and update.
		return instance.m_updateInstallCompleteMinimumTime.get(getInstallCompleteMinimunTimeKey(dbProxy, updateId));
	}

	private static String getInstallCompleteMinimunTimeKey(DbProxy dbProxy, UpdateId updateId)
	{
		return dbProxy.getId() + "-" + updateId;
	}

	public static void setInstalledCompleteMinimumTime(UpdateId updateId, DbProxy dbProxy, long minTime)
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		instance.m_updateInstallCompleteMinimumTime.put(getInstallCompleteMinimunTimeKey(dbProxy, updateId), minTime);
	}

	// filter servers
	public static DbServers getUpdateFilterServers(UpdateId updateId, boolean applyCumulativeUp,
			boolean installedFilter)
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		// The key is for example "U1 true false"; the setter builds the same format, so the two
		// must change together.
		String filterServersKey = updateId + " " + applyCumulativeUp + " " + installedFilter;
		DbServers result = instance.m_updateFilterServers.get(filterServersKey);
		if (result == null)
			return null;

		// Returns a copy, so a caller that edits the result cannot change the cached list.
		DbServers copy = new DbServers();
		copy.addAll(result);
		return copy;
	}

	public static void setUpdateFilterServers(UpdateId updateId, boolean applyCumulativeUp, boolean installedFilter,
			DbServers servers)
	{
		UpdatesCache instance = UpdatesCache.getInstance();

		// Stores a copy, so later changes to the caller's list don't leak into the cache; an
		// existing entry for the key is replaced.
		DbServers copy = new DbServers();
		copy.addAll(servers);

		String filterServersKey = updateId + " " + applyCumulativeUp + " " + installedFilter;
		instance.m_updateFilterServers.put(filterServersKey, copy);
	}

	// update servers
	public static ServerUpdatePairList getUpdateServers(UpdateId updateId)
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		// Keyed by the UpdateId object itself, so lookups rely on its equals and hashCode.
		ServerUpdatePairList result = instance.m_updateServers.get(updateId);
		if (result == null)
			return null;

		ServerUpdatePairList copy = new ServerUpdatePairList();
		copy.addAll(result);
		return copy;
	}

	public static void setUpdateServers(UpdateId updateId, ServerUpdatePairList servers)
	{
		UpdatesCache instance = UpdatesCache.getInstance();

		ServerUpdatePairList copy = new ServerUpdatePairList();
		copy.addAll(servers);

		instance.m_updateServers.put(updateId, copy);
	}

	public static ServersVersions getServersVersions(boolean forceLoadFromDb) throws PssInternalException
	{
		UpdatesCache instance = UpdatesCache.getInstance();

		// With forceLoadFromDb the cached versions are replaced by a new ServersVersions;
		// otherwise it is created once. The shared object itself is returned, not a copy.
		if (forceLoadFromDb || instance.m_versions == null)
			instance.m_versions = new ServersVersions();

		return instance.m_versions;
	}

	/**
	 * Groups every installation by product code plus installation type code, once per cache
	 * lifetime.
	 */
	private void fillAllInstallations() throws PssInternalException
	{
		if (m_allInstallations != null)
			return;

		HashMap<String, DbInstallations> allInstallations = new HashMap<String, DbInstallations>();
		DbInstallations dbInstallations = DbInstallations.loadAll(false);
		for (DbInstallation dbInstallation : dbInstallations)
		{
			String insatllationKey = getInstallationKey(dbInstallation.getProduct().getCode(), dbInstallation
					.getType().getCode());
			// The first installation seen for a key creates its group.
			DbInstallations current = allInstallations.get(insatllationKey);
			if (current == null)
			{
				current = new DbInstallations();
				allInstallations.put(insatllationKey, current);
			}
			current.add(dbInstallation);
		}
		m_allInstallations = allInstallations;

	}

	private static String getInstallationKey(String productCode, String installationCode)
	{
		// The trailing space in "product installation" keys is what the prefix match in
		// getInstallations(ProductCode) depends on.
		return productCode + " " + installationCode;
	}

	public static DbInstallations getInstallations(ProductCode productCode, InstallationCode installationCode)
			throws PssInternalException
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		instance.fillAllInstallations();

		String insatllationKey = getInstallationKey(productCode.getCode(), installationCode.getCode());
		DbInstallations result = instance.m_allInstallations.get(insatllationKey);
		// An unknown product and type pair gives an empty list rather than null.
		if (result == null)
			return new DbInstallations();

		DbInstallations copy = new DbInstallations();
		copy.addAll(result);
		return copy;
	}

	public static DbInstallations getInstallations(ProductCode productCode) throws PssInternalException
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		instance.fillAllInstallations();

		DbInstallations result = new DbInstallations();
		Set<String> keys = instance.m_allInstallations.keySet();
		for (String installationKey : keys)
			if (installationKey.startsWith(productCode.getCode() + " "))
				result.addAll(instance.m_allInstallations.get(installationKey));

		return result;
	}

	public static DbInstallations getInstallations(DbServer dbServer) throws PssInternalException
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		instance.fillAllInstallations();

		DbInstallations result = new DbInstallations();
		// The map isn't keyed by server, so every group is scanned and matching uses
		// DbServer.equals.
		Collection<DbInstallations> values = instance.m_allInstallations.values();
		for (DbInstallations dbInstallations : values)
			for (DbInstallation dbInstallation : dbInstallations)
				if (dbInstallation.getServer().equals(dbServer))
					result.add(dbInstallation);

		return result;
	}

	// all proxy servers
	public static DbProxies getAllProxies() throws PssInternalException
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		// Loaded once and handed out as the cached object itself, unlike getAllServers, which
		// returns a copy.
		if (instance.m_allproxies == null)
			instance.m_allproxies = DbProxies.loadAll(true);
		return instance.m_allproxies;
	}

	public static DbServers getAllServers() throws PssInternalException
	{
		UpdatesCache instance = UpdatesCache.getInstance();
		if (instance.m_allServers == null)
			instance.m_allServers = DbServers.loadAll(true, false);
		// Callers get a fresh list each time, so filtering or editing it leaves the cached servers
		// intact.
		DbServers result = new DbServers();
		result.addAll(instance.m_allServers);
		return result;
	}

	public static DbServers getAllServers(DbProxy dbProxy) throws PssInternalException
	{
		DbServers servers = getAllServers();
		return servers.filterByProxy(dbProxy);
	}
}
