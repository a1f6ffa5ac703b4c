/*
 * Makes and restores zip archives of database and registry folders. Each single-target backup
 * method passes a fixed source folder, the shared repository folder and a type tag to backupData.
 * For the two database tags backupData first reorganizes the database, then trims old archives
 * with deleteOldFiles and walks the source tree through compress and doHandle into one timestamped
 * zip. recovery picks the newest regular archive of a tag, copies it to a temporary folder,
 * archives the current state through backupData and then extracts the copy with unZip. The type
 * tag links every step, since it forms archive names, name filters and retention limits.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *
 *<B>FILE:</B>  BackupService.java <BR>
 *
 *<B>WHAT:</B>  This class implements the BackUp , Recovery services of the PSE infrastructure.<BR>
 *		
 */

public class BackupService
{
  /**
   * One static logger is shared by every instance; the four strings are passed to LogService as
   * they stand.
   */
  private static Logger m_logger = LogService.loadLoggerUniqueComponent( "com.sydalia.shared.util.backup","IN", "FP", "IN" ) ;
  
  // reorganize the database before its files are backed up
  private void checkDb(boolean main) throws PssInternalException
  {
    // When the verifier reports the i3fp side down, the reorganization is skipped and the backup
    // goes on without it.
    if (!new Verifier().isI3fpUp())
      return ;
    // The current main-thread flag is saved so the finally block can restore it after
    // checkDbWorker has run with the flag set to main, whether or not the reorganization throws.
    boolean startMode = MainThread.isMainThread() ;
    try
    {
      MainThread.setMainThread(main) ;
      checkDbWorker() ;
    } finally
    {
      MainThread.setMainThread(startMode) ;
    }
  }
  
  /**
   * Runs the ReorgDB query from in_in_predefined_queries.xml and retries on failure. tries starts
   * at 3 and drops by one after each failed run, with a 3 second pause between runs. The fourth
   * failure, after about 9 s of waiting, is logged and rethrown as InfraException, which stops the
   * backup.
   */
  private void checkDbWorker() throws PssInternalException
  {
    {
      int tries = 3 ;
      while (true)
      {
        try
        {
          I3DbQuery.runAndCheck( "ReorgDB", "in_in_predefined_queries.xml"); 
        } catch (PssInternalException e)
        {
          if (tries == 0)
          {
            m_logger.log(Level.WARNING, "1000900", "failed to reorg database, aborting backup", null, e);
            throw new InfraException(e, "failed to reorg database, aborting backup");
          }
          tries-- ;
          EnhancedTime.sleep(3000L) ;
          continue ;
        }
        // Reached only when runAndCheck returned normally.
        break ;
      }
    }
  }
  
  /**
   * The infra database is archived first; if that throws, the main database is not archived.
   */
  public void backupDb() throws PssInternalException
  {
    backupDbProxy() ;
    backupDbMain() ;    
  }
    
  public void backupDbProxy() throws PssInternalException
  {
    // The single-target methods only fix the source folder, repository and tag; all the work
    // happens in backupData.
    backupData(BackupParameters.DEFAULT_INFRA_DB_SOURCE_PATH,BackupParameters.DEFAULT_BACKUP_FOLDER,"i3fp_db");
  }
  
  public void backupDbMain() throws PssInternalException
  {
    backupData(BackupParameters.DEFAULT_MAIN_DB_SOURCE_PATH,BackupParameters.DEFAULT_BACKUP_FOLDER,"main_db");
  }
  
  /**
   * The general registry folder is archived first, then the specific one; a throw in the first
   * skips the second.
   */
  public void backupRegistry() throws PssInternalException
  {
    backupRegistryProxy() ;
    backupRegistryMain() ;
  }

  public void backupRegistryProxy() throws PssInternalException
  {
    backupData(BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH,BackupParameters.DEFAULT_BACKUP_FOLDER,"registry");
  }

  public void backupRegistryMain() throws PssInternalException
  {
    backupData(BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH,BackupParameters.DEFAULT_BACKUP_FOLDER,"registry_specific");
  }
  
