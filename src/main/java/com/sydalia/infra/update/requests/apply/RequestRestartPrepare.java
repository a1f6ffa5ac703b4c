/*
 * Prepares the system for a restart through the session's UpdateManager and returns the timeout it
 * reports, if any, as a "timeout" element.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * The Class RequestRestartPrepare.
 */
public class RequestRestartPrepare extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "prepare-restart";
  
  /** The Constant TIMEOUT. */
  public static final String TIMEOUT = "timeout";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    long timeout = manager.prepareForRestart(this, false);
    // A zero timeout adds no element, so clients must read an absent "timeout" as zero; a value of
    // 30000 yields a timeout element with text "30000".
    if(timeout != 0) responseElem.addContent(new Element(TIMEOUT).setText(Long.toString(timeout)));
    updateProgressCompleted(this);
  }
}
