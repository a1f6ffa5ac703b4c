/*
 * Collects install recommendations loaded from the database into a list, merging rows that share
 * technology, server and instance into one InstallRecommend. Each static load method creates an
 * empty list and fills it through private add helpers. Those helpers funnel into addIfNotExist,
 * which skips rows flagged as ignored and then either adds a new entry or merges the row into the
 * equal one. For TECHNOLOGY_VC, recommendations tied to the application's servers are also pulled
 * in by proxy and source server. The filter methods return new lists that share the same objects
 * and leave this list unchanged. print hands the list to the generic parameter-list renderer.
 */
package com.sydalia.infra.applications.core.install;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class InstallRecommends extends LinkedList<InstallRecommend>
{
	/**
	 * Loads by application and technology first, then keeps entries that have a reason matching
	 * the apptier; a null apptier keeps every entry.
	 */
	public static InstallRecommends loadByApptier(DbAppTier apptier, TechnologyCode technology, DbEnvironment application) throws PssInternalException
	{
		InstallRecommends installRecommends;
		installRecommends = new InstallRecommends();
		installRecommends.addByEnvironmentAndTechnology(application, technology);
		installRecommends = installRecommends.filterBySourceApptier(apptier);
		return installRecommends;
	}

	/**
	 * Returns a new list holding the same InstallRecommend objects; this list is not changed.
	 */
	public InstallRecommends filterByTechnology(TechnologyCode technology) throws PssInternalException
	{
		InstallRecommends installRecommends;
		installRecommends = new InstallRecommends();
		for (InstallRecommend installRecommend : this)
			if (installRecommend.isMatchByTechnology(technology))
				installRecommends.add(installRecommend);
		return installRecommends;
	}

	public InstallRecommends filterBySourceApptier(DbAppTier apptier) throws PssInternalException
	{
		InstallRecommends installRecommends;
		installRecommends = new InstallRecommends();
		for (InstallRecommend installRecommend : this)
			if (installRecommend.isMatchBySourceApptier(apptier))
				installRecommends.add(installRecommend);
		return installRecommends;
	}

	public static InstallRecommends loadByApplication(DbEnvironment application) throws PssInternalException
	{
		InstallRecommends installRecommends;
		installRecommends = new InstallRecommends();
		installRecommends.addByApplication(application);
		return installRecommends;
	}

	public static InstallRecommends loadAll() throws PssInternalException
	{
		InstallRecommends installRecommends;
		installRecommends = new InstallRecommends();
		installRecommends.addAll();
		return installRecommends;
	}

	public static InstallRecommends loadByProxy(DbProxy proxy) throws PssInternalException
	{
		InstallRecommends installRecommends;
		installRecommends = new InstallRecommends();
		installRecommends.addByProxy(proxy);
		return installRecommends;
	}

	/**
	 * For TECHNOLOGY_VC, server-based recommendations are added as well; rows whose key equals an
	 * existing entry are merged rather than listed twice.
	 */
	private void addByEnvironmentAndTechnology(DbEnvironment application, TechnologyCode technology) throws PssInternalException
	{
		DbInstallRecommends dbInstallRecommends;
		dbInstallRecommends = DbInstallRecommends.loadByApplicationAndTechnology(application, technology);
		addIfNotExist(dbInstallRecommends);
		
		if (technology.equals(RegisteredProductInsight.TECHNOLOGY_VC))
			addByServers(application.getServers());
	}

	/**
	 * Unlike addByEnvironmentAndTechnology, this always adds the server-based TECHNOLOGY_VC
	 * recommendations.
	 */
	private void addByApplication(DbEnvironment application) throws PssInternalException
	{
		DbInstallRecommends dbInstallRecommends;
		dbInstallRecommends = DbInstallRecommends.loadByApplication(application);
		addIfNotExist(dbInstallRecommends);
		addByServers(application.getServers());
	}

	/**
	 * An empty server set returns early, which also keeps getFirst from running on it. The query
	 * then covers only the first server's proxy, and a row is kept when its source-server-id is
	 * among these servers.
	 */
	private void addByServers(DbServers servers) throws PssInternalException
	{
		if (servers.size() == 0)
			return;
		DbProxy proxy = servers.getFirst().getProxy();
		for (DbInstallRecommend dbInstallRecommend : DbInstallRecommends.loadByProxyAndTechnology(proxy, RegisteredProductInsight.TECHNOLOGY_VC))
		{
			if (isMatchForVcServer(servers, dbInstallRecommend))
				addIfNotExist(dbInstallRecommend);
		}
	}

	/**
	 * A row is rejected when its technology differs or when its source-server-id is not found in
	 * servers, which the lookup signals by returning null.
	 */
	private boolean isMatchForVcServer(DbServers servers, DbInstallRecommend dbInstallRecommend) throws PssInternalException
	{
		if (!dbInstallRecommend.getTechnology().equals(RegisteredProductInsight.TECHNOLOGY_VC))
			return false;
		int sourceServerId = dbInstallRecommend.getParameters().getParameterValueAsInteger("source-server-id", true);
		if (servers.getById(sourceServerId, false) == null)
			return false;
		return true;
	}

	private void addAll() throws PssInternalException
	{
		DbInstallRecommends dbInstallRecommends;
		dbInstallRecommends = DbInstallRecommends.loadAll();
		addIfNotExist(dbInstallRecommends);
	}

	private void addByProxy(DbProxy proxy) throws PssInternalException
	{
		DbInstallRecommends dbInstallRecommends;
		dbInstallRecommends = DbInstallRecommends.loadByProxy(proxy);
		addIfNotExist(dbInstallRecommends);
	}

	/**
	 * Rows are handled in query order, so the first row for a key fixes the entry's position in
	 * the list and its proxy.
	 */
	private void addIfNotExist(DbInstallRecommends dbInstallRecommends) throws PssInternalException
	{
		for (DbInstallRecommend dbInstallRecommend : dbInstallRecommends)
			addIfNotExist(dbInstallRecommend);
	}

	/**
	 * A candidate is built first to compute its key. With no match, a second InstallRecommend is
	 * built from the same row and added; otherwise the candidate's single reason is appended to
	 * the existing entry.
	 */
	private void addIfNotExist(DbInstallRecommend dbInstallRecommend) throws PssInternalException
	{
		if (dbInstallRecommend.getIgnore())
			return;
		
		InstallRecommend candidate = new InstallRecommend(dbInstallRecommend);
		InstallRecommend existing = getExisting(candidate);
		
		if (existing == null)
			add(new InstallRecommend(dbInstallRecommend));
		else
			existing.append(candidate);
	}

	/**
	 * Linear search by key equality, so each insert scans the whole list.
	 */
	private InstallRecommend getExisting(InstallRecommend candidate) throws PssInternalException
	{
		for (InstallRecommend each : this)
			if (each.equals(candidate))
				return each;
		return null;
	}

	/**
	 * Wraps this list in an ObjectWithParametersList with the language as configuration;
	 * SOURCE_DESCRIPTION goes in the cdata set because getParameters fills it with HTML.
	 */
	public void print(Element requestElement, PrintStream out, UiLanguage lang) throws PssInternalException
	{
		ObjectWithParametersList<InstallRecommend> list = new ObjectWithParametersList<InstallRecommend>();
		HashSet<String> cdata = new HashSet<String>();
		cdata.add(InstallRecommend.SOURCE_DESCRIPTION);
		list.addAll(this);
		list.setConfiguration(lang);
		list.handleListOrFilterRequest(requestElement, out, null, cdata, null, null);
	}

	/**
	 * Keeps the entries on which the user may administer installs for at least one source
	 * instance.
	 */
	public InstallRecommends filterByUser(UserPermissionsManager userPermissionsManager) throws PssInternalException
	{
		InstallRecommends list;
		list = new InstallRecommends();
		for (InstallRecommend installRecommend : this)
			if (installRecommend.hasPermission(userPermissionsManager))
				list.add(installRecommend);
		return list;
	}
}
