/*
 * Builds a set of file names from one folder on a database server and sums their sizes. Only plain
 * files whose lower-cased name ends with the given extension are kept. Callers collect first, then
 * read getTotalSize and getFiles, which reflect every collect call made so far.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class FileSet 
{
  private DbServer m_dbServer;
  
  private HashSet<String>  m_files = new HashSet<String>();
  private long             m_size  = 0;
    
  public FileSet( DbServer dbServer )
  {
    m_dbServer = dbServer;
  }
  
  public void collectByFolderAndExtension( String folder, String extension ) throws PssInternalException
  {
    Hashtable<String,FileInfo> files;
    FileInfo info;
    
    try
    {
      // A listing failure is rethrown with the server name, and nothing is added in that case.
      files = (new FilesHandler( m_dbServer )).listFiles( folder ).getFiles();
    }
    catch( InfraException e )
    {
      throw new InfraException( e, "cannot get file list from server(" + m_dbServer.getName() + ")" );
    }
    
    for( String name : files.keySet() )
    {
      info = files.get( name );
      collectFileByExtension( folder, info, extension );
    }
  }
  
  private void collectFileByExtension( String folder, FileInfo info, String extension )
  {

    if( info.isDirectory() ) return;
    
    // Only the file name is lower-cased, so the extension must be lower case to match. For
    // example, "DATA.LOG" matches ".log" but not ".LOG".
    if( ! EnhancedString.lower(info.getName()).endsWith( extension ) ) return;
    
    m_size += info.getSize();
    m_files.add( info.getName() );
    return;
  }
  
  public long getTotalSize()
  {
    return m_size;
  }
  
  public Set<String> getFiles()
  {
    // Returns the live set held by this object, not a copy.
    return m_files;
  }
}
