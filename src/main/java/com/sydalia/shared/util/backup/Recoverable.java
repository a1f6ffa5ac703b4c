/*
 * Contract for restoring a folder from a backup repository, selected by type tag.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.shared.exception.PssInternalException;

public interface Recoverable
{
  public abstract boolean recovery(String backupRepositoryDirPath, String dirName2Backup, String fileType) throws PssInternalException;
}
