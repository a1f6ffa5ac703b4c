package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * REQUEST: REQUEST_TYPE: handle-action-items
 *
 * PURPOSE: handle the selected action-items: either set as done or perform the fix
 *
 * IN PARAMETERS: action: the action to invoke (performed|run) list: a list of action item names to handle
 *
 * OUT PARAMEETRS: progress output
 */
public class RequestHandleActionItems extends GuiApiProgress
{
  public static final String REQUEST_TYPE = "handle-action-items";


  public void performRequest(Element requestElement, Element replyElement) throws Throwable
  {
    UiLanguage language = UiLanguage.fromSession(this, requestElement);

    String action = getRequestParameterValue("action");
    // May be null if absent, but getBatchMode on the next line reads the same element as
    // mandatory.
    String loginUserId = requestElement.getChildText("login-user-id");
    boolean batchMode = RequestBatchModeGet.getBatchMode(requestElement);
    UserPermissionsManager permissionsManager = new UserPermissionsManager(requestElement);

    // Only the items selected in the request are handled, given the caller's permissions.
    ActionItems actionItems = ActionItems.getItemsByRequest(requestElement, true, permissionsManager);

    if (action.equals("performed"))
    {
      //
      // handle one or more items as being executed
      //
      actionItems.invokePerformed(batchMode, this, language, loginUserId);
    }
    else if (action.equals("run"))
    {
      //
      // execute one or more items
      //
      SetupParameters setupParams = new SetupParameters();
      actionItems.invokeExecute(batchMode, this, language, loginUserId, setupParams);
    }
    else
    {
      // Any action other than performed or run fails here, so progress is never marked completed
      // for it.
      throw new InfraException(null, "invalid action " + action);
    }

    updateProgressCompleted(this);
  }
}
