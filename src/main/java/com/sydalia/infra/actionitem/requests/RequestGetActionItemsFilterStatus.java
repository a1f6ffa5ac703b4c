/*
 * Answers the get-filter-status request by streaming the distinct STATUS values of the action
 * items the request selects. writeStreamingResult writes everything to the print stream, and
 * getReturnedStream returns null.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItemField;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * REQUEST: get-filter-status
 *
 * PURPOSE: get the distinct status values of the items the request selects, for the status filter
 */
public class RequestGetActionItemsFilterStatus implements InterfaceRequestStreaming
{
  public static final String REQUEST_TYPE = "get-filter-status";

  public InputStream getReturnedStream() throws Exception
  {
    return null;
  }

  public void writeStreamingResult(Element requestElement, PrintStream printStream) throws Throwable
  {
    UserPermissionsManager user = new UserPermissionsManager(requestElement);
    // The column name comes from the enum constant's name(), so this works like the
    // get-column-list request with the column fixed. The same permissions object selects the items
    // and is passed to the listing. The true flag matches the get-html and get-column-list
    // requests, while get-table passes false.
    ActionItems.getItemsByRequest(requestElement, true, user).listByColumnName(printStream, requestElement, ActionItemField.ActionItemFieldEnum.STATUS.name(), user);
  }
}