  /**
   * Each recovery call archives the current contents before restoring, so a failure in the first
   * call leaves the main database untouched.
   */
  public void recoverDb() throws PssInternalException
  {
    recovery(BackupParameters.DEFAULT_BACKUP_FOLDER,BackupParameters.DEFAULT_INFRA_DB_SOURCE_PATH,"i3fp_db");
    recovery(BackupParameters.DEFAULT_BACKUP_FOLDER,BackupParameters.DEFAULT_MAIN_DB_SOURCE_PATH,"main_db");
  }
  
  public void recoverRegistry() throws PssInternalException
  {
    recovery(BackupParameters.DEFAULT_BACKUP_FOLDER,BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH,"registry");
    recovery(BackupParameters.DEFAULT_BACKUP_FOLDER,BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH,"registry_specific");
  }
  
/**
 * This method Compress and save the files chosen to be backuped into a archived zip file 
 * @param     fullPathFileName - The full directory absolute name to be backuped
 * 			  fullPathRepositoryName - The full directory absolute name to hold the backuped files
 *            fileType =  "i3fp_db" - backup database , "registry" - backup registry files.		
 * @exception PssInternalException in case we failed to create the output zip file in this method.
 */
  public void backupData(String fullPathFileName, String fullPathRepositoryName, String fileType) throws PssInternalException
  {
    // Only the two database tags trigger a reorganization, with the main-thread flag false for
    // i3fp_db and true for main_db; every other tag goes straight to copying.
    if (fileType.equals("i3fp_db"))
      checkDb(false) ;
    if (fileType.equals("main_db"))
      checkDb(true) ;
   
    m_logger.finer("Starting backup process....");
    
    m_logger.finer("Backuping registry from "+fullPathFileName+" to "+fullPathRepositoryName);
    
    // The source must be an existing, readable directory; any other state throws before the
    // repository is touched.
    File dir2backup = new File(fullPathFileName);
    if (!dir2backup.exists()) 
        throw new InfraException(null,"BackUp Failed : the requested path "+fullPathFileName+" for backup doesn't exist.");
    if(!dir2backup.isDirectory())
        throw new InfraException(null,"BackUp Failed : the requested path for backup is not a directory");
    if(!dir2backup.canRead())
        throw new InfraException(null,"BackUp Failed : the requested path for backup has no read permissions");
    
    File backupRepository = new File(fullPathRepositoryName);
    // The repository is never created here: if it is missing, control falls through to the final
    // else, which throws.
    if (backupRepository.exists())
    {
        if(!backupRepository.isDirectory())
            throw new InfraException(null,"BackUp Failed : the backup repository for backup is not a directory");
        if(!backupRepository.canWrite())
            throw new InfraException(null,"BackUp Failed : the requested path for backup can not be read");
        
        try 
        {
            // Rotation runs before the new archive is written, and a failure there is only logged,
            // so retention problems do not block a backup.
            deleteOldFiles(fullPathRepositoryName,fileType);
        }
        catch (Exception e)
        {
            m_logger.finer("Failed to delete old files in "+fullPathRepositoryName);
        }
   
        try
        {
            File backupFile;
            FileOutputStream fos;
            // The zero-padded pattern makes archive names sort in time order, which rotation and
            // recovery rely on when they sort by name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            File dailyBackupRepository = new File(fullPathRepositoryName);
            // substring(0,10) keeps the yyyy-MM-dd part, so this filter finds any daily archive of
            // this tag made today. Because the date follows the tag, a registry prefix cannot
            // match registry_specific files.
            File dailyBackupRepositoryListOfFiles[] = dailyBackupRepository.listFiles(new FileNameFilterImplementation("daily_backup_"+fileType+"_"+
                    (df.format ( new Date() )).substring(0,10) ));  
            ZipOutputStream out ;
            // The first backup of a tag on a given day becomes its daily_backup_ archive, and each
            // later one that day becomes a backup_ archive. The two kinds are rotated against
            // separate limits, and only backup_ archives are candidates for recovery.
            if (dailyBackupRepositoryListOfFiles.length == 0)
            {
                backupFile = new File(fullPathRepositoryName+ReqParameters.getSystemSeparator()+"daily_backup"+ "_" + fileType +
                						"_"+df.format ( new Date() )+".zip");
                fos = new FileOutputStream(backupFile);
                out = new ZipOutputStream(fos);
            }
            else
            {
                backupFile = new File(fullPathRepositoryName+ReqParameters.getSystemSeparator()+"backup"+ "_" + fileType +
                						"_"+df.format ( new Date() )+".zip");
                fos = new FileOutputStream(backupFile);
                out = new ZipOutputStream(fos);
            }
          
            m_logger.finer("Starting compresssing...");
            boolean compressed;
            try
            {
                // On an exception the partial archive is closed and deleted before rethrowing, so
                // a half-written zip is not kept as the newest file.
                compressed = compress(dir2backup,fileType,out);
            }
            catch (PssInternalException e)
            {
                fos.close();
                backupFile.delete();
                throw e;
            }
            if (!compressed)
            {
                fos.close();
                backupFile.delete();
                throw new InfraException(null,"Compress process failed.cleanning and  exiting backup process.");
            }
             
            // Closing the ZipOutputStream writes the zip's central directory and closes fos;
            // without this the file is not a readable archive.
            out.close();
            m_logger.finer("Backup process succeeded.cleanning and  exiting backup process.");
        }
        catch (IOException e)
        {
            // An IOException from creating, writing or closing the output file is wrapped as
            // InfraException.
            throw new InfraException(e,"Failed to create output zip file");
        }
    }
    else
    {
        throw new InfraException(null,"BackUp Failed : the requested path "+fullPathRepositoryName+" doesn't exist.existing backup process.");
    }
  }
  
