package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * REQUEST: REQUEST_TYPE:
 *
 * PURPOSE: get pending action-items presented in lines layout
 *
 * IN PARAMETERS: <!-- <cluster-role-id >cluster  role-name</cluster> - optional --> <!-- <is-cluster >true / false</is-cluster> - optional -->
 *
 * OUT PARAMEETRS: <root /> <html> <header enum="true"> <column id="2" type="image" image_root="images/icons/reporting/16/" /> <column id="2"
 * ></column> </header> <line>text</line> </html>
 *
 *
 * note: the function resolves item list from session + cluster combination
 */
public class RequestGetActionItemsLines implements InterfaceRequestStreaming
{
  public static final String REQUEST_TYPE = "get-lines";


  /**
   * get the output stream - not used
   */
  public InputStream getReturnedStream() throws Exception
  {
    return null;
  }


  /**
   * perform request and write stream
   */
  public void writeStreamingResult(Element requestElement, PrintStream printStream) throws Throwable
  {
    //
    // get items from session
    //
    Session session = GuiApi.getSession(requestElement);
    // The session may hold no item list; an empty one is used so cluster items can still be added
    // to it.
    ActionItems actionItems = ActionItems.loadFromSession(session, true);
    if (actionItems == null)
    {
      actionItems = new ActionItems();
    }

    //
    // add cluster items (if applicable)
    //
    addClusterItems(actionItems, requestElement);

    //
    // reload and keep only pending items
    //
    actionItems = actionItems.reload();
    // Filtering runs on the reloaded list, so items are judged as pending by their reloaded state.
    // Session and cluster items are both filtered.
    actionItems = actionItems.filterByPending(true);

    //
    // sort and write the object stream
    //
    actionItems.dependenciesSort(UiLanguage.DEFAULT);
    // Sorting above always uses the default language, not the caller's; only the line listing
    // receives the request and permissions.
    UserPermissionsManager permissionsManager = new UserPermissionsManager(requestElement);
    actionItems.listLines(requestElement, printStream, permissionsManager);
  }


  /**
   * add cluster items
   */
  private void addClusterItems(ActionItems actionItems, Element requestElement) throws PssInternalException
  {
    // Cluster items are added only when is-cluster is present and true; an absent element counts
    // as false.
    boolean isCluster = XMLUtility.getChildTextAsBooleanWithDefault(requestElement, "is-cluster", false);
    if (!isCluster)
    {
      return;
    }

    RequestHelper helper = new RequestHelper(requestElement);
    ClusterServers cluster = new ClusterServers(helper.getDbCluster());

    actionItems.add(cluster.getActionItems(), true);
  }

}
