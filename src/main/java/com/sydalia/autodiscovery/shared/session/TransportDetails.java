/*
 * A mutable holder for how files reach a session: the session name, the file injector name, and
 * whether uudecode and unzip are available. Every field can be changed after construction.
 */
package com.sydalia.autodiscovery.shared.session;

public class TransportDetails
{
  private String m_session = null;
  private String m_fileInjector = null;
  /**
   * Starts as null, unlike the unzip flag, which starts as false, so an unset value shows as null
   * in toString.
   */
  private Boolean m_uuDecodeExists = null;
  private boolean m_unzipExists = false;

  public TransportDetails( String session )
  {
    m_session = session;
  }

  public TransportDetails( String session, String injector )
  {
    m_fileInjector = injector;
    m_session = session;
  }

  public String getFileInjector()
  {
    return m_fileInjector;
  }

  public void setFileInjector( String injector )
  {
    m_fileInjector = injector;
  }

  public String getSession()
  {
    return m_session;
  }

  public void setSession( String session )
  {
    m_session = session;
  }

  public Boolean getUudecodeExists()
  {
    return m_uuDecodeExists;
  }

  public void setUudecodeExists( Boolean decodeExists )
  {
    m_uuDecodeExists = decodeExists;
  }

  public boolean getUnzipExists()
  {
    return m_unzipExists;
  }

  public void setUnzipExists( boolean unzipExists )
  {
    m_unzipExists = unzipExists;
  }

  public String toString()
  {
    // Each field goes on its own line; null fields print as "null".
    return "Session: " + m_session + "\n" +
           "File Injector: " + m_fileInjector + "\n" +
           "UUDecode exists: " + 
           m_uuDecodeExists + "\n" +
           "Unzip exists: " + m_unzipExists;
  }
}
