/*
 * Windows connection that passes "windows" as the OS type and never enforces a secured session.
 * useWindowsCpp selects the session kind in the creating thread. The platform is always
 * OsTypeWindows with no remote call. The free-space worker always throws "not supported", which
 * the base getFreeSpaceKb wraps.
 */
package com.sydalia.infra.transport;

import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class ServerConnectionWindows extends ServerConnection
{
	/***********************************************************************/
	// cstr
	public ServerConnectionWindows(String host, String user, String password, boolean useWindowsCpp) throws PssInternalException
	{
		// No server id.
		this(null, host, user, password, useWindowsCpp);
	}
	
	public ServerConnectionWindows(Integer serverId, String host, String user, String password, boolean useWindowsCpp) throws PssInternalException
	{
		// The secured-session flag is always false for Windows.
		super(serverId, "windows", host, user, password, false, useWindowsCpp);
	}
	
	@Override
	public long getFreeSpaceKbWorker(String folder) throws PssInternalException
	{
		// getFreeSpaceKb therefore always fails for this connection type.
		throw new InfraException(null, "not supported");
	}

	@Override
	public OsType getPlatformOs() throws PssInternalException
	{
		return (new OsTypeWindows());
	}
}
