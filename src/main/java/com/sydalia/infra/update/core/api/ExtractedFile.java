/*
 * Wraps one extracted file with a flag saying whether it takes part in rollback; both rollback
 * methods return at once when the flag is unset and otherwise delegate to the given FilesHandler.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;

public class ExtractedFile
{
	private File m_file;
	private boolean m_isRollback;

	public ExtractedFile(File file, boolean isRollback)
	{
		m_file = file;
		m_isRollback = isRollback;
	}

	public String getName()
	{
		return m_file.getName();
	}

	public void rollback(FilesHandler filesHandler) throws PssInternalException
	{
		if (!m_isRollback)
			return;
		
		// The delete step receives the full path, while the restore step receives only the bare
		// file name.
		filesHandler.deleteFilesBeforeRollback(m_file.getPath(), FileExtractEventType.UPDATE);
		filesHandler.restoreFromBackup(m_file.getName());
	}

	public void rollbackRemove(FilesHandler filesHandler) throws PssInternalException
	{
		if (!m_isRollback)
			return;

		filesHandler.deleteFile("infra/rollback/" + m_file.getName());
	}

	public String getPath()
	{
		return m_file.getPath();
	}
}
