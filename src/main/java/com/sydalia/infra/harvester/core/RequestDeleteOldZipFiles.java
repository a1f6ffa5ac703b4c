/*
 * Asks the remote server to remove old zip files, sending the ttl value from the
 * old-zip-files-ttl-days setting. In-process it does nothing, it expects no data stream back, and
 * doneOK always reports success.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class RequestDeleteOldZipFiles extends Request
{

  public static final String ID_PREFIX = "delete-old-zip";

  public RequestDeleteOldZipFiles()
  {

  };

  public void localPerform() throws PssInternalException
  {

  }

  public Element toXml() throws PssInternalException
  {
    Element request;
    String days;

    Config config = new Config();
    // Read on each toXml call through the shared Config cache. The value falls back to "1" when
    // the registry cannot be read.
    days = config.getSetting( Config.TOTAL_DAYS_OF_OLD_ZIP_FILES );
    
    request = new Element( "request" );
    request.setAttribute( "type", ID_PREFIX );

    request.addContent( new Element( "ttl" ).setText( days ) );
    return request;
  };

  public boolean returnStream()
  {
    return false;
  };

  public String getId()
  {
    return ID_PREFIX;
  }

  public boolean doneOK()
  {
    return true;
  }

}
