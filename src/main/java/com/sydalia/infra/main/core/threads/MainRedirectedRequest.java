/*
 * Base for XML requests that must run on the main. doWork first tags a request that has no proxy
 * element with this installation's proxy id. Outside the main JVM it forwards the request to the
 * "/main" service and copies the reply back. In the main JVM it marks the thread as main and hands
 * the proxy id to the subclass's realDoWork. Subclasses supply the service id and request type
 * used for forwarding.
 */
package com.sydalia.infra.main.core.threads;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Requests extending this class are relayed towards the main, unless this JVM
 * is the main, in which case they are processed locally
 *
 */
public abstract class MainRedirectedRequest implements InterfaceRequestXml {

  /**
   * The presence of this child marks a request as already tagged by an earlier JVM.
   */
  public static final String ELEMENT_PROXY = "sending-proxy-id";

  protected abstract String getServiceId();

  protected abstract String getRequestType();

  protected abstract void realDoWork(int sendingProxyId, Element request,
    Element response) throws PssInternalException;

  @Override
  public final void doWork(Element request, Element response)
    throws PssInternalException {

    // Tagging happens only in the first JVM to see the request; verifyNotMainThread throws if the
    // current thread is marked as main.
    if (request.getChildText(ELEMENT_PROXY) == null) {
      // NOT relayed from any proxy
      // So tag the request with this installation's proxy
      MainThread.verifyNotMainThread();
      int proxyId = RegisteredProductInfrastructure.TYPE_FOCAL
        .getInstalledDbInstallationAnywhereInDb().getServer().getProxy()
        .getId();
      request.addContent(new Element(ELEMENT_PROXY)
        .setText(Integer.toString(proxyId)));

    }

    // Forwarded calls return here, so realDoWork runs only in the main JVM.
    if (!MainThread.isMainJvm()) {
      Requestor requestor = new Requestor(getServiceId(), "/main");
      requestor.addRequest(getRequestType(), request);
      requestor.sendRequests();
      copyRequestorResponse(requestor, response);
      return;
    }

    int proxyId = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_PROXY);

    // Set before realDoWork so code it calls sees the thread as main.
    MainThread.setMainThread(true);

    realDoWork(proxyId, request, response);

  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

  private void copyRequestorResponse(Requestor requestor, Element response) {
    Element requestorResponse = requestor.getFirstResponse();
    Iterator<?> iterChildren = requestorResponse.getChildren().iterator();
    while (iterChildren.hasNext()) {
      Object responseChild = iterChildren.next();
      // Children are moved, not copied, from the first response into response, keeping their
      // order.
      iterChildren.remove();
      Element responseChildElement = (Element) responseChild;
      response.addContent(responseChildElement.detach());
    }
  }

}
