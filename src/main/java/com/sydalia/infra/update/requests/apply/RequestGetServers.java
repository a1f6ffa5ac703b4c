/*
 * Streams the list of servers an update can target. After the permission check it takes the
 * session's UpdateManager and has it recompute the required servers. It then writes the server
 * list straight to the output stream instead of building an XML element.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * The Class RequestGetServers.
 */
public class RequestGetServers implements InterfaceRequestStreaming {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "get-servers";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#writeStreamingResult(org.jdom.Element, java.io.PrintStream)
   */
  @Override
  public void writeStreamingResult(Element requestElem, PrintStream ps) throws PssInternalException {
    // Runs before any session state is touched, so a refused caller never triggers the server
    // recalculation below.
    Update.verifyPermissions(requestElem, false);
    Session session = GuiApi.getSession(requestElem);

    UpdateManager manager = UpdateManager.getFromSession(session);
    // Recomputed on every request before printing, so the printed list is never one left over from
    // an earlier call.
    manager.updateRequiredServers();
    manager.getServers().print(requestElem, ps, new UiLanguage(requestElem));
  }

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#getReturnedStream()
   */
  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }
}
