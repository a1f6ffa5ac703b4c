/*
 * Harvests data files from a database server in two rounds of requests. Callers register transfers
 * and set options, then call harvest. The first round sends a delete-old-zip request plus one copy
 * request per transfer. A commit file listing the transfers is then written, and the second round
 * deletes the remote data and stamp files, creates empty local stamp files and removes the commit
 * file. If the second round fails, the commit file stays under ./infra/harvester/lost as the
 * record of files that may be lost.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;

public class HarvesterCore
{

  protected DbServer                              m_dbServer;
  /**
   * Subclasses may switch this off. When off, stamp file names are neither deleted remotely nor
   * created locally.
   */
  protected boolean                               m_handleStampFiles    = true;
  protected boolean                               m_joinResultToOneFile = false;
  protected String                                m_joinedFileName;

  private boolean                                 m_checkServerWasUpgraded        = false;
  /**
   * Because this is a set, request order is not fixed, and a transfer object added twice is kept
   * once.
   */
  private HashSet<HarvesterTransferDataInterface> m_transfers                     = new HashSet<HarvesterTransferDataInterface>();
  private String                                  m_uniqueName;
  private boolean                                 m_sendDeleteFilesRequest        = true;
  private boolean                                 m_zipCompressFaster;
  private boolean                                 m_checkAllDone;

  public HarvesterCore(String uniqueName, DbServer dbServer) throws PssInternalException
  {
    init( uniqueName, dbServer );
  }

  public HarvesterCore(String uniqueName, String serverName) throws PssInternalException
  {
    MainThread.verifyNotMainThread();
    // The thread check runs before the server lookup, so a call from the main thread fails before
    // anything is loaded.
    init( uniqueName, DbServer.loadByNameIfOnlyOne( serverName, true, false ) );
  }

  private void init(String uniqueName, DbServer dbServer) throws PssInternalException
  {
    m_uniqueName = uniqueName;
    m_dbServer = dbServer;
    // Defaults to true and is handed to Requests when harvest starts.
    m_checkAllDone = true;
    HarvesterLogger.logFine( "instance of harvester created for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")" );
  }

  public DbServer getServer()
  {
    return m_dbServer;
  }

  public void setCheckServerWasUpgraded(boolean checkServerWasUpgraded)
  {
    m_checkServerWasUpgraded = checkServerWasUpgraded;
  }

  /**
   * Every copy target becomes this one file, opened in append mode. The copies are therefore
   * concatenated in set iteration order.
   */
  public void setAllResultToOneFile(String fileName)
  {
    m_joinResultToOneFile = true;
    m_joinedFileName = fileName;
  }

  public void addFileTransfer(HarvesterTransferDataInterface data)
  {
    m_transfers.add( data );
  }

  public String getDirectUniqueName()
  {
    return m_uniqueName;
  }

  public void setDeleteFiles(boolean deletefiles)
  {
    m_sendDeleteFilesRequest = deletefiles;
  }

  public void setZipCompressFaster(boolean compressFaster)
  {
    m_zipCompressFaster = compressFaster;
  }

  public void setCheckAllDone(boolean checkAllDone)
  {
    m_checkAllDone = checkAllDone;
  }

  private void getFiles(HarvesterRequestor requestor, Requests requests) throws PssInternalException
  {
    // Sent first, ahead of all copy requests.
    requests.append( new RequestDeleteOldZipFiles() );
    for( HarvesterTransferDataInterface data : m_transfers )
    {
      // With upgrade checking on, transfers marked delete-only are skipped here. They are still
      // deleted in deleteFiles, whose loop has no such check.
      if( m_checkServerWasUpgraded )
        if( data instanceof HarvesterTransferDataInterfaceHandleUpgrade )
          if( ((HarvesterTransferDataInterfaceHandleUpgrade)data).getNonUpgradedServerDeleteOnly() )
            continue;

      addCopyRequest( requests, data );
    }
    requestor.perform( requests );
  }

  private void addCopyRequest(Requests requests, HarvesterTransferDataInterface data) throws PssInternalException
  {
    String toFileName;
    RequestCopyRemoteFile request;

    if( m_joinResultToOneFile )
      toFileName = m_joinedFileName;
    else
      toFileName = data.getTargetDataFileName();

    request = new RequestCopyRemoteFile( data.getSourceDataFileName(), toFileName );

    if( m_joinResultToOneFile )
      request.setAppendToLocalFile( true );

    request.setZipCompressFaster( m_zipCompressFaster );
    requests.append( request );
  }

  private void deleteFiles(HarvesterRequestor requestor, Requests requests) throws PssInternalException
  {
    // Sent ahead of the remote file deletes.
    requests.append( new RequestDeleteMyZipFile() );
    for( HarvesterTransferDataInterface data : m_transfers )
    {
      requests.append( new RequestDeleteRemoteFile( data.getSourceDataFileName() ) );
      if( m_handleStampFiles )
        requests.append( new RequestDeleteRemoteFile( data.getSourceStampFileName() ) );
    }
    requestor.perform( requests );
  }

  /**
   * Creates or truncates an empty file; only its existence matters.
   */
  private void createLocalStampFile(String fileName) throws PssInternalException
  {
    try
    {
      (new FileOutputStream( fileName )).close();
    }
    catch( IOException e )
    {
      throw new InfraException( e, "cannot create stamp file (" + fileName + ")" );
    }
  }

  private void createLocalStampFiles() throws PssInternalException
  {
    for( HarvesterTransferDataInterface data : m_transfers )
    {
      createLocalStampFile( data.getTargetStampFileName() );
    }
  }

  /**
   * Output shape: <main><server>name</server><files>, then each transfer's toXml, then
   * </files></main>.
   */
  private void writeUnCommittedData(PrintStream out) throws PssInternalException
  {
    out.println( "<main>" );
    out.println( "<server>" + m_dbServer.getName() + "</server>" );

    out.println( "<files>" );
    for( HarvesterTransferDataInterface data : m_transfers )
    {
      try
      {
        (new XmlPrinter( data.toXml() )).print( out );
      }
      catch( Exception e )
      {
        throw new InfraException( e, "cannot write data to commit data file" );
      }
    }
    out.println( "</files>" );

    out.println( "</main>" );
  }

  private void saveUnCommittedData(String id) throws PssInternalException
  {

    FileOutputStream fout = null;
    String fileName = getCommitFileName( id );
    try
    {
      fout = new FileOutputStream( fileName );
      // The print stream writes UTF-8 through fout. fout is closed here and again in finally,
      // where a close error is ignored.
      writeUnCommittedData( (new EnhancedOutputStream( fout )).getUtf8PrintStream() );
      fout.close();
    }
    catch( Exception e )
    {
      throw new InfraException( e, "cannot create commit data file" );
    }
    finally
    {
      if( fout != null )
      {
        try
        {
          fout.close();
        }
        catch( IOException e )
        {
        }
      }
    }

  }

  private void deleteUnCommittedData(String id) throws PssInternalException
  {
    String fileName = getCommitFileName( id );
    File file = new File( fileName );
    // The result of delete is ignored, so a leftover commit file does not fail the harvest.
    file.delete();
  }

  private String getCommitFileName(String id) throws PssInternalException
  {
    return "./infra/harvester/lost/" + m_dbServer.getName() + "_" + id + ".xml";
  }

  public void harvest() throws PssInternalException
  {
    // With no transfers, no request reaches the server at all.
    if( m_transfers.size() == 0 ) return;

    HarvesterRequestor requestor = new HarvesterRequestor( m_dbServer );
    Requests requests;
    requests = new Requests( m_uniqueName, m_checkAllDone );
    HarvesterLogger.logFine( "getting files for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")" );
    getFiles( requestor, requests );
    // The same Requests object is reused for the delete round after clear. Its id names the commit
    // file: server "db1" with id "7" gives ./infra/harvester/lost/db1_7.xml.
    requests.clear();
    // Saved only after every copy has finished and before anything remote is deleted. A failure
    // from here on still leaves the list of transferred files on disk.
    saveUnCommittedData( requests.getId() );
    try
    {
      HarvesterLogger.logFine( "deleting files for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")" );
      if( m_sendDeleteFilesRequest ) deleteFiles( requestor, requests );
      if( m_handleStampFiles ) createLocalStampFiles();
      deleteUnCommittedData( requests.getId() );
    }
    catch( Exception e )
    {
      // Any failure in the delete round, including local stamp creation, is rethrown with the
      // commit file name. The commit file is not removed in that case.
      throw new InfraException( e, "error during harvesting. some data files might have been lost" + "list of files is listed in file " + getCommitFileName( requests.getId() ) );
    }
    HarvesterLogger.logFine( "done for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")" );
  }

}
