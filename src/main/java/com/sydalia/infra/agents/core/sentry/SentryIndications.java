/*
 * Deletes the sentry indication files of one database server through a FilesHandler bound to it,
 * keeping entries whose names start with IN_. A failed delete is logged and the loop moves on to
 * the next file.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

public class SentryIndications {
	/**
	 * delete all sentry indications, except the "IN_" ones
	 * @param server
	 * @throws PssInternalException
	 */
	public static void remove(DbServer server) throws PssInternalException {
		FilesHandler handler = new FilesHandler(server);
		for (FileInfo fileInfo : handler.listFiles("./infra/sentry/agents").getFiles().values()) {
			// Names containing .. are also skipped, as they would step out of the folder once
			// joined to the path below.
			if (fileInfo.getName().startsWith("IN_") || fileInfo.getName().contains(".."))
				continue;
			String path = "./infra/sentry/agents/" + fileInfo.getName();
			path = new EnhancedFile(path).getStandardName(false, false);
			try {
				handler.deleteFile(path);
			} catch (Exception error) {
				AgentsLogger.getLogger().config("1000040", "cannot delete file, ignoring", new Object[]{path, server.getName()});
			}
		}
	}
}
