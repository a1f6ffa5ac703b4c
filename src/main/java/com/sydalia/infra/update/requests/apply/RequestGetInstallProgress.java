/*
 * Answers a polling request for server installation progress: after a fixed half-second pause it
 * resolves the caller's session from the request. ProgressServersInstallations then writes that
 * session's progress into the XML response, in the UI language the request carries.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.install.ProgressServersInstallations;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

/**
 * The Class RequestGetInstallProgress.
 */
public class RequestGetInstallProgress implements InterfaceRequestXml {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "get-install-progress";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void doWork(Element requestElem, Element responseElem) throws Throwable {
    // Each poll is held for 500 ms before the progress is read, so a client that waits for each
    // answer before sending the next gets at most two answers per second.
    EnhancedTime.sleep(500L);
    Session session = GuiApi.getSession(requestElem);
    UiLanguage ln = new UiLanguage(requestElem);
    ProgressServersInstallations.print(session, responseElem, ln);
  }

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
   */
  @Override
  public InputStream getReturnedStream() throws Throwable {
    // The whole answer goes into responseElem, and no separate stream is returned.
    return null;
  }
}
