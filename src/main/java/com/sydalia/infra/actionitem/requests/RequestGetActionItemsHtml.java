package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * REQUEST: get-html
 *
 * PURPOSE: get the action items named in the request (by ids, no filter) as html text in one row
 */
public class RequestGetActionItemsHtml implements InterfaceRequestStreaming
{
  public static final String REQUEST_TYPE = "get-html";

  public InputStream getReturnedStream() throws Exception
  {
    return null;
  }

  public void writeStreamingResult(Element requestElement, PrintStream printStream) throws Throwable
  {
    UserPermissionsManager user = new UserPermissionsManager(requestElement);
    ActionItems.getItemsByRequest(requestElement, true, user).listHtml(new UiLanguage(requestElement), printStream, user);
  }
}
