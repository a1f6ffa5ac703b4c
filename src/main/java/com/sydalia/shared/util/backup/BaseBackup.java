/*
 * Abstract base that joins the backup and recovery contracts; it redeclares both backupData
 * overloads and leaves recovery to subclasses.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

abstract class BaseBackup implements CanBackup, Recoverable
{
  public abstract boolean backupData(File sourcePath, File repositoryPath, String fileType); 
  public abstract boolean backupData(String fullPathFileName, String fullPathRepositoryName, String fileType) throws PssInternalException ;
}
