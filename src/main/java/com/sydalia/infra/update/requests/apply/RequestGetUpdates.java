/*
 * Returns the updates known to the session's UpdateManager as XML. It runs as a progress request,
 * so the manager can report progress through this object while it collects them.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * The Class RequestGetUpdates.
 */
public class RequestGetUpdates extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "get-updates";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    // Permission check with the flag set to true, unlike the server listing, which passes false.
    Update.verifyPermissions(requestElem, true);
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    UiLanguage ln = new UiLanguage(requestElem);
    responseElem.addContent(manager.getAppliedUpdates(this).toXml(ln));
    // Reached only when nothing above threw, and marks this request's progress as finished.
    updateProgressCompleted(this);
  }
}
