/*
 * Handles products-api-update as a redirected main request under the in-action-item-simple
 * service. It applies the request through an ActionItemManager, then syncs to the proxy that sent
 * it.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.actionitem.ActionItemManager;

import org.jdom.Element;

public class RequestProductsApiUpdate extends MainRedirectedRequest
{
  public static final String REQUEST_TYPE = "products-api-update";


  protected String getRequestType()
  {
    return REQUEST_TYPE;
  }


  protected String getServiceId()
  {
    return "in-action-item-simple";
  }


  protected void realDoWork(int sendingProxyId, Element requestElement, Element replyElement) throws PssInternalException
  {
    ActionItemManager manager = new ActionItemManager(requestElement);
    manager.update(requestElement);

    // Runs only after update returns, so a failing update throws before any sync to the sending
    // proxy.
    SyncProxy.syncToProxy(sendingProxyId, true, false, false, true, true);
  }
}
