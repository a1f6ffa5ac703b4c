/*
 * Starts an update session. It clears the updates cache and reads the client machine, the mode and
 * the logged-in user id from mandatory fields. It builds a new UpdateManager for them and stores
 * it in the session by its class, where the other requests here look it up. It then runs the
 * manager's parallel notification, reporting progress here.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.I3UpdateMode;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * The Class RequestSelectUpdateMode.
 */
public class RequestSelectUpdateMode extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "update-select-mode";
  
  /** The Constant MODE. */
  public static final String MODE = "mode";
  
  /** The Constant CLIENT_MACHINE. */
  public static final String CLIENT_MACHINE = "setup-client-machine";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    // Cleared before the request is parsed, so even a request that then fails for a missing field
    // has already emptied the cache.
    UpdatesCache.clearCache();
    String clientMachine = XMLUtility.getChildTextMandatory(requestElem, CLIENT_MACHINE);
    String modeStr = XMLUtility.getChildTextMandatory(requestElem, MODE);
    I3UpdateMode mode = I3UpdateMode.produce(modeStr);
    String sysUserId = XMLUtility.getChildTextMandatory(requestElem, "login-user-id");
    
    UpdateManager manager = new UpdateManager(sysUserId, mode, new UiLanguage(requestElem));
    manager.setClientMachine(clientMachine);
    // From here on, the other requests that call UpdateManager.getFromSession work on this new
    // manager.
    setSessionObjectByClass(manager);
    manager.parallelNotify(this, true);
    updateProgressCompleted(this);
  }
}
