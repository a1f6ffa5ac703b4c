/*
 * Copies one source file on the database server to a local target file. When running locally it
 * copies directly through the file system. Otherwise it describes the source in XML and writes
 * back the data stream the server returns. Both paths honour the append flag, set the target's
 * last-modified time and mark the request done only after the write succeeds; doneOK reports that
 * mark.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

public class RequestCopyRemoteFile extends Request
{

  public static final String ID_PREFIX = "copy-remote-file";

  private String             m_sourceFileName;
  private String             m_targetFileName;

  private boolean            m_done               = false;
  private boolean            m_appendToLocalFile  = false;
  private boolean            m_zipCompressFaster;

  public RequestCopyRemoteFile(String fromFile, String toFile) throws PssInternalException
  {
    // Both names are normalised once here, so getId and the XML use the normalised source name.
    m_sourceFileName = (new EnhancedFile( fromFile )).getStandardName( true, false );
    m_targetFileName = (new EnhancedFile( toFile )).getStandardName( true, false );
  }

  public void setAppendToLocalFile(boolean append)
  {
    m_appendToLocalFile = append;
  }

  public void setZipCompressFaster(boolean compressFaster)
  {
    m_zipCompressFaster = compressFaster;
  }

  public void localPerform() throws PssInternalException
  {

    FileInputStream in;
    try
    {
      in = new FileInputStream( m_sourceFileName );
    }
    catch( IOException e )
    {
      throw new InfraException( e, "cannot get source file (" + m_sourceFileName + ")" );
    }

    FileOutputStream out;
    try
    {
      // With append on, data goes to the end of an existing target instead of replacing it; this
      // is how several sources are joined into one file.
      out = new FileOutputStream( m_targetFileName, m_appendToLocalFile );
    }
    catch( IOException e )
    {
      // The source stream is already open, so it is closed before rethrowing.
      closeQuietly( in );
      throw new InfraException( e, "cannot get target file (" + m_targetFileName + ")" );
    }

    EnhancedInputStream ein = new EnhancedInputStream( in );
    try
    {
      ein.copyTo( out );
      // Closed inside the try so that a close error is reported as a copy failure. The second
      // close in finally does nothing for a file stream that is already closed.
      out.close();
    }
    catch( PssInternalException e )
    {
      throw new InfraException( e, "failed copy from (" + m_sourceFileName + ") to (" + m_targetFileName + ")" );
    }
    catch( IOException e )
    {
      throw new InfraException( e, "failed copy from (" + m_sourceFileName + ") to (" + m_targetFileName + ")" );
    }
    finally
    {
      closeQuietly( in );
      closeQuietly( out );
    }

    (new File( m_targetFileName )).setLastModified( (new File( m_sourceFileName )).lastModified() );

    // Reached only after a successful copy, which also carried the source's modification time over
    // to the target.
    m_done = true;

  }

  public Element toXml()
  {
    Element request = new Element( "request" );
    request.setAttribute( "type", ID_PREFIX );
    // Only the compression hint and the source name go to the server. The target name and append
    // flag stay local and are applied in processResult.
    request.addContent( new Element( "compress-faster" ).setText( String.valueOf( m_zipCompressFaster ) ) );
    request.addContent( new Element( "file-name" ).setText( m_sourceFileName ) );
    return request;
  };

  public boolean returnStream()
  {
    return true;
  };

  public String getId()
  {
    // The prefix and the normalised source name are joined with no separator.
    return ID_PREFIX + m_sourceFileName;
  }

  /**
   * Writes the returned stream to the target, then sets its modification time to the time the
   * caller passes in. The output file is closed even if copying fails, and any failure becomes one
   * InfraException.
   */
  public void processResult(InputStream in, long time) throws PssInternalException
  {
    try
    {
      FileOutputStream fout;
      fout = new FileOutputStream( m_targetFileName, m_appendToLocalFile );
      EnhancedInputStream ein = new EnhancedInputStream( in );
      try
      {
        ein.copyTo( fout );
      }
      finally
      {
        fout.close();
      }

      (new File( m_targetFileName )).setLastModified( time );

      m_done = true;
      return;
    }
    catch( Exception e )
    {
      throw new InfraException( e, "cannot write to local file (" + m_targetFileName + ")" );
    }

  }

  public boolean doneOK()
  {
    return m_done;
  }

  /**
   * Close errors are dropped so they cannot replace an exception already in flight.
   */
  private static void closeQuietly(Closeable c)
  {
    try
    {
      c.close();
    }
    catch( IOException e )
    {
    }
  }

}
