/*
 * A harvester that copies every file with a given extension from a remote folder into a local
 * folder, without stamp files. addFolderTransfer lists the folder and checks that local free space
 * covers the total size of the matched files. Only then does it register one simple transfer per
 * file; harvest in the base class does the copying and deleting.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;

public class HarvesterManager extends HarvesterCore
{

  public HarvesterManager( String uniqueName, DbServer dbServer ) throws PssInternalException
  {
    super( uniqueName, dbServer );
    // Set after the base constructor. Both remote deletion and local stamp creation then skip
    // stamp names, which are empty for these transfers.
    m_handleStampFiles = false;
  };

  public HarvesterManager( String uniqueName, String serverName ) throws PssInternalException
  {
    super( uniqueName, serverName );
    m_handleStampFiles = false;
  }

  public void addFolderTransfer( String fromFolder, String extension, String toFolder ) throws PssInternalException
  {

    FileSet set = new FileSet( m_dbServer );
    set.collectByFolderAndExtension( fromFolder, extension );
    // If space is short this throws before any transfer is added, so a failed call leaves the
    // transfer set unchanged.
    checkSpace( set.getTotalSize() );
    for( String file : set.getFiles() )
      addSingleFileTransfer( file, fromFolder, toFolder );
  }

  private void addSingleFileTransfer( String file, String fromFolder, String toFolder ) throws PssInternalException
  {
    String fromFile;
    String toFile;
    HarvesterTransferDataSimple data;
    // Each name is the folder and file joined with "/" and then normalised, for both source and
    // target.
    fromFile = new EnhancedFile( fromFolder + "/" + file ).getStandardName( true, false );
    toFile = new EnhancedFile( toFolder + "/" + file ).getStandardName( true, false );
    // The empty stamp names are never used, because stamp handling is off.
    data = new HarvesterTransferDataSimple( fromFile, "", toFile, "" );
    addFileTransfer( data );
  }

  private void checkSpace( long needed ) throws PssInternalException
  {
    long myFreeSpace;
    try
    {
      // Queries free bytes of the current working directory through a handler for the local host.
      myFreeSpace = (new FilesHandler( "127.0.0.1" )).freeSpaceBytes( "." );
    }
    catch( InfraException e )
    {
      throw new InfraException( e, "cannot get local free space" );
    }
    if( myFreeSpace < needed )
      throw new InfraException( null, "not enough free space on local machine to get files. " + "free space is (" + myFreeSpace + ") " + "required space is (" + needed + ")" );
  }

}
