/*
 * Runnable that syncs every table listed in one XML sync file and records whether all of them
 * succeeded. run parses the file, drives a TableSync for each table element in document order, and
 * then sets a completion flag; callers poll waitToComplete and only then read getIsSuccess. A
 * marker file at the same path with _full appended forces a full sync and is deleted once every
 * table succeeds.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SyncFileWorker implements Runnable
{
  private File    m_syncFile;
  /**
   * Volatile because the pool thread writes it while another thread polls it; run sets it last,
   * after m_isSuccess.
   */
  private volatile boolean m_isComplete = false;
  private boolean m_isSuccess = true;
  private boolean m_isFull = false;

  public SyncFileWorker( File syncFile, boolean isFull)
  {
    m_syncFile = syncFile;
    m_isFull = isFull;
  }

  public void run()
  {
    try
    {
      // Files whose names contain MAIN run with the main-thread flag set and clear it after a
      // normal finish; all other files run with the flag cleared.
      if (m_syncFile.getName().indexOf("MAIN") != -1)
      {
        MainThread.setMainThread( true );
      }
      else
      {
        MainThread.setMainThread( false );
      }

      m_isSuccess = performTables();

      if (m_syncFile.getName().indexOf("MAIN") != -1)
      {
        MainThread.setMainThread( false );
      }
    }
    catch (Throwable e)
    {
      SyncLogger.getLogger().warning( "1001104", e );
      m_isSuccess = false;
    }

    m_isComplete = true;
  }

  private boolean performTables() throws PssInternalException
  {
    boolean                  isSuceess                      = true;
    List<String>             dependenciesSynchronizedTables = new ArrayList<String>();
    Element                  root        = new XmlBuilder( m_syncFile ).getRoot();
    List<?>                  tablesList  = root.getChildren( "table" );
    Iterator<?>              processTableIt  = tablesList.iterator();
    boolean firstSyncInFile = true;

    while( processTableIt.hasNext() )
    {
      Element table = (Element)processTableIt.next();
      if (m_isFull || new File(m_syncFile.getPath() + "_full").exists())
      {
        table.setAttribute("sync_type", "full");
      }
      TableConfig tc = new TableConfig( table );
      TableSync   ts = new TableSync( tc, dependenciesSynchronizedTables, firstSyncInFile );
      // A failed table marks the file as failed, but later tables still run.
      if (ts.run( true ) == false)
      {
        isSuceess = false;
      }
      firstSyncInFile = false;
    }

    // Keeping the marker after any failure makes the next run full again.
    if (isSuceess)
    {
      new LocalFilesUtility().deleteFileRecursive(m_syncFile.getPath() + "_full");
    }

    return isSuceess;
  }

  public boolean getIsSuccess()
  {
    return m_isSuccess;
  }

  public void waitToComplete()
  {
    while (!m_isComplete)
    {
      EnhancedTime.sleep(1000);
    }
  }

  public File getSyncFile()
  {
    return m_syncFile;
  }
}
