/*
 * Tells whether a server's version reaches a threshold by building UpdateVersion objects and
 * calling isHigherOrEqualThan. The by-name checks look the server up globally and read its version
 * through the one ServersVersionsFromProxy created in the constructor and reused across calls. The
 * main-JVM check instead resolves the server under a given proxy id and reads its version through
 * a fresh ServersVersions.
 */
package com.sydalia.shared.util.version;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.ServersVersionsFromProxy;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

public class VersionManager
{

	private ServersVersionsFromProxy m_versions = null;

	public VersionManager() throws PssInternalException
	{
		m_versions = new ServersVersionsFromProxy();
	}

	/**
	 * Returns true for every server name, with no lookup.
	 */
	public boolean isVersion87OrHigher(String serverName) throws PssInternalException
	{
		return true;
	}

	public boolean isVersion881OrHigher(String serverName) throws PssInternalException
	{
		DbServer server = DbServer.loadByNameGlobal(serverName, false, true);
		UpdateVersion version = m_versions.getServerVersion(server);
		UpdateVersion v881 = new UpdateVersion("8.8.1");

		return version.isHigherOrEqualThan(v881);

	}

	/**
	 * Passing "8.8.1" as the version checks the same threshold that isVersion881OrHigher checks.
	 */
	public boolean isVersionEqualOrHigher(String version, String serverName) throws PssInternalException
	{
		UpdateVersion required = new UpdateVersion(version);

		DbServer server = DbServer.loadByNameGlobal(serverName, false, true);
		UpdateVersion updateVersion = m_versions.getServerVersion(server);

		return updateVersion.isHigherOrEqualThan(required);
	}

	public boolean isVersionEqualOrHigherOnMainJvm(String version, int proxyId, String serverName) throws PssInternalException
	{
		UpdateVersion required = new UpdateVersion(version);

		DbProxy dbProxy = DbProxy.loadById(proxyId, true);
		DbServer server = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);

		ServersVersions versions = new ServersVersions();
		UpdateVersion updateVersion = versions.getServerVersion(server);

		return updateVersion.isHigherOrEqualThan(required);
	}

}
