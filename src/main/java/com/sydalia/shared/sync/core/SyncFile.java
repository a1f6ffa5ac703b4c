/*
 * Pairs a sync file name with its FilePriority so files can be sorted; both comparison methods
 * order only by priority, through FilePriority.compareTo.
 */
package com.sydalia.shared.sync.core;

public class SyncFile implements Comparable<SyncFile>
{
  private String m_fileName;
  private FilePriority m_filePriority;

  public SyncFile(String fileName, FilePriority filePriority )
  {
    m_fileName = fileName;
    m_filePriority = filePriority;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  public FilePriority getFilePriority()
  {
    return m_filePriority;
  }

  /**
   * Compares the two arguments and ignores this instance; the class implements only Comparable.
   */
  public int compare( SyncFile obj1, SyncFile obj2 )
  {
    return obj1.getFilePriority().compareTo(obj2.getFilePriority());
  }

  public int compareTo( SyncFile obj1 )
  {
    return this.getFilePriority().compareTo(obj1.getFilePriority());
  }
}
