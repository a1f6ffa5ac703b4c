/*
 * Exposes one DbServer to update classes as plain values: every getter forwards to the wrapped
 * server, and OS flavor, type and version objects are turned into strings.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateServer;

/**
 * A server as an update class sees it.
 */
public class UpdateServer implements InterfaceUpdateServer
{
	private DbServer m_server;

	public UpdateServer(DbServer server)
	{
		m_server = server;
	}

	public int getId() throws PssInternalException
	{
		return m_server.getId();
	}

	public String getName() throws PssInternalException
	{
		return m_server.getName();
	}

	public String getFullName() throws PssInternalException
	{
		return m_server.getFullName();
	}

	public String getInstallationFolder() throws PssInternalException
	{
		return m_server.getInstallationFolder();
	}

	public int getPort() throws PssInternalException
	{
		return m_server.getPort();
	}

	public String getOsFlavor() throws PssInternalException
	{
		// Flavor and type are given as their codes rather than as objects.
		return m_server.getOsFlavor().getCode();
	}

	public String getOsType() throws PssInternalException
	{
		return m_server.getOsType().getCode();
	}

	public String getOsVersion() throws PssInternalException
	{
		// The version is given through its toString form, not a code.
		return m_server.getOsVersion().toString();
	}

	public String getOsHardwareModel() throws PssInternalException
	{
		return m_server.getOsHardwareModel();
	}

	public int getCpus() throws PssInternalException
	{
		return m_server.getCpus();
	}

	public int getBits() throws PssInternalException
	{
		return m_server.getBits();
	}

	public String getPathSeparator() throws PssInternalException
	{
		// Only a Windows flavor gives a backslash; any other flavor gives a forward slash, so a
		// path for a Windows server built with this separator uses backslashes.
		return m_server.getOsFlavor() instanceof OsFlavorWindows ? "\\" : "/";
	}
}
