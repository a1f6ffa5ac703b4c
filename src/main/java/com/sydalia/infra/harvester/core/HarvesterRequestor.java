/*
 * Sends a batch of harvester requests to one database server and feeds the answer back into that
 * batch. perform refuses unmonitored servers. It runs the batch in-process when the site
 * configuration marks the server address as local. Otherwise it serializes the batch to XML, posts
 * it through a client requestor, checks the six-byte status code at the start of the reply and
 * hands the rest of the stream to the batch's processResult.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class HarvesterRequestor
{
  private DbServer m_dbServer;
  private Requests m_requests;

  public HarvesterRequestor(DbServer dbServer)
  {
    m_dbServer = dbServer;
  }

  public void perform(Requests requests) throws PssInternalException
  {
    if( !m_dbServer.getMonitored() )
    {
      // Logged by message code with the server name as parameter, before the user-facing exception
      // is thrown.
      HarvesterLogger.logInfo( "1000959", new String[] { m_dbServer.getName() } );
      throw new InfraException( new UiMessage( "cannot harvest from an unmonitored server (" + m_dbServer.getName() + ")" ) );
    }

    // Kept because handleReturnedInput, reached later through remotePerform, reads it.
    m_requests = requests;

    SiteConfigParms site;
    try
    {
      site = new SiteConfigParms();
    }
    catch( CommunicationException e )
    {
      throw new InfraException( e, "cannot get site config data" );
    }

    if( site.isLocalAddress( m_dbServer ) )
    {
      localPerform( requests );
    }
    else
    {
      remotePerform( requests );
    }
  }

  private void localPerform(Requests requests) throws PssInternalException
  {
    requests.localPerform();
  }

  private void remotePerform(Requests requests) throws PssInternalException
  {
    Element sendData = requests.toXml();
    InputStream in;
    HarvesterLogger.logFine( "sending xml to server(" + m_dbServer.getName() + ")", sendData );
    in = sendXml( new Document( sendData ) );
    handleReturnedInput( in );
  }

  private InputStream sendXml(Document doc) throws PssInternalException
  {
    InputStream in;
    try
    {
      in = sendDataExceptionSafe( doc );
    }
    catch( CommunicationException e )
    {
      throw new InfraException( e, "error in communication with server (" + m_dbServer.getName() + ")" );
    }

    return in;
  }

  private InputStream sendDataExceptionSafe(Document doc) throws PssInternalException
  {
    // Addressed to the "in-harvester" service with the server id in the path; for example, id 42
    // gives "/server_id/42".
    ClientRequestor req = new ClientRequestor( "in-harvester", "/server_id/" + m_dbServer.getId() );

    ClientData data = new ClientData( doc );

    data = req.sendAndReceive( data );
    return data.getReturnedInputStream();
  }

  private void handleReturnedInput(InputStream in) throws PssInternalException
  {
    ErrorCheckInputStream checkIn = new ErrorCheckInputStream( in );

    try
    {
      // Consumes the status code. On success the stream is left positioned at the payload for
      // processResult.
      checkIn.doChecks();
    }
    catch( IOException e )
    {
      // Long messages carry the whole error text from the server. They are logged in full at fine
      // level and cut to their first 100 characters for the exception, with no cause attached. For
      // example, a 1200-character message yields an exception holding 100 of them. Shorter
      // messages keep the IOException as cause.
      if( e.getMessage().length() > 300 )
      {
        HarvesterLogger.logFine( "error returned from server (" + m_dbServer.getName() + ")", null, e );
        throw new InfraException( null, "error returned from server (" + m_dbServer.getName() + ") Error: " + e.getMessage().substring( 0, 100 ) );
      }
      else
        throw new InfraException( e, "error returned from server (" + m_dbServer.getName() + ")" );
    }

    m_requests.processResult( checkIn );
  }
}