  /**
   * This method is used to appropriately put the requested directory files into the zip stream and
   * send the zip stream to the zip file at the end of  directory files compression- used in the recursive way
   * @param dir2backup - Use directory list to retrieve information about the current directory and to get the content of the current directory
   * @param fileType = "i3fp_db": use this technique for infrastructure db files compression
   *		  	       "registry" : use this technique for registry files compression
   * @param out - ZipOutputStream object for write compressed data to the target zip file
   * @return  boolean result True - Compress procedure succeeded , False - Compress procedure failed somewhere on it's way
   * @exception PssInternalException - Compress failure.
   */
  public boolean compress(File dir2backup , String fileType , ZipOutputStream out)
  															throws PssInternalException
  { 
		m_logger.finer("handling " + dir2backup.getPath());
		boolean compressOk = true;
		
		// Children are listed through EnhancedFile. An empty directory counts as success and adds
		// no entries, even though the log line calls it an error.
		Collection<File> subFiles = new EnhancedFile(dir2backup.getPath()).listFilesJreBugBypass() ;
		if (subFiles.size() == 0)
		{
		    m_logger.finer("Backup Error: Stopping Compress process. the requested path : "+dir2backup.getPath()+" for backup has no files");
		    return true;
		}
		// The file list is built only when FINEST logging is on, which avoids the string work
		// otherwise.
		if (m_logger.isLoggerLevelEnabled(Level.FINEST))
		{
		    String list = "" ;
		    for (File subFile : subFiles)
		        list += subFile.getAbsolutePath() + "\n" ;
		    m_logger.finest("list of files in " + dir2backup + ":\n" + list) ;
		}
		for(File subFile : subFiles)
		{ 
			// Regular files become entries and directories are handled further down by recursion;
			// anything that is neither is skipped.
			if (subFile.isFile())
			{
				try 
				{
					String fileName = subFile.getName();
					// doHandle filters only files; directories are always descended into.
					if (doHandle(fileName,fileType))
					{
					    File f = new File(dir2backup, fileName) ;
								FileInputStream in = new FileInputStream(f);
								try
								{
								// The entry name is the file's path as built from the root given
								// to backupData: a relative root gives relative names and an
								// absolute root gives absolute ones. unZip later writes each file
								// back to that name. putNextEntry also closes the previous entry.
								ZipEntry entry = new ZipEntry(f.getPath()) ;
								out.putNextEntry(entry);
								int bytes_read;
								byte[] buffer = new byte[4096];
								// Copies in 4096-byte chunks until read returns -1; the input is
								// closed in finally even when a write fails.
								while ((bytes_read = in.read(buffer)) != -1)
										out.write(buffer, 0, bytes_read);
								}
								finally
								{
								    in.close();
								}
							}
				} catch (FileNotFoundException e)
				{
						// error dump
						m_logger.log ( Level.SEVERE, "1000901", "Backup procedure failed",null,e) ;
						throw new InfraException(e,"Compress process failed , exiting backup process");
				}
				catch (IOException e)
				{
						// error dump
						m_logger.log ( Level.SEVERE, "1000901", "Backup procedure failed",null,e) ;
						throw new InfraException(e,"Compress process failed , exiting backup process");
				}
			}
			if (subFile.isDirectory())
			{
				try
				{
					// Every subdirectory writes into the same stream, and compressOk keeps the
					// result of the last one. Failures arrive as InfraException, which is logged
					// and wrapped again at each level on the way up.
					compressOk = compress(subFile,fileType,out);					
				}
				catch (InfraException e)
				{
					// error dump
					m_logger.log ( Level.SEVERE, "1000901", "Backup procedure failed",null,e) ;
					throw new InfraException(e,"Compress process failed , exiting backup process");
				}
			}
		}
    return compressOk;
  }
   
