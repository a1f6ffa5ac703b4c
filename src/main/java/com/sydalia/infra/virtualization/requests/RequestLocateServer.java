/*
 * Resolves a use-name for each original-name in a request's servers list by queuing one
 * VmLocateServerTask per server in a pool built from a registry pool-size path, then running the
 * pool. Each task is handed this request object and the shared response element, and setResponse
 * appends one server element pairing the two names.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.virtualization.core.VmLocateServerTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestLocateServer extends MainRedirectedRequest
{
  public static final String REQUEST_TYPE = "locate-server";
  public static final String ORIGINAL_NAME = "original-name";
  public static final String USE_NAME = "use-name";

  @Override
  protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
  {
    Element servers = XMLUtility.getChildMandatory(request, "servers");
    DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
    RunnableListRunAndCheck pool = new RunnableListRunAndCheck("/registry/products/infrastructure/virtualization/settings/vm-locate-server-pool-size");
    for(Element child : XMLUtility.getChildren(servers, "server"))
    {
      String originalName = XMLUtility.getChildTextMandatory(child, ORIGINAL_NAME);
      VmLocateServerTask vmLocateServerTask = new VmLocateServerTask(dbProxy, originalName, response, this);
      pool.addItem(vmLocateServerTask);
    }
    // Every task is queued before this call, so all servers of the request go to the pool
    // together.
    pool.runAndCheck(true);
  }

  /**
   * Synchronized on this request, so callers on several pool threads add their server elements to
   * the shared response one at a time.
   */
  public synchronized void setResponse(String originalName, String useName, Element response)
  {
    Element server = new Element("server");
    server.addContent(new Element(ORIGINAL_NAME).setText(originalName));
    server.addContent(new Element(USE_NAME).setText(useName));
    response.addContent(server);
  }

  @Override
  protected String getRequestType()
  {
    return REQUEST_TYPE;
  }

  @Override
  protected String getServiceId() { return "in-virtualization-simple"; }
}
