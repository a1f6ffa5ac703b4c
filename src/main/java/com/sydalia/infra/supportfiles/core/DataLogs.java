/*
 * Copies log files from a server folder into a local folder and cuts each one down to its
 * configured tail length. collect lists the remote folder, recursing into subfolders, keeps
 * entries that pass the log filters and have a .log, .trc or .out name, and queues one harvester
 * transfer per log into a temporary folder named after the output folder plus "-tmp", adding the
 * matching ".prev" file when the current log is shorter than its limit. After manager.harvest(),
 * fixLogs walks the temporary tree and writes each log into the output folder with only its last
 * bytes, taking any missing part from the .prev file. Tail lengths come from DataLog entries keyed
 * by log name, with "default" as fallback.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.harvester.core.HarvesterManager;
import com.sydalia.infra.harvester.core.HarvesterTransferDataInterface;
import com.sydalia.infra.harvester.core.HarvesterTransferDataSimple;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * <p>
 * hold multiple logs
 * </p>
 */
public class DataLogs
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Hashtable<String,DataLog> m_logs    = new Hashtable<String,DataLog>();
   /**
    * Optional; when null every listed file goes straight on to the log-name checks. Set through
    * setFilters before collect.
    */
   private DataFilters m_filters = null;
   /**
    * Appended to a log name to find its previous file, so "server.log" pairs with
    * "server.log.prev".
    */
   private static final String PREV_FILE_SUFFIX = ".prev";

   // public methods /////////////////////////////////////////////////////////////////////////////
   public void setFilters( DataFilters p_filters )
   {
      m_filters = p_filters;
   }

   //------------------------------------------------------------------------------
   public void append( Element p_settings , Mode p_mode , Server p_server )
      throws PssInternalException
   {
      if ( p_settings == null )
      {
         return;
      }

      // Only children of the element named after the mode are read; each becomes a DataLog keyed
      // by its element name, so a later entry with the same name replaces an earlier one.
      Element list = p_settings.getChild( p_mode.toString() );
      if ( list == null )
      {
         return;
      }
      Iterator iter = list.getChildren().iterator();
      while ( iter.hasNext() )
      {
         Element currentSet = (Element)iter.next();
         DataLog log = new DataLog( currentSet );
         m_logs.put( log.getId(), log );
      }
   }

   //------------------------------------------------------------------------------
   public void append( DataLogs p_logs )
   {
      SupportUtil.addHashtable( m_logs, p_logs.m_logs );
   }

   //------------------------------------------------------------------------------
   private void collectFile( String p_serverFolder
                           , String p_outputFolder
                           , Server p_server
                           , String p_localName
                           , String p_remoteName
                            , long   p_skipAmount
                           , FileInfo p_fileInfo
                           , HarvesterManager p_manager )
   throws PssInternalException
   {
      //
      // Queue the file transfer in the harvester
      //
      String remotePath = p_serverFolder+"/"+p_remoteName;
      String localPath = p_outputFolder+"/"+p_localName;
      try
      {
         // When SupportUtil.checkFile throws for the local path the transfer is not queued and
         // only a fine-level log entry is written; trimming to the tail length happens after
         // harvesting, in createLogFile.
         SupportUtil.checkFile( localPath );
      }
      catch ( PssInternalException e)
      {
         SupportLogger.fine(e,"cannot copy file ("+remotePath+") from server ("+p_server.getDbServer().getName()+") to local server on path (" + localPath + ")");
         return;
      }
      HarvesterTransferDataInterface data = new HarvesterTransferDataSimple(remotePath, "", localPath, "");
      p_manager.addFileTransfer( data );
   }

   //------------------------------------------------------------------------------
   private long getLogSize( String p_logName )
   throws PssInternalException
   {
      // The tail length is looked up by exact file name, falling back to the "default" entry; with
      // neither present an InfraException is thrown.
      DataLog log = m_logs.get( p_logName );
      if ( log == null )
      {
         log = m_logs.get( "default" );
         if ( log == null )
         {
            throw new InfraException( null, "missing default entry for logs" );
         }
      }

      return log.getSize();
   }

   //------------------------------------------------------------------------------
   private void collectFile( String p_serverFolder
                           , String p_outputFolder
                           , Server p_server
                           , FileInfo p_fileInfo
                           , Hashtable<String,FileInfo> p_serverFiles
                           , HarvesterManager p_manager )
   throws PssInternalException
   {
      //leave the pipes alone
      if ( p_fileInfo.getIsPipe() == true )
      {
         return;
      }

      //
      // Handle folders
      //
      if ( p_fileInfo.isDirectory() )
      {
         // Subfolders go back through the private collect with both paths extended by the folder
         // name, so the local tree mirrors the remote one.
         collect( p_serverFolder + "/" + p_fileInfo.getName(), p_outputFolder + "/" + p_fileInfo.getName(), p_server,p_manager );
         return;
      }

      //
      // Fix the log size
      //
      String logName = p_fileInfo.getName();
      // Only names ending in .log, .trc or .out go on; a "server.log.prev" entry is rejected here
      // and reaches the harvester only through getLogPrevFile.
      if ( checkLogFileName( logName ) == false )
      {
         return;
      }

      long size = getLogSize( logName );
      // Example: a 300-byte log with a 1000-byte limit gives -700, so the 700 missing bytes are
      // sought in the .prev file; a 5000-byte log gives 4000, the amount beyond the tail.
      long skipSize = p_fileInfo.getSize() - size;
      if ( skipSize < 0 )
      {
         getLogPrevFile( p_serverFolder, p_outputFolder, p_server,logName, -skipSize,p_serverFiles,p_manager );
         skipSize = 0;
      }

      //
      // Queue the log transfer in the harvester
      //
      collectFile( p_serverFolder, p_outputFolder, p_server, logName, logName, skipSize, p_fileInfo, p_manager );
   }

   //------------------------------------------------------------------------------
   private void getLogPrevFile( String p_serverFolder
                              , String p_outputFolder
                              , Server p_server
                              , String p_name
                              , long   p_getSize
                              , Hashtable<String,FileInfo> p_serverFiles
                              , HarvesterManager p_manager )
   throws PssInternalException
   {
      //
      // Check for .prev file
      //
      String logName = p_name + PREV_FILE_SUFFIX;
      // The .prev file must be in the same server listing; when it is not, only the current log is
      // collected.
      FileInfo fileInfo = p_serverFiles.get( logName );
      if ( fileInfo == null )
      {
         return;
      }

      // Example: needing 700 bytes from a 2000-byte .prev gives 1300, so its last 700 bytes are
      // wanted; a 400-byte .prev gives -300, clamped to 0 so all of it is used.
      long skipSize = fileInfo.getSize() - p_getSize;
      if ( skipSize < 0 )
      {
         skipSize = 0;
      }
      collectFile( p_serverFolder, p_outputFolder, p_server, logName, logName, skipSize,fileInfo,p_manager );
   }

   //------------------------------------------------------------------------------
   public void collect( String p_serverFolder, String p_outputFolder, Server p_server )
   throws PssInternalException
   {
      //
      // This is the manager for the files
      //
      HarvesterManager manager = new HarvesterManager( "SupportFiles_" + p_server.getDbServer().getName() + "_" + p_server.getDbServer().getId(), p_server.getDbServer() );
      manager.setDeleteFiles( false );
      manager.setZipCompressFaster( QuickRegistry.getValueBoolean("/registry/products/infrastructure/support/settings/harvester-compress-faster"));
      manager.setCheckAllDone( false );

      //
      // Collect all the files
      //
      String tmpLogFolder = p_outputFolder + "-tmp";
      // Transfers are queued into the "-tmp" folder, and fixLogs reads that folder only after
      // manager.harvest() returns, building the final files in p_outputFolder.
      collect( p_serverFolder, tmpLogFolder, p_server,manager );

      //
      // Start the harvester
      //
      manager.harvest();

      //
      // Fix logs (partial and .prev files)
      //
      fixLogs( tmpLogFolder, p_outputFolder );
   }

   //------------------------------------------------------------------------------
   private void collect( String p_serverFolder, String p_outputFolder, Server p_server, HarvesterManager p_manager )
   throws PssInternalException
   {
      //
      // Make local folder
      //
      Hashtable<String,FileInfo> serverFiles = getFilesList( p_serverFolder, p_outputFolder, p_server );
      Iterator<String> iter = serverFiles.keySet().iterator();
      while ( iter.hasNext() )
      {
         String fileName = iter.next();
         FileInfo fileInfo = serverFiles.get( fileName );
         if ( m_filters != null )
         {
            // Filters are asked with the full remote path and the log flag set, so only the logs
            // list of DataFilters applies.
            if ( ! m_filters.isValidFile( p_serverFolder + "/" + fileName, fileInfo, true ) )
            {
               continue;
            }
         }
         collectFile( p_serverFolder, p_outputFolder, p_server, fileInfo, serverFiles, p_manager );
      }
   }

   //------------------------------------------------------------------------------
   private void fixLogs( String p_tmpFolder , String p_logFolder )
   throws PssInternalException
   {
      //
      // Merge all logs
      //
      File folder = new File( p_tmpFolder );
      String[] list = folder.list();
      for ( String logName : list )
      {
         String logNameWithSeperator = File.separator + logName;
         File file = new File( p_tmpFolder + logNameWithSeperator );
         if ( file.isDirectory() )
         {
            // Subfolders are merged recursively first; File.delete then removes the temporary
            // subfolder only if nothing was left in it.
            fixLogs( p_tmpFolder + logNameWithSeperator, p_logFolder + logNameWithSeperator );
            file.delete();
         }
         // Names failing checkLogFileName, .prev files included, are skipped here; each .prev is
         // consumed by createLogFile for its log.
         if ( ! checkIfLogFile( file ) )
         {
            continue;
         }
         createLogFile( file, p_tmpFolder, p_logFolder );
      }
   }

   //------------------------------------------------------------------------------
   private void createLogFile( File file, String p_tmpFolder , String p_logFolder )
   throws PssInternalException
   {
      String logName = file.getName();
      // The timestamp is read first because copyPartOfTheFile deletes the temporary file; it is
      // set back on the output file at the end.
      long lastModified = file.lastModified();
      long size = getLogSize( logName );
      String logPath = p_logFolder + File.separator + logName;
      long skipSize = file.length() - size;
      if ( skipSize < 0 )
      {
         // Example: limit 1000 and a 300-byte temporary log give -700; a 2000-byte .prev turns it
         // into 1300, so the last 700 bytes of .prev are written first, then the whole current
         // log, 1000 bytes in all.
         String prevFileName = file.getPath() + PREV_FILE_SUFFIX;
         File   prevFile = new File( prevFileName );
         if ( prevFile.exists() )
         {
            skipSize += prevFile.length();
            if ( skipSize < 0 )
            {
               skipSize = 0;
            }
            copyPartOfTheFile( logPath, prevFileName, skipSize );
         }
         // With or without a .prev, the current log is then copied from its start.
         skipSize = 0;
      }
      copyPartOfTheFile( logPath, p_tmpFolder + File.separator + logName, skipSize );
      new File( logPath ).setLastModified( lastModified );
   }

   //------------------------------------------------------------------------------
   private void copyPartOfTheFile(String p_fileToWrite, String p_fileToRead, long p_skipSize) throws PssInternalException
   {
      try
      {
         String fileToWritePath = replacePath( p_fileToWrite );
         String fileToReadPath = replacePath( p_fileToRead );
         SupportUtil.createFolderForFile(fileToWritePath);
         // The output opens in append mode, so the .prev tail and the current log end up in one
         // file, in that order.
         try ( FileOutputStream logFileoutputStream = new FileOutputStream(fileToWritePath,true);
               FileInputStream logFileInputStream = new FileInputStream( fileToReadPath ) )
         {
            logFileInputStream.skip(p_skipSize);
            SupportUtil.copyStream( logFileoutputStream , logFileInputStream , true, true);
         }
         // The source is deleted only after the copy completes; any exception is logged at config
         // level and not rethrown, and the source stays in place.
         new File( fileToReadPath ).delete();
      }
      catch (Exception e)
      {
         SupportLogger.config(e,"error creating log file " + p_fileToWrite + " from " + p_fileToRead);
      }
   }


   //------------------------------------------------------------------------------
   private String replacePath( String p_path )
   throws PssInternalException
   {
      return new EnhancedFile( p_path ).getStandardName( true, false );
   }

   //------------------------------------------------------------------------------
   private boolean checkIfLogFile( File p_logFile ) throws PssInternalException
   {
      return checkLogFileName( p_logFile.getName() );
   }

   //------------------------------------------------------------------------------
   private boolean checkLogFileName( String p_logName  )
   {
       // Example: "server.log" passes, "server.log.prev" and "trace.txt" fail the suffix test, and
       // "a/b.log" fails the separator test.
       if ( p_logName.endsWith(".log") == false &&
            p_logName.endsWith(".trc") == false &&
            p_logName.endsWith(".out") == false )
       {
           return false;
       }

       if ( p_logName.indexOf("/") != -1 ||
            p_logName.indexOf("\\") != -1 )
       {
           return false;
       }

       return true;
   }

   //------------------------------------------------------------------------------
   private Hashtable<String,FileInfo> getFilesList( String p_serverFolder
                                                  , String p_outputFolder
                                                  , Server p_server      )
   throws PssInternalException
   {
      //
      // create the folder
      //
      SupportUtil.recurseMakeDir( p_outputFolder );

      //
      // get files list
      //
      try
      {
         // Any listing failure is wrapped in InfraException naming the server; callers treat the
         // keys of the returned table as file names.
         return new FilesHandler( p_server.getDbServer() ).listFiles( p_serverFolder ).getFiles();
      }
      catch ( Exception e )
      {
         throw new InfraException(e, "cannot get logs of server (" + p_server.getDbServer().getName() + ")" );
      }
   }
}