  /**
   * Skips names whose lowered form ends in .bat, .exe or .vbs. The i3fp_db tag keeps only
   * infra.script, infra.log and infra.data, and main_db keeps only the three main.* files. Every
   * other tag keeps all remaining files. The database names are compared case-sensitively, so
   * Main.data would be skipped under main_db.
   */
  private boolean doHandle(String name, String fileType)
  {
    if (EnhancedString.lower(name).endsWith(".bat"))
      return false ;
    if (EnhancedString.lower(name).endsWith(".exe"))
      return false ;
    if (EnhancedString.lower(name).endsWith(".vbs"))
      return false ;
    // product specific
    if (fileType.equals("i3fp_db"))
    {
      if (!name.equals("infra.script") &&
          !name.equals("infra.log") &&
          !name.equals("infra.data"))
        return false ;
    }
    if (fileType.equals("main_db"))
    {
      if (!name.equals("main.script") &&
          !name.equals("main.log") &&
          !name.equals("main.data"))
        return false ;
    }
    return true ;
  }
  
  /**
   * The inner class is used to filter backup zip file while searching in the backup repository
   */
  public class FileNameFilterImplementation implements FilenameFilter 
  {
		String filePrefix;
	
		public FileNameFilterImplementation(String  iFilePrefix) 
		{
			filePrefix = iFilePrefix;
		}
		
		/**
		 * A plain, case-sensitive prefix test on the bare name; the directory argument is unused.
		 * As an inner class, the filter needs a BackupService instance to be constructed.
		 */
		public boolean accept(File pathname, String fileName) 
		{	
				if (fileName.startsWith(filePrefix))
					return true;
				else
					return false;		
		}
	}
  
