package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * REQUEST: get-table
 *
 * PURPOSE: get the action items that match the request's filter, sort and paging, as a table rowset
 */
public class RequestGetActionItemsTable implements InterfaceRequestStreaming
{
  public static final String REQUEST_TYPE = "get-table";

  public InputStream getReturnedStream() throws Exception
  {
    return null;
  }

  public void writeStreamingResult(Element requestElement, PrintStream printStream) throws Throwable
  {
    UserPermissionsManager user = new UserPermissionsManager(requestElement);
    ActionItems.getItemsByRequest(requestElement, false, user).list(requestElement, printStream, user);
  }
}
