/*
 * A task-list item that empties the license folder on one server by deleting, recursively, each
 * entry that listing the folder returns. If that server's listener is not up, the item returns at
 * once and deletes nothing.
 */
package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 * Remove cache files from server site 
 */
public class LicenseCacheClean extends RunnableListItem{
	
	private DbServer m_server;
	
	public LicenseCacheClean(DbServer server) {
		m_server=server;
	}
	
	@Override
	protected void doWork() throws Exception {
		if(!(new CommunicationVerifier().isListenerUp(m_server))){
			return;
		}
		
		String folder="./infra/licenses";
		// The relative folder is converted to its standard name before it becomes the prefix of
		// each entry path built in the loop.
		folder=new EnhancedFile(folder).getStandardName(false,false);
		
		FilesHandler handler=new FilesHandler(m_server);
		for(String name:handler.listFiles(folder).getFiles().keySet()){
			String path=folder+"/"+name;
			handler.deleteFileRecursive(path);	
		}
	}
}
