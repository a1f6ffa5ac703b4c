/*
 * Wraps a response stream whose first six bytes carry a status code. With "000000" the remaining
 * bytes pass through unchanged; any other code turns the rest of the stream into the text of an
 * IOException. The check runs once, lazily, before the first read or when doChecks is called
 * directly.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.streams.StringStream;

import java.io.IOException;
import java.io.InputStream;

public class ErrorCheckInputStream extends InputStream
{

  private InputStream m_in = null;
  private boolean     m_checkDone = false;
  
  public ErrorCheckInputStream( InputStream in )
  {
    m_in = in;
  };
  
  public int read() throws IOException
  {
    doChecks();
    return m_in.read();
  }
  
  public int read( byte[] buffer, int offset, int length ) throws IOException
  {
    doChecks();
    return m_in.read( buffer, offset, length );
  }
  
  public int read( byte[] buffer ) throws IOException
  {
    // Delegates to the three-argument read, so the check is applied there.
    return read( buffer, 0, buffer.length );
  }
  
  public void close() throws IOException
  {
    m_in.close();
  }
  
  public void doChecks() throws IOException
  {
    int    charRead;
    String errorCode;
    String errorDesc;

    if( m_checkDone ) return;
    // The flag is set before reading, so a failed check is not retried and later reads go straight
    // to the wrapped stream.
    m_checkDone = true;
    
    errorCode = "";
    for( int charNumber=0; charNumber<6; charNumber++ )
    {
      charRead = m_in.read();
      if( charRead == -1 )
        throw new IOException( "unexpected EOF, while waiting for error code in stream" );
      errorCode = errorCode + (char)charRead;
    }
    
    // For example, a stream starting "000123" followed by "disk full" throws "error (000123) in
    // stream:disk full".
    if( errorCode.equals("000000"))
      return;
    
    errorDesc = new StringStream( m_in ).loadAllToString();
    throw new IOException( "error (" + errorCode + ") in stream:" + errorDesc );
  }
}
