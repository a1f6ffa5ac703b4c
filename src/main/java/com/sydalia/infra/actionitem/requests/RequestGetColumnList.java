package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * REQUEST: get-column-list
 *
 * PURPOSE: get the distinct values of the column named in column-name, over the items the request selects
 */
public class RequestGetColumnList implements InterfaceRequestStreaming
{
  public static final String REQUEST_TYPE = "get-column-list";

  public InputStream getReturnedStream() throws Exception
  {
    return null;
  }

  public void writeStreamingResult(Element requestElement, PrintStream printStream) throws Throwable
  {
    UserPermissionsManager user = new UserPermissionsManager(requestElement);
    ActionItems.getItemsByRequest(requestElement, true, user).listByColumnName(printStream, requestElement, requestElement.getChildText("column-name"), user);
  }
}
