/*
 * Appends timestamped log records to a file under a var folder and filters them by a level read
 * from a configuration file. A folder and instance name are held in static fields, set by
 * setFolder and cleared by reset, and every logger shares them. Each logger keeps its own file
 * name, configuration name and level. log loads the configuration on first use, builds the record
 * and writes it to the file. It also prints the record to stderr when no folder is set or when the
 * write fails.
 */
package com.sydalia.infra.thin.core.client.log;

import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.thin.InterfaceThinLogger;
import com.sydalia.shared.util.thin.ThinLogLevel;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

public class ThinClientLoggerApi implements InterfaceThinLogger
{
  /**
   * Static and volatile, so a folder set by setFolder on one thread is seen by loggers on any
   * thread.
   */
  private static volatile String m_folder ;
  private static volatile String m_instance;

  private String m_configurationName;
  private String m_fileName;
  private ThinLogLevel m_level;
  private boolean m_checkedConfiguration;
  
  public ThinClientLoggerApi(String configurationName , String fileName)
  {
    m_configurationName = configurationName;
    m_fileName = fileName;
    // CONFIG stays the level until a readable configuration file replaces it.
    m_level = ThinLogLevel.CONFIG;
    m_checkedConfiguration = false;
  }
  
  public static void setFolder(String folder , String instance) 
  { 
	  m_folder = folder ; 
	  m_instance = instance;
  }

  public static void reset() 
  {
	  m_folder = null ; 
	  m_instance = null;
  }

  // begin interface
  public void log(ThinLogLevel level , Throwable e , String message)
  {
    // checkConfiguration marks itself done only once a folder is set, so until setFolder runs
    // every call tries it again.
    if (!m_checkedConfiguration) checkConfiguration();
    
    if (!m_level.includes(level)) return;
    
    String record = level + " " + new EnhancedTime().getTimeForTextMessage(true) + " " + message + "\n";
    if (e != null) record += PssInternalException.getMessageStackTrace(e , true) + "\n";
    
    String file = ThinConsts.getVarFolder(m_instance) + m_fileName;
    // With no folder the path stays relative to the working directory.
    if (m_folder != null) file = m_folder + "/" + file;
    
    boolean loggedToStderr = false;
    try
    {
      new EnhancedFile(file).createWithData(record, true);
    }
    catch (Throwable logError)
    {
      // The write error's stack trace goes in front of the record so both reach stderr, and the
      // flag stops a second print below.
      record = PssInternalException.getMessageStackTrace(logError, true) + "\n" + record;
      logToStderr(record);
      loggedToStderr = true;
    }
    
    // no folder set - also log to the JVM stderr
    if ((m_folder == null) && (!loggedToStderr)) logToStderr(record);
  }
  // end interface
  
  private void checkConfiguration()
  {
    if (m_folder == null) return;
    
    m_checkedConfiguration = true;
    
    // The whole content of var/<configurationName> under the folder is parsed as the level name.
    String file = m_folder + "/" + "var/" + m_configurationName;
    // A missing file keeps the current level, and the check is not repeated because the flag is
    // already set.
    if (!new File(file).exists()) return;
    
    try
    {
      String level = new EnhancedFile(file).getAllData();
      m_level = ThinLogLevel.produce(level);
    }
    catch (Exception e)
    {
      // A file that can't be read or parsed leaves the level as it was and is reported only on
      // stderr.
      logToStderr(PssInternalException.getMessageStackTrace(e, true));
    }
  }
  
  private static void logToStderr(String record)
  {
    System.err.print(record);
  }

  public void fine(String message) 
  { 
    log(ThinLogLevel.FINE , null , message); 
  }
  
  public void info(String message) 
  { 
    log(ThinLogLevel.INFO , null , message); 
  }
  
  public void warn(Throwable e, String message) 
  { 
    log(ThinLogLevel.WARNING , e , message); 
  }
  
  public void severe(Throwable e , String message)
  {
    log(ThinLogLevel.SEVERE , e , message);
  }
}
