/*
 * Answers a batch-mode query. It resolves the request's login-user-id to a user name, reads a
 * boolean from a per-user registry path and wraps it as rowset/row/batch-mode in the reply. The
 * static getBatchMode can also be called on its own.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * REQUEST: REQUEST_TYPE:
 *
 * PURPOSE: get the batch-mode of the current user
 *
 * IN PARAMETERS: <login-user-id>
 *
 * OUT PARAMEETRS: <rowset><row><batch-mode>true/false</batch-mode></row></rowset>
 *
 */
public class RequestBatchModeGet implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "batch-mode-get";

  /**
   * Used as the reply element name and as the last registry path segment; RequestBatchModeSet
   * reuses it for its input element and its path.
   */
  public static final String BATCH_MODE = "batch-mode";


  /**
   * perform the request
   */
  public void doWork(Element requestElement, Element replyElement) throws Throwable
  {
    //
    // build output
    //
    Element rowset = new Element("rowset");
    Element row = new Element("row");
    rowset.addContent(row);
    // getBatchMode runs before the rowset is attached, so a missing login-user-id or a failed user
    // lookup leaves the reply unchanged.
    row.addContent(new Element(BATCH_MODE).setText(Boolean.toString(getBatchMode(requestElement))));
    replyElement.addContent(rowset);
  }


  public static boolean getBatchMode(Element requestElement) throws PssInternalException
  {
    String loginUserId = XMLUtility.getChildTextMandatory(requestElement, "login-user-id");
    String loginUserName = Users.getInstance().loadUserById(loginUserId).getName();

    // Defaults to false: any exception from the registry read is logged at fine level and
    // swallowed, but user lookup errors above propagate.
    boolean batchMode = false;
    try
    {
      // Example: user name admin gives
      // /registry/products/infrastructure/action-item/users/admin/batch-mode.
      String registryBatchModePath = "/registry/products/infrastructure/action-item/users" + "/" + loginUserName + "/" + BATCH_MODE;
      batchMode = QuickRegistry.getValueBoolean(registryBatchModePath);
    }
    catch (Exception e)
    {
      ActionItemLogger.getLogger().fine("ignoring error", e);
    }
    return batchMode;
  }


  /**
   * get the output stream
   */
  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