  /**
   * this method is used to trace the latest create zip backup file in the backup repository
   * unzip the contents of the file into the appropriate directory
   * @param   backupRepositoryDirPath backup repository directory path for retrieving last backup file
   *          dirName2Backup - backuped directory full path name for delete before unzip procedure
   * 		      fileType = "i3fp_db" : use this technique for infrastructure db files recovery
   *			             "main_db"  : use this technique for main db files recovery	
   * 					 "registry" : use this techniaue for registry files recovery
   * @return  True if succeeded
   * @exception PssInternalException in case the recovery process fails
   */
  public boolean recovery(String backupRepositoryDirPath, String dirName2Backup, String fileType) 
																		throws PssInternalException
  {
	    File backupRepository;
	    File backupRepositoryListOfFiles[];
	    File tempFile = null;
	    int numOfBackupedFiles;
	    String strTmpRegistryFileName = null;
	    
	    backupRepository = new File(backupRepositoryDirPath);
	    if(backupRepository.exists())
	    {
			if(!backupRepository.isDirectory())
			{
				m_logger.finer("Stopping Recovery process....the backup repository : "+backupRepositoryDirPath+" for recovery is not a directory");
				throw new InfraException(null,"Recovery Error : the backup repository for recovery is not a directory");
			}
			if(!backupRepository.canRead())
			{
				m_logger.finer("Stopping Recovery process....the backup repository : "+backupRepositoryDirPath+" for Recovery can not be read");
				throw new InfraException(null,"BackUp Error : the requested path for backup can not be read");				
			}
			// The folder repo/backup_<tag>_temporary holds a copy of the chosen archive, and
			// leftovers from an earlier run are removed first. Its name has no _2 after the tag,
			// so the archive filter below never picks it up.
			String TempDirName = backupRepositoryDirPath+ReqParameters.getSystemSeparator()+"backup"+"_"+
									fileType+"_"+"temporary";
			File RegistryTmpDir = new File(TempDirName);
			if (RegistryTmpDir.exists())
			{
				try
				{	
				    RegistryUtils.deleteDirContent(RegistryTmpDir);
				    RegistryUtils.directoryDeleter(RegistryTmpDir);
				} catch (InfraException re)
				{
				    throw new InfraException(null,"Recovery Error: Failed to delete temp directory content!!");
				}				
		    }
			// Only regular backup_ archives whose timestamp follows the tag are candidates. After
			// sorting by name, the last one is the newest: of three archives stamped 10-00-00,
			// 11-00-00 and 12-00-00 on the same day, the 12-00-00 one is chosen.
			backupRepositoryListOfFiles = backupRepository.listFiles(new FileNameFilterImplementation("backup_"+fileType+"_2"));
			Arrays.sort(backupRepositoryListOfFiles);
			numOfBackupedFiles = backupRepositoryListOfFiles.length; 
			// An empty candidate list aborts before the temp folder is created.
			if (numOfBackupedFiles == 0)
			    throw new InfraException(null,"backup repository directory is empty. can't continue recovery process");
			strTmpRegistryFileName = backupRepositoryDirPath+ReqParameters.getSystemSeparator()+"backup"+"_"+
			           	fileType+"_"+"temporary"+ReqParameters.getSystemSeparator()+backupRepositoryListOfFiles[numOfBackupedFiles-1].getName();
			m_logger.fine("1000902", "The last backup file is : "+backupRepositoryListOfFiles[numOfBackupedFiles-1],
			        new Object[]{backupRepositoryListOfFiles[numOfBackupedFiles-1]});
			// The result of mkdir is not checked directly, but canWrite returns false for a
			// missing directory, so a failed mkdir is also caught here.
			RegistryTmpDir.mkdir();
			if(!RegistryTmpDir.canWrite())
			{
				throw new InfraException(null,"fail to write to the registry temporary directory");
			}
			try
			{								
				tempFile = new File(strTmpRegistryFileName);
				// createNewFile returns false only when the name already exists; any other failure
				// arrives as an IOException.
				if (!tempFile.createNewFile())
				{
					throw new InfraException(null,"fail to create new registry temporary file");
				}
			} catch (IOException ioe)
			{
			    throw new InfraException(ioe,"Recovery IO Error : File Copy failed");
			}
			// Copying first keeps the chosen archive fixed, because the backupData call below adds
			// a newer archive to the same repository and rotates older ones out.
			new EnhancedFile(backupRepositoryListOfFiles[numOfBackupedFiles-1].getAbsolutePath()).copyToFile(tempFile.getAbsolutePath()) ;
			try
			{
				// The current contents are archived before they are overwritten, so the state
				// being replaced can itself be recovered later. If archiving fails, the temp
				// folder is cleared and recovery stops before anything is deleted or extracted.
				backupData(dirName2Backup,backupRepositoryDirPath,fileType);
			}
			catch (PssInternalException re)
			{	    
				m_logger.log ( Level.SEVERE, "1000903", "Failed to backup registry",null,re) ;
				try
				{
		    	    RegistryUtils.deleteDirContent(RegistryTmpDir);
		    	    RegistryUtils.directoryDeleter(RegistryTmpDir);	    
				}
				catch(Exception e){}
				throw new InfraException(re,"Failed to backup registry !!");
			}
			try
			{
				// A folder whose path contains "db" is overwritten in place by the extraction. Any
				// other folder is deleted entirely first, so files missing from the archive do not
				// survive.
				if(dirName2Backup.indexOf("db")== -1) //i.e.the dir to backup does not include db files so delete it		
				{
					File Dir2Delete = new File(dirName2Backup);					
					if (Dir2Delete.exists())
				    		RegistryUtils.directoryDeleter(Dir2Delete);	
					Dir2Delete = null;					
				}
			}
			catch(Exception e)
			{
				m_logger.log ( Level.WARNING, "1000904", "Failed to delete "+dirName2Backup+" directory in recovery process",
				        new Object[]{dirName2Backup},e);
				//Here we need to deleted the RegistryTmpDir for potential error to recovery process
				try
				{
				    RegistryUtils.deleteDirContent(RegistryTmpDir);
				} catch (InfraException re)
				{
				    throw new InfraException(null,"Recovery Error: Failed to delete temp directory content!!");				
				}
			}			
	    	
			// Extraction reads the temporary copy, not the repository file.
			unZip(strTmpRegistryFileName);	
			
			//Here we need to delete the temporary directory
			
			try
			{
			    // The temp folder is removed on success; recovery either returns true or throws.
			    RegistryUtils.deleteDirContent(RegistryTmpDir);
			    RegistryUtils.directoryDeleter(RegistryTmpDir);
			    return true;
			} catch (InfraException re)
			{
			    throw new InfraException(null,"Recovery Error: Failed to delete directory content!!");				
			}
	    }	    
	    else //else backup repository backup dir doesn't exist
	    {
	    	m_logger.log(Level.SEVERE, "1000906",
	    	        "Failed to recover repository files : "+backupRepositoryDirPath+" doesn't exist.can't proceed recovery process.",
	    	        new Object[]{backupRepositoryDirPath});
			throw new InfraException(null,"Recovery Error : the requested path " + backupRepositoryDirPath+" for recovery doesn't exist");		
	    }  
  }
  
