/*
 * Asks the remote server to delete the zip file it produced for this harvester. The XML carries
 * only the request type. There is no in-process action, no data stream is expected back, and
 * doneOK always reports success.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class RequestDeleteMyZipFile extends Request
{

  public static final String ID_PREFIX = "delete-my-zip";

  public RequestDeleteMyZipFile()
  {

  }

  public void localPerform() throws PssInternalException
  {

  }

  public Element toXml()
  {
    Element request = new Element( "request" );
    request.setAttribute( "type", ID_PREFIX );
    return request;
  }

  public boolean returnStream()
  {
    return false;
  }

  public String getId()
  {
    return ID_PREFIX;
  }

  public boolean doneOK()
  {
    return true;
  }
}
