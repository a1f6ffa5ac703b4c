package com.sydalia.infra.actionitem.requests;

import com.sydalia.shared.util.actionitem.ActionItemManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Returns the action items of the agent named in the request (product, installation, server and
 * optional instance), pending ones unless "pending" is false.
 */
public class RequestProductsApiGet implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "products-api-get";

  public void doWork(Element requestElement, Element replyElement) throws Throwable
  {
    new ActionItemManager(requestElement).loadAndDump(requestElement, replyElement);
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