  /**
   * This method is used to extract all the zip file contents into the registry services directory
   * @param File file2UnZip  - zip file path
   * @return True if succeeded
   * @exception PssInternalException in case reading the zip file or writing its entries failed
   */
  public boolean unZip(String file2UnZip) throws PssInternalException
  {
		FileInputStream fis=null;
		FileOutputStream 	fos = null;
		ZipInputStream source = null;
		BufferedOutputStream targetStream = null;
		ZipEntry theEntry = null;
		File path2Build = null;
		File f;
		StringTokenizer strToken = null;
		int byteCount = 0;
		int counter;
		int numOfTokens = 0;
		byte[] buffer = new byte[4096];
		String fullFileNamePath;
		String currentPath = null;
		String currentToken = null;
		
		m_logger.finer("Starting to unzip the registry backuped files to the registry directory.....");
		try
		{
			fis = new FileInputStream(file2UnZip);
			source = new ZipInputStream(fis);
			while( (theEntry = source.getNextEntry()) != null)
			{
				fullFileNamePath = theEntry.getName();
				// Splits the entry name on the system separator and joins every token except the
				// last, each followed by a separator, to get the parent folder. With '/', for
				// example, a/b/main.data gives a/b/. StringTokenizer drops empty tokens, so the
				// leading separator of an absolute name is lost here.
				strToken = new StringTokenizer(fullFileNamePath,""+ReqParameters.getSystemSeparator(),false);
				numOfTokens = strToken.countTokens();
				counter = 0;
				while(counter < (numOfTokens-1))	
				{
					currentToken = strToken.nextToken().concat(""+ReqParameters.getSystemSeparator());
					if (currentPath == null)
						currentPath = currentToken;
					else
						currentPath = currentPath.concat(currentToken);	
					counter++;
					
				}
				// The parent folder is created under the communication root folder, while the file
				// itself is written at the entry name as stored.
				currentPath = CommunicationRootFolder.getRootFolder()+ReqParameters.getSystemSeparator()+currentPath;
				path2Build = new File(currentPath);
				if(path2Build.exists() == false)
		 			path2Build.mkdirs();
				// Reset so that the next entry's parent path does not build on this one.
				currentPath = null;
				f = new File(fullFileNamePath);
				f.createNewFile();							
				fos = new FileOutputStream(fullFileNamePath);
				targetStream = new BufferedOutputStream(fos, 4096);				
				// read returns -1 at the end of the current entry, not of the whole archive; the
				// next getNextEntry then moves on.
				while ((byteCount = source.read(buffer,0,4096)) != -1)
					targetStream.write(buffer, 0, byteCount);						
				targetStream.flush();
				// Each output file is flushed and closed before the next entry is opened.
				targetStream.close();				
			}
			source.close();
			m_logger.finer("Finish and succeed to unzip the registry backuped files to the registry directory");
			return true;
		}
		catch (IOException e)
		{
		    throw new InfraException(e,"UnZip Error: fail to get file entry from backup zip file !");
		}
		finally
		{
		    // Whatever is still open is closed on both success and failure, and errors from
		    // closing are ignored. Closing the ZipInputStream also closes fis, so fis is closed
		    // directly only when the zip stream was never created.
		    try
		    {
		        if (targetStream != null)
		            targetStream.close();
		    } catch (IOException e) {}
		    try
		    {
		        if (source != null)
		            source.close();
		        else if (fis != null)
		            fis.close();
		    } catch (IOException e) {}
		}
  }
  
