/*
 * Contract for archiving a source folder into a repository under a type tag, given as File objects
 * or as path strings.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public interface CanBackup
{
  public abstract boolean backupData(File sourcePath, File repositoryPath, String fileType);
  public abstract boolean backupData(String fullPathFileName, String fullPathRepositoryName, String fileType) throws PssInternalException ;
}
