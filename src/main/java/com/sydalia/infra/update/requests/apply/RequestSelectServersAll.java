/*
 * Selects or clears every server at once: the mandatory "checked" flag chooses between the
 * manager's select-all and clear-all operations, and no server ids are read.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * The Class RequestSelectServersAll.
 */
public class RequestSelectServersAll extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "select-servers-all";
  
  /** The Constant CHECKED. */
  public static final String CHECKED = "checked";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    boolean checked = XMLUtility.getChildTextMandatoryAsBoolean(requestElem, CHECKED);
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    // With checked true every server is selected, and with false the whole selection is cleared;
    // there is no partial outcome.
    if(checked) manager.setServersSelectAll();
    else manager.setServersClearAllSelection();
    updateProgressCompleted(this);
  }
}
