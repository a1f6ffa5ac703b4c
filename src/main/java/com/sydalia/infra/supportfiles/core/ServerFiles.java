/*
 * Fetches the file list of one database server through FilesHandler and keeps it as a set, so load
 * must run before getFiles is used.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.HashSet;

/**
 * m_files stays null until load succeeds. A failed load is rethrown with the server name.
 */
public class ServerFiles
{
	private Server			m_server;
	private HashSet<String>	m_files;

	public ServerFiles(Server server)
	{
		m_server = server;
	}

	public void load() throws PssInternalException
	{
		try
		{
			SupportLogger.fine("getting all server files list");
			m_files = new FilesHandler(m_server.getDbServer()).getAllFilesList(".", true);
			SupportLogger.fine("got all server files list");
		} catch (InfraException e)
		{
			// If the listing fails, the assignment never happens, so m_files keeps its earlier
			// value.
			throw new InfraException(e, "cannot get file list from server (" + m_server.getDbServer().getName() + ")");
		}

	}

	public HashSet<String> getFiles()
	{
		// The stored set itself is returned, so any change a caller makes is seen here too.
		return m_files;
	}
}
