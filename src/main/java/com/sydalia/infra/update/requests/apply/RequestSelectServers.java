/*
 * Checks or unchecks one server for the update. It reads the mandatory "checked" flag and
 * "server-id", loads that server record, and passes it with the flag to the session's
 * UpdateManager.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * The Class RequestSelectServers.
 */
public class RequestSelectServers extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "select-servers";
  
  /** The Constant SERVER_ID. */
  public static final String SERVER_ID = "server-id";
  
  /** The Constant CHECKED. */
  public static final String CHECKED = "checked";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    boolean checked = XMLUtility.getChildTextMandatoryAsBoolean(requestElem, CHECKED);
    int serverId = XMLUtility.getChildTextMandatoryAsInt(requestElem, SERVER_ID);
    
    // The server is looked up by id before the manager sees it, so the manager receives a loaded
    // record rather than a bare id.
    DbServer dbServer = DbServer.loadById(serverId, true);
    manager.setServersChangeSelection(this, dbServer, checked);
    updateProgressCompleted(this);
  }
}
