/*
 * Stores a user's batch-mode flag. It resolves login-user-id to a user name, parses the mandatory
 * batch-mode child as a boolean and writes it under the same per-user registry path that
 * RequestBatchModeGet reads. Nothing is added to the reply.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * REQUEST: REQUEST_TYPE:
 *
 * PURPOSE: set the batch-mode of the current user
 *
 * IN PARAMETERS: <login-user-id> <batch-mode>YES/NO</batch-mode>
 *
 * OUT PARAMEETRS:
 *
 */
public class RequestBatchModeSet implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "batch-mode-set";


  /**
   * perform the request
   */
  public void doWork(Element requestElement, Element replyElement) throws Throwable
  {
    //
    // get user
    //
    String loginUserId = XMLUtility.getChildTextMandatory(requestElement, "login-user-id");
    String loginUserName = Users.getInstance().loadUserById(loginUserId).getName();

    // Reuses RequestBatchModeGet.BATCH_MODE as the input element name, keeping the set and get
    // names in step.
    boolean batchMode = XMLUtility.getChildTextMandatoryAsBoolean(requestElement, RequestBatchModeGet.BATCH_MODE);
    String registryDirPath = "/registry/products/infrastructure/action-item/users" + "/" + loginUserName;
    // Creates the per-user directory before setValue, so a user's first write has its parent path
    // in place.
    QuickRegistry.createDir(registryDirPath);
    QuickRegistry.setValue(registryDirPath + "/" + RequestBatchModeGet.BATCH_MODE, batchMode);
  }


  /**
   * get the output stream
   */
  public InputStream getReturnedStream() throws Throwable
  {
    // No stream result; this request has no output.
    return null;
  }
}
