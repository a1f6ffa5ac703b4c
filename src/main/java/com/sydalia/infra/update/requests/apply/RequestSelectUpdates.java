/*
 * Checks or unchecks a group of updates. It reads the ids listed under "updates-ids" and the
 * mandatory "checked" flag, then has the session's UpdateManager change the selection of all of
 * them together, reporting progress here.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * The Class RequestSelectUpdates.
 */
public class RequestSelectUpdates extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "select-updates";
  
  /** The Constant IDS. */
  public static final String IDS = "updates-ids";
  
  /** The Constant CHECKED. */
  public static final String CHECKED = "checked";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    // The id list is parsed from the request element under the "updates-ids" name; for example,
    // ids A and B with checked false change both in one call.
    UpdatesIds updatesIds = new UpdatesIds(requestElem, IDS);
    boolean checked = XMLUtility.getChildTextMandatoryAsBoolean(requestElem, CHECKED);
    manager.setAppliedUpdateChangeSelection(this, updatesIds, checked);
    updateProgressCompleted(this);
  }
}
