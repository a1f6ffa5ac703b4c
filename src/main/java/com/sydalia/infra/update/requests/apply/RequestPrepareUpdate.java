/*
 * Asks the session's UpdateManager to prepare for installation, reporting progress through this
 * request and marking it complete once preparation returns without error.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * The Class RequestPrepareUpdate.
 */
public class RequestPrepareUpdate extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "prepare-update";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    // The manager must already be in the session, stored there when the update mode was selected.
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    manager.prepareForInstall(this);
    updateProgressCompleted(this);
  }
}
