/*
 * Collects extracted files from transferred files: add expands each transferred file into one
 * entry per extracted file, rollback sends every entry through a single FilesHandler built for the
 * server, and packagesRollbackRemove empties the list as it processes each entry.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class ExtractedFiles extends LinkedList<ExtractedFile>
{
	public void add(TransferredFile transferredFile, boolean isRollback) throws PssInternalException
	{
		// The duplicate check runs before anything is added, so a rejected transferred file leaves
		// the list unchanged.
		verifyNotExtractedTwice(transferredFile, isRollback);
		for (File extractedFile : transferredFile.getExtractedFiles())
			add(new ExtractedFile(extractedFile, isRollback));
	}

	private void verifyNotExtractedTwice(TransferredFile transferredFile, boolean isRollback) throws PssInternalException
	{
		if (!isRollback)
			return;
		
		for (ExtractedFile extractedFile : this)
			if (extractedFile.getName().equals(transferredFile.getFileName()))
			{
				InfraException ie = new InfraException(null, "cannot extract twice for rollback");
				ie.setErrorNumber(21343);
				ie.setParameter("file", transferredFile.getFileName());
				throw ie;
			}
	}

	public void rollback(DbServer server) throws PssInternalException
	{
	    FilesHandler filesHandler = new FilesHandler(server);
		for (ExtractedFile extractedFile : this)
			extractedFile.rollback(filesHandler);
	}

	public void packagesRollbackRemove(DbServer server) throws PssInternalException
	{
	    Iterator<ExtractedFile> istor;
		FilesHandler filesHandler = new FilesHandler(server);

		for (istor = iterator(); istor.hasNext();)
		{
			ExtractedFile extractedFile = istor.next();
			extractedFile.rollbackRemove(filesHandler);
			// An entry is removed only after its rollbackRemove returns, so if one throws, that
			// entry and all later ones stay in the list.
			istor.remove();
		}
	}

	public String getAddtionalForLog() throws PssInternalException
	{
		String result = "";
		for (ExtractedFile extractedFile : this)
			result += "   " + extractedFile.getPath() + "\n";
		return result;
	}
}
