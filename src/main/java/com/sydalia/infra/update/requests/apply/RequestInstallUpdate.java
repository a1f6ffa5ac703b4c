/*
 * Starts installation through the session's UpdateManager, passing itself as the progress sink,
 * and marks progress complete once install returns without an exception.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.install.ProgressServersInstallations;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.session.Session;

import org.jdom.Element;

/**
 * The Class RequestInstallUpdate.
 */
public class RequestInstallUpdate extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "install-update";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    Session session = getSession();
    // Installation progress stored in the session from an earlier run is dropped first, so
    // get-install-progress does not report old server states while this install starts.
    ProgressServersInstallations.deleteFromSession(this);
    
    UpdateManager manager = UpdateManager.getFromSession(session);
    manager.install(this);
    updateProgressCompleted(this);
  }
}