  /**
   * Trims the repository to the retention limits of the tag, counting regular backup_ and
   * daily_backup_ archives separately. Problems are logged rather than returned, and the result is
   * always true.
   */
  private boolean deleteOldFiles(String fullPathRepositoryName, String fileType) throws PssInternalException
  {
    
      int numOfBackupFiles = 0;
      int numOfDailyBackupFiles = 0;
      File backupRepository = new File(fullPathRepositoryName);
      try
      {
          // Limits come from per-tag QuickRegistry keys, each read from its own cache file. An
          // exception from the lookup or from new Integer parsing falls into the catch and uses
          // the built-in defaults.
          if(fileType.equalsIgnoreCase("i3fp_db"))
          {
              numOfBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-backup-infra-db-files","./infra/backup/cache.xml"))).intValue();
              numOfDailyBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-daily-backup-infra-db-files","./infra/backup/cache.xml"))).intValue();
          }
          else if(fileType.equalsIgnoreCase("main_db"))
          {
              numOfBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-backup-main-db-files","./infra/backup/cache.xml"))).intValue();
              numOfDailyBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-daily-backup-main-db-files","./infra/backup/cache.xml"))).intValue();
          }
          else if(fileType.equalsIgnoreCase("registry"))
          {
              numOfBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-backup-registry-files","./infra/backup/cache.xml"))).intValue();
              numOfDailyBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-daily-backup-registry-files","./infra/backup/cache.xml"))).intValue();
          }
          else if(fileType.equalsIgnoreCase("registry_specific"))
          {
              numOfBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-backup-registry-specific-files","./infra/backup/cache.xml"))).intValue();
              numOfDailyBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-daily-backup-registry-specific-files","./infra/backup/cache.xml"))).intValue();
          }
          else if(fileType.equalsIgnoreCase("events_db"))
          {
              numOfBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/events/settings/max-backup-events-files","./infra/backup/events_cache.xml"))).intValue();
              numOfDailyBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/events/settings/max-daily-backup-events-files","./infra/backup/events_cache.xml"))).intValue();
          }
          else if(fileType.equalsIgnoreCase( "general_db"))
            {
                numOfBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-backup-files","./infra/backup/backup_files_cache.xml"))).intValue();
                numOfDailyBackupFiles = (new Integer(QuickRegistry.getValue("/registry/products/infrastructure/backup/settings/max-daily-backup-files","./infra/backup/backup_daily_cache.xml"))).intValue();
            }
      }
      catch (Exception e)
      {
          m_logger.log(Level.WARNING, "1000905", "unable to retrieve default parameters from registry",null,e);
          // Defaults when the lookup fails: i3fp_db 3 regular and 3 daily, main_db 10 and 30,
          // registry and registry_specific 10 and 2, events_db 2 and 1, general_db 1 and 1. A tag
          // outside these six leaves both limits at 0, so all its existing archives are removed.
          if (fileType.equalsIgnoreCase("i3fp_db")) 
          {
            numOfBackupFiles = 3 ;
            numOfDailyBackupFiles = 3 ;            
          } 
          if(fileType.equalsIgnoreCase("main_db"))   
          {
              numOfBackupFiles = 10 ;
              numOfDailyBackupFiles = 30;
          }
          else if (fileType.equalsIgnoreCase("registry")) 
              {
              numOfBackupFiles = 10 ;
              numOfDailyBackupFiles = 2;
          }
          else if (fileType.equalsIgnoreCase("registry_specific")) 
              {
              numOfBackupFiles = 10 ;
              numOfDailyBackupFiles = 2;
          }
          else  if (fileType.equalsIgnoreCase( "events_db"))
          {
              numOfBackupFiles = 2;
              numOfDailyBackupFiles = 1;
          }
          else if(fileType.equalsIgnoreCase( "general_db"))
          {
              numOfBackupFiles = 1;
              numOfDailyBackupFiles = 1;
          }
      }
      // first check that we do not exceed the predefined number of backup files
      { 
      	// The _2 after the tag is the leading character of the timestamp, which keeps registry
      	// from matching registry_specific archives.
      	File fileList[] = backupRepository.listFiles(new 
					FileNameFilterImplementation ("backup_"+fileType+"_2"));
			// Names sort in time order, so the first length minus limit entries are the oldest: 5
			// archives with a limit of 3 delete indices 0 and 1. Because rotation runs before the
			// new archive is written, up to limit plus one archives remain afterwards.
			if ( fileList.length > numOfBackupFiles) 
			{
				Arrays.sort(fileList);     
				for(int i = 0; i < (fileList.length) - numOfBackupFiles; i++)
				{
				    if(!fileList[i].delete())
				        m_logger.log(Level.SEVERE, "1000907",
				                "Failed to delete old backup files : "+fileList[i].getName(),
				                new Object[]{fileList[i].getName()});
	            }
	        }
      }
		
	    // then check that we do not exceed the predefined number of daily backup files
      {
      	File fileDailyList[] = backupRepository.listFiles(new 
    					FileNameFilterImplementation ("daily_backup_"+fileType+"_2"));
    	if ( fileDailyList.length > numOfDailyBackupFiles) 
    	{
    		Arrays.sort(fileDailyList);     
    		for(int i = 0; i < (fileDailyList.length) - numOfDailyBackupFiles; i++)
    		{
    		    // A file that cannot be deleted is logged, and the loop goes on with the rest.
    		    if(!fileDailyList[i].delete())
    		        m_logger.log(Level.SEVERE, "1000907",
    		                "Failed to delete old daily backup files : "+fileDailyList[i].getName(),
    		                		new Object[]{fileDailyList[i].getName()});         
    		}
    	}
    }
	return true;
  }
 
}
