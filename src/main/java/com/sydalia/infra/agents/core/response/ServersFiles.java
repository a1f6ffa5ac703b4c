/*
 * Looks up file information on servers. It lists a server's logs directory once and reuses that
 * listing for later files on the same server. Files outside logs/, or on servers older than 9.0.0,
 * are queried one at a time.
 */
package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.Files;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.HashMap;

public class ServersFiles
{
	private HashMap<DbServer, Files> m_servers;
	private ServersVersions m_versions = new ServersVersions();
	private UpdateVersion m_minimumVersion;
	
	public ServersFiles() throws PssInternalException
	{
		m_servers = new HashMap<DbServer, Files>();
		m_minimumVersion = new UpdateVersion("9.0.0");
	}
	
	public FileInfo getFileInfo(DbServer server, String file) throws PssInternalException
	{
		file = new EnhancedFile(file).getStandardName(false, false);
		if (!isMultipleInfoSupported(server, file))
		{
			return new FilesHandler(server).getFileInfo(file, false);
		}
		
		// list the whole logs directory once per server
		Files serverLogs = m_servers.get(server);
		// The first logs/ file asked for on a server fills the cache for that server.
		if (serverLogs == null)
		{
			serverLogs = new FilesHandler(server).listFilesRecursive("logs");
			m_servers.put(server, serverLogs);
		}
		// Listing keys are relative to logs, so logs/sub/a.log becomes sub/a.log after the first
		// five characters are dropped.
		String fileWithoutLogs = file.substring("logs".length() + 1);
		return serverLogs.getFiles().get(fileWithoutLogs);
	}

	private boolean isMultipleInfoSupported(DbServer server, String file) throws PssInternalException
	{
		if (!file.startsWith("logs/")) // logs/... or sub directories of logs
		{
			return false;
		}
		// Older servers get a single-file query instead of the recursive listing.
		if (m_versions.getServerVersion(server).isLowerThan(m_minimumVersion))
		{
			return false;
		}
		return true;
	}

}
