package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.actionitem.core.dependency.DependencyNode;
import com.sydalia.infra.actionitem.core.field.ActionItemRequiredFieldConnections;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.core.SyncSingleTable;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * a list of action items
 *
 */
public class ActionItems
{
    private static final String ITEMS = "items";
    private LinkedList<ActionItem> m_items = new LinkedList<>();
    /**
     * Next display order to hand out, used only by add with setOrder.
     */
    private int m_order = 1; // next order of items

    /**
     * The given list is kept as is, not copied. Changes made through either reference are seen by
     * both.
     */
    public ActionItems(LinkedList<ActionItem> items)
    {
        m_items = items;
    }

    public ActionItems()
    {
    }

    /**
     * create all action items fetched from DB whose sequence id is defined in xml
     *
     * @param xml the xml with all action item sequence ids
     * @throws PssInternalException any internal exception
     */
    public ActionItems(Element xml) throws PssInternalException
    {
        // Only pending items are loaded, so an id that belongs to a non-pending item adds nothing.
        ActionItems all = ActionItems.getPendingItems();

        Element items = xml.getChild(ITEMS);
        // A missing items or rowset element leaves this list empty instead of failing.
        if (items == null)
            return; // no more items
        Element rowset = items.getChild("rowset");
        if (rowset == null)
            return; // no more items

        // loop all rows now
        for (Element row : XMLUtility.getChildren(rowset, "row"))
        {
            int id = XMLUtility.getChildTextMandatoryAsInt(row, "ID");
            // Each ID row appends every loaded item with that sequence id. An id with no match
            // adds nothing. A repeated id adds its items again, because add(ActionItems) does not
            // skip existing ones.
            this.add(all.filterBySequenceId(id));
        }
    }

    public static ActionItems getAllItems() throws PssInternalException
    {
        ActionItems items = new ActionItems();
        items.loadAll();
        return items;
    }

    public static ActionItems getPendingItems() throws PssInternalException
    {
        ActionItems items = new ActionItems();
        items.loadPending();
        return items;
    }

    public static ActionItems getPendingItems(int resourceId) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        items.loadPending(resourceId);
        return items;
    }

    private static ActionItems getAllRelatedItems(Element request, Session session) throws PssInternalException
    {
        String updateActionItems = request.getChildText("update-action-items");
        ActionItems items;
        // With get-by-session the list held in the session is reloaded from the DB. Items no
        // longer there are dropped, only pending ones are kept, and the rest is put in dependency
        // order.
        if (XMLUtility.getChildTextAsBooleanWithDefault(request, "get-by-session", false))
        {
            items = ActionItems.loadFromSession(session, false);
            items = items.reload();
            items = items.filterByPending(true);
            items.dependenciesSort(UiLanguage.DEFAULT);
        }
        else if ((new EnhancedString(updateActionItems)).isEmptyOrNull())
        {
            items = getAllItems();
        }
        else
        {
            // Otherwise the items come from the update manager held in the request's session.
            UpdateManager manager = UpdateManager.getFromSession(GuiApi.getSession(request));
            items = manager.getActionItems();
        }
        // update items with their processing as provided from execute results
        ExecuteAddedActionItems.fetchExecuteResults(items, session);
        // The rows filter runs last, so requested sequence ids narrow whichever set was chosen
        // above. With no rows element, the whole set is kept.
        items = items.filterBySequenceIdsFromRequest(request);
        return items;

    }

    /**
     * from all related action items, get those that match the request and the user permissions
     *
     * @param request        the request arguments that might affect filtering
     * @param exactIds       retrieve exact action items by ids without any filter from the request
     * @param user the user permission
     * @return list of action items that match the given request
     * @throws PssInternalException any internal exception
     */
    public static ActionItems getItemsByRequest(Element request, boolean exactIds, UserPermissionsManager user) throws PssInternalException
    {
        Session session = GuiApi.getSession(request);
        UiLanguage language = UiLanguage.fromSession(session, request);
        ActionItems items = ActionItems.getAllRelatedItems(request, session);
        // With exactIds the request's filter, sort and paging are skipped entirely. Only the user
        // filter still applies.
        if (!exactIds)
        {
            ActionItemField itemField = new ActionItemField(language, user);
            EnhancedList<ActionItem> enhancedList = new EnhancedList<>(items.m_items, itemField);

            // The first pass runs without the STATUS filter, so status does not drop items before
            // their dependencies are expanded.
            enhancedList.setDisabledFilters(ActionItemField.ActionItemFieldEnum.STATUS.name());

            // first apply filter and sorting
            enhancedList.handleFilterSortAndPaging(request, true, false, false);

            // get dependencies items for any items that were filtered from above
            items = items.getExpandedDependencies(language);

            // now apply filter and sorting and paging including the dependencies
            // for enhanced selection, also include STATUS and ADDED_BY_DEPENDENCY
            enhancedList = new EnhancedList<>(items.m_items, itemField);
            // The second pass runs over the expanded list and turns STATUS and ADDED_BY_DEPENDENCY
            // back on, so items pulled in by dependency can be filtered as well.
            enhancedList.setEnabledFilters(ActionItemField.ActionItemFieldEnum.STATUS.name(), ActionItemField.ActionItemFieldEnum.ADDED_BY_DEPENDENCY.name());
            // ORDER and RESOURCE_ID are declared numeric so they compare as numbers, not text.
            enhancedList.setNumericFields(ActionItemField.ActionItemFieldEnum.ORDER.name(),
                    ActionItemField.ActionItemFieldEnum.RESOURCE_ID.name());
            // Only this second pass applies paging, after dependencies have been added.
            enhancedList.handleFilterSortAndPaging(request, true, true, false);
        }
        // View permissions are applied after paging, so a returned page can hold fewer items than
        // the page size.
        items = items.filterByUser(user);
        return items;
    }


    /**
     * filter all action items that fit given user in xml
     *
     * @param request              request containing user id
     * @return list of action items that fit the user in xml
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByUser(Element request) throws PssInternalException
    {
        String userId = request.getChildText("login-user-id");
        return filterByUser(userId);
    }

    /**
     * filter all action items that fit given user
     *
     * @param userId user id
     * @return list of action items that fit the user
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByUser(String userId) throws PssInternalException
    {
        // Filters keep this list's order and return a new list, leaving this one unchanged.
        ActionItems items = new ActionItems();
        for (ActionItem item : m_items)
        {
            if (item.hasViewPermissions(userId))
                items.add(item);
        }
        return items;
    }

    /**
     * filter all action items that fit given user
     *
     * @param user the action items are filtered by the user permission
     * @return list of action items that fit the user
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByUser(UserPermissionsManager user) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : m_items)
        {
            if (item.hasViewPermissions(user))
                items.add(item);
        }
        return items;
    }

    /**
     * take all items and keep only those items with matching sequence id
     *
     * @param request the selected action items sequence id are packed in request
     * @return list of filtered items that match given sequence ids
     * @throws PssInternalException any internal exception
     */
    private ActionItems filterBySequenceIdsFromRequest(Element request) throws PssInternalException
    {
        Element idsElement = request.getChild("rows");
        if (idsElement == null)
            return this;
        LinkedList<Integer> ids = new LinkedList<>();
        for (Object id : idsElement.getChildren())
        {
            Element idXml = (Element) id;
            // Each child's text must be a plain integer. Otherwise Integer.parseInt throws
            // NumberFormatException, which is not wrapped.
            ids.add(Integer.parseInt(idXml.getText()));
        }
        return filterBySequenceIds(ids);
    }

    private void loadAll() throws PssInternalException
    {
        I3DbResultSetQuery query = new I3DbResultSetQuery("LoadAll", "in_action_item.xml");
        load(query);
    }

    private void loadPending() throws PssInternalException
    {
        Parameters parameters = new Parameters();
        I3DbResultSetQuery query = new I3DbResultSetQuery("LoadByPending", "in_action_item.xml", parameters, null);
        load(query);
    }

    private void loadPending(int resourceId) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        parameters.setParameter("RESOURCE_ID", resourceId);
        I3DbResultSetQuery query = new I3DbResultSetQuery("LoadByPendingAndResourceId", "in_action_item.xml", parameters, null);
        load(query);
    }

    private void load(I3DbResultSetQuery query) throws PssInternalException
    {
        DbProxies dbProxies = null;
        // Proxies are loaded only on the main thread. On any other thread each ActionItem is built
        // with null dbProxies.
        if (MainThread.isMainThread())
            dbProxies = DbProxies.loadAll(false);
        try
        {
            while (true)
            {
                HashMap<String, String> row = query.getNext();
                if (row == null)
                    return;

                add(new ActionItem(row, dbProxies));
            }
        }
        finally
        {
            query.free();
        }
    }

    public void add(ActionItem item) throws PssInternalException
    {
        add(item, false, false);
    }

    public void remove(ActionItems items) throws PssInternalException
    {
        for (ActionItem item : items.getItems())
            remove(item);
    }

    public void remove(ActionItem item) throws PssInternalException
    {
        // items are matched by id
        Iterator<ActionItem> iterator  = m_items.iterator();
        // Every entry with the same id is removed, not just the first one, and matching is by id
        // rather than by object.
        while (iterator.hasNext())
        {
            ActionItem existing = iterator.next();
            if (existing.getId() == item.getId())
                iterator.remove();
        }
    }

    /**
     * add action item to list
     *
     * @param item            action items to add to list
     * @param setOrder          get order?
     * @param addOnlyIfNotExists only if action item does not exitst
     * @throws PssInternalException any internal exception
     */
    public void add(ActionItem item, boolean setOrder, boolean addOnlyIfNotExists) throws PssInternalException
    {
        // The duplicate check compares ids by scanning the whole list, and it runs only when asked
        // for. The plain add overloads never check.
        if (addOnlyIfNotExists)
        {
            for (ActionItem existing : m_items)
            {
                if (existing.getId() == item.getId())
                    return;
            }
        }

        getItems().addLast(item);
        // should this item get order?
        if (setOrder)
        {
            // Display order starts at 1 and advances only for items added with setOrder. For
            // example, three such adds get 1, 2 and 3. Removing items never gives numbers back.
            item.setDisplayOrder(m_order);
            m_order++;
        }
    }

    public void add(ActionItems items) throws PssInternalException
    {
        add(items, false);
    }

    public void add(ActionItems items, boolean addOnlyIfNotExists) throws PssInternalException
    {
        // Items added as a group never get a display order.
        for (ActionItem item : items.getItems())
            add(item, false, addOnlyIfNotExists);
    }

    /**
     * given action list, get all items with their dependencies in sorted list
     * the sorted list is sorted by dependencies such that the order of list determines the order of execution
     *
     * @return list including the dependencies (first) in sorted list
     * @throws PssInternalException any internal exception
     */
    public ActionItems getExpandedDependencies(UiLanguage language) throws PssInternalException
    {
        // Dependencies are looked up among every pending item loaded from the DB, so the result
        // can hold items that were not in this list.
        ActionItems allPending = getPendingItems();
        return getExpandedDependencies(language, allPending);
    }

    /**
     * see description under public method
     */
    private ActionItems getExpandedDependencies(UiLanguage language, ActionItems allActions) throws PssInternalException
    {
        DependencyNode root = new DependencyNode(null, language);

        ActionItems toExpand = new ActionItems();
        // Expansion works on a copy, so taking items out of toExpand never changes this list.
        toExpand.getItems().addAll(getItems());
        // Budget for passes in which root.handle makes no progress: the list size plus a fixed
        // margin of 100. For example, 3 items allow 103 such passes before the loop gives up and
        // reports circular dependencies. Passes that do succeed never use up the budget.
        int dependencies = toExpand.getSize() + 100;
        // The loop ends only when toExpand is empty, and toExpand is changed only by root.handle.
        // So handle must take items out of it, or the budget above is the only way out.
        while (toExpand.getSize() > 0)
        {
            ActionItem currentForExpand = toExpand.getItems().getFirst();
            // handle and expand 'current' so that it is entered to the correct location in the tree
            if (!root.handle(currentForExpand, toExpand, allActions))
            {
                dependencies--;
                if (dependencies <= 0)
                    throw new InfraException(null, "circular dependencies assumed:\n" + toExpand.toString());
            }
        }
        return root.getSortedList();
    }

    /**
     * This is the live internal list, so callers that change it change this object.
     */
    public LinkedList<ActionItem> getItems()
    {
        return m_items;
    }

    public int getSize()
    {
        return getItems().size();
    }

    /**
     * @param uiLanguage the selected language
     * @param isHtml        add html tags?
     * @return text describing list
     */
    public String getTextOldFormat(UiLanguage uiLanguage, boolean isHtml) throws PssInternalException
    {
        UiMessages messages = new UiMessages();
        for (ActionItem item : getItems())
            messages.add(item.getResource());
        return messages.getText(uiLanguage, isHtml);
    }

    /**
     * list action items to file
     *
     * @param fileName the file name to save the list to
     * @param user     the user permission
     * @throws PssInternalException any internal exception
     */
    public void list(String fileName, UserPermissionsManager user) throws PssInternalException
    {
        try
        {
            FileOutputStream out = new FileOutputStream(fileName);
            PrintStream print = new PrintStream(out);
            try
            {
                list(null, UiLanguage.DEFAULT, print, user);
                print.flush();
                out.flush();
            }
            finally
            {
                // Streams are closed after writing, also when listing fails. PrintStream reports no write
                // errors itself, so only the IOException from opening or closing the file is wrapped.
                print.close();
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new InfraException(e, "error saving data to file " + fileName);
        }
    }

    /**
     * list action items to output stream
     *
     * @param request the request that might define list options such as sort and paging
     * @param out     the print stream to write to
     * @param user the user permission
     * @throws PssInternalException any internal exception
     */
    public void list(Element request, PrintStream out, UserPermissionsManager user) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(request);
        list(request, language, out, user);
    }

    public void listLines(Element request, PrintStream out, UserPermissionsManager user) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(request);
        listLines(language, out, user);
    }

    /**
     * list action items to output stream
     *
     * @param language the requested list language
     * @param out      the print stream to write to
     * @param user the user permission
     * @throws PssInternalException any internal exception
     */
    public void listHtml(UiLanguage language, PrintStream out, UserPermissionsManager user) throws PssInternalException
    {
        // All items' HTML goes inside a single TEXT element of a single row, not one row per item.
        XmlStreamWriter.printXmlTagStart(out, "rowset", null);
        XmlStreamWriter.printXmlTagStart(out, "row", null);
        XmlStreamWriter.printXmlTagStart(out, "TEXT", null);
        for (ActionItem item : getItems())
            item.listHtml(language, out, user);
        XmlStreamWriter.printXmlTagEnd(out, "TEXT");
        XmlStreamWriter.printXmlTagEnd(out, "row");
        XmlStreamWriter.printXmlTagEnd(out, "rowset");
        out.flush();
    }

    /**
     * list action items to output stream
     *
     * @param request  the request that might define list options such as sort and paging
     * @param language the requested list language
     * @param out      the print stream to write to
     * @param user the user permission
     * @throws PssInternalException any internal exception
     */
    private void list(Element request, UiLanguage language, PrintStream out, UserPermissionsManager user) throws PssInternalException
    {
        XmlStreamWriter.printXmlTagStart(out, "rowset", null);

        ActionItemField itemField = new ActionItemField(language, user);
        EnhancedList<ActionItem> enhancedList = new EnhancedList<>(m_items, itemField);
        // The rows printed below come from m_items, the same list handed to EnhancedList. They
        // therefore reflect whatever this call did to it. rowsetInfo is printed after the rows.
        Element rowsetInfo = enhancedList.handleFilterSortAndPaging(request, false, false, true);

        for (ActionItem item : getItems())
            item.list(language, out, user);

        // add page information at the end of list
        new XmlPrinter(rowsetInfo).print(out);
        XmlStreamWriter.printXmlTagEnd(out, "rowset");
        out.flush();
    }

    /**
     * list distinct field values
     *
     * @param out        the output stream to write to
     * @param fieldName  the row field name that is requested to be scanned for distinct values
     * @param request    the request that might define list options such as sort and paging
     * @param user the user permission
     * @throws PssInternalException any internal exception
     */
    private void listFilter(OutputStream out, String fieldName, Element request, UserPermissionsManager user) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(request);
        // Filtering for distinct values works on a copy, so this list keeps its items and order.
        LinkedList<ActionItem> actionItemList = new LinkedList<>();
        actionItemList.addAll(m_items);
        EnhancedList<ActionItem> enhancedList = new EnhancedList<>(actionItemList, new ActionItemField(language, user));


        // first apply filter and sorting
        enhancedList.handleFilterSortAndPaging(request, true, false, false);

        enhancedList.printList(out, fieldName, language, false);
    }

    public void listByColumnName(OutputStream out, Element request, String columnName, UserPermissionsManager user) throws PssInternalException
    {
        listFilter(out, columnName, request, user);
    }

    /**
     * print action items as ascii lines
     *
     * @param language the requested language
     * @param out      the print stream to write to
     * @param user the user permission
     * @throws PssInternalException any internal exception
     */
    private void listLines(UiLanguage language, PrintStream out, UserPermissionsManager user) throws PssInternalException
    {
        XmlStreamWriter.printXmlTagStart(out, "rowset", null);
        for (ActionItem item : getItems())
            item.listLine(language, out, user);
        XmlStreamWriter.printXmlTagEnd(out, "rowset");
        out.flush();
    }

    /**
     * invoke performed on all items in list
     *
     * @param batchMode batch mode? text/graphic
     * @param guiApi    the gui api caller
     * @param language  the requested language to be select for messages, null for default language
     * @param userId    the login user id that is responsible to the enactment
     * @throws PssInternalException any internal exception
     */

    public void invokePerformed(boolean batchMode, GuiApi guiApi, UiLanguage language, String userId) throws PssInternalException
    {
        // Items are verified and put in dependency order before anything runs, so each item runs
        // after the items it depends on.
        verifyDependenciesAndSort(language);
        // on invoke we need to sort dependencies and verify.

        GuiApiProgress.updateProgress(guiApi, 0, 1 + getItems().size() * ActionItem.PROGRESS_TOTAL_PERFORMED, "initialize progress");

        boolean allOk = true;
        for (ActionItem item : getItems())
        {
            // A failing item does not stop the others. The failure is only remembered for the
            // message at the end.
            if (!item.performed(batchMode, userId, guiApi, language, false))
                allOk = false;
        }
        // Syncing happens even when some items failed, and before the failure message is shown.
        syncToProxies();
        if (!allOk)
            provideSomeFailedError(batchMode, guiApi);
        GuiApiProgress.updateProgressCompleted(guiApi);
    }

    private void syncToProxies() throws PssInternalException
    {
        // The set keeps one entry per distinct proxy id, so each proxy's table is synced once
        // however many items it has.
        HashSet<Integer> proxies = new HashSet<>();
        for (ActionItem item : m_items)
            proxies.add(item.getProxyId());
        for (Integer proxyId : proxies)
        {
            new SyncSingleTable("PS_INAI_ACTION_ITEM", proxyId, true, true, false, false).sync();
        }
    }

    private void provideSomeFailedError(boolean batchMode, GuiApi guiApi) throws PssInternalException
    {
        // The failure message is shown only in GUI mode and batch mode together. Otherwise
        // failures are not reported here.
        if (!GuiApi.isGuiMode(guiApi))
            return;
        if (!batchMode)
            return;
        UiMessage message = new UiMessage(11618);
        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);

        NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, message);
        guiApi.signalUserAction(userRequest, null);
    }

    /**
     * execute action item
     *
     * @param batchMode   batch mode?
     * @param guiApi      the gui api caller
     * @param language    the requested language to be select for messages, null for default language
     * @param userId      used in enact
     * @param fixedFields fixed fields that are to be used in execute process
     * @throws PssInternalException any internal exception
     */
    public void invokeExecute(boolean batchMode, GuiApi guiApi, UiLanguage language, String userId, SetupParameters fixedFields) throws PssInternalException
    {
        verifyDependenciesAndSort(language);

        // A null fixedFields becomes an empty set, so items never receive null.
        if (fixedFields == null)
            fixedFields = new SetupParameters();
        // General warnings are shown before any fields are asked for, so the user can abort before
        // entering values.
        globalGeneralWarning(batchMode, guiApi, language);
        // In GUI mode the user's answers replace fixedFields entirely, including any values the
        // caller passed in.
        if (GuiApi.isGuiMode(guiApi)) // for ui , the fields from user override any provided fixed fields
            fixedFields = getAllFieldsFromUser(batchMode, guiApi, language, userId);
        // Progress is sized as 1 + 100 per item. For example, 3 items give a total of 301.
        GuiApiProgress.updateProgress(guiApi, 0, 1 + getItems().size() * ActionItem.PROGRESS_TOTAL_RUN, "initialize progress");

        boolean allOk = true;
        // The counter is 1-based and fills the current and total parameters. For example, the
        // second of five items shows 2 and 5.
        int current = 1;
        int total = getItems().size();
        for (ActionItem item : getItems())
        {
            UiMessage message = new UiMessage(11616, "current out of");
            message.setParameter("current", current);
            message.setParameter("total", total);
            GuiApiProgress.updateProgressMessage(guiApi, message);
            // As in invokePerformed, one failure does not stop the remaining items.
            if (!item.execute(batchMode, userId, guiApi, language, fixedFields))
                allOk = false;
            current++;
        }
        if (!allOk)
            provideSomeFailedError(batchMode, guiApi);
        GuiApiProgress.updateProgressCompleted(guiApi);
    }

    private void globalGeneralWarning(boolean batchMode, GuiApi guiApi, UiLanguage language) throws PssInternalException
    {
        // The warning dialog appears only in GUI mode and batch mode together.
        if (!GuiApi.isGuiMode(guiApi))
            return;
        if (!batchMode)
            return;
        UiMessages messages = new UiMessages();
        for (ActionItem item : getItems())
        {
            Integer resource = item.getGeneralWarning();
            if (resource != null)
                messages.add(new UiMessage(resource.intValue()));
        }
        // If no item has a general warning, no dialog is shown.
        if (messages.size() == 0)
            return;

        UiMessage globalMessage = new UiMessage(11614);
        globalMessage.setParameter("messages", messages.getText(language, false));
        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.ABORT);
        buttons.add(ButtonType.OK);
        NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, globalMessage);
        ButtonType response = guiApi.signalUserAction(userRequest, null).getButton();
        if (response.equals(ButtonType.ABORT))
        {
            InfraException e = new InfraException(null, "warning message:" + globalMessage.getText());
            guiApi.signalProcessAbort(e);
        }
    }


    private SetupParameters getAllFieldsFromUser(boolean batchMode, GuiApi guiApi, UiLanguage language, String userId) throws PssInternalException
    {
        ActionItemRequiredFieldConnections connections = new ActionItemRequiredFieldConnections();

        // Required fields from every item are gathered into one connections object, so the user is
        // asked once for the whole list.
        for (ActionItem item : getItems())
            item.updateRequiredFields(connections);

        return connections.getAllFieldsFromUser(batchMode, guiApi, language, userId);
    }

    /**
     * verify that all dependencies for this and sort items
     *
     * @param language requested language
     * @throws PssInternalException any internal exception
     */
    private void verifyDependenciesAndSort(UiLanguage language) throws PssInternalException
    {
        // Verification runs before sorting, so a dependency problem is reported before the list is
        // reordered.
        dependenciesVerify(language);
        dependenciesSort(language);
    }

    /**
     * take all action items and sort by order of dependencies
     * action items that must get earlier in execution must come first
     *
     * @param language requested language
     * @throws PssInternalException any internal exception
     */
    public void dependenciesSort(UiLanguage language) throws PssInternalException
    {
        // This list itself is passed as the source of all actions, so dependencies are looked up
        // only among items already here. This differs from getExpandedDependencies(language),
        // which looks them up among all pending items in the DB.
        ActionItems sorted = getExpandedDependencies(language, this);
        // This swaps in a new list object rather than reordering in place. Any reference taken
        // earlier from getItems() still holds the old, unsorted list. m_order is not reset.
        m_items = sorted.getItems();
    }

    /**
     * verify all dependencies against the other pending items
     *
     * @param language the requested language for user messages
     * @throws PssInternalException any internal exception
     */
    public void dependenciesVerify(UiLanguage language) throws PssInternalException
    {
        ActionItems allPending = getPendingItems();
        // This list's own items are taken out of the pending set, so each item is verified only
        // against other pending items. removeAll matches by ActionItem.equals, not by id.
        allPending.getItems().removeAll(this.getItems());
        for (ActionItem item : getItems())
            item.verifyDependencies(allPending, language);
    }

    /**
     * given action items list, filter all but given database installation
     *
     * @param dbInstallation the database installation used for filter
     * @return a list containing all items matching given installation
     * @throws PssInternalException any internal exception
     */
    public ActionItems filter(DbInstallation dbInstallation) throws PssInternalException
    {
        return filterByInstallationId(dbInstallation.getId());
    }

    /**
     * given action items list, filter all but given installation
     *
     * @param id the installation to filter by
     * @return a list containing all items matching given installation
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstallationId(int id) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstallationId(id))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given instance server
     *
     * @param dbProxy    the proxy that the action items should come from
     * @param serverName the server for filter by
     * @return a list containing all items matching given instance server
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstanceServer(DbProxy dbProxy, String serverName) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstanceServer(dbProxy, serverName))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given installation server
     *
     * @param dbProxy    the proxy that the action items should come from
     * @param serverName the server for filter by
     * @return a list containing all items matching given installation server
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstallationServer(DbProxy dbProxy, String serverName) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstallationServer(dbProxy, serverName))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given installation server
     *
     * @param server    the server for filter by
     * @return a list containing all items matching given installation server
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstallationServer(DbServer server) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstallationServer(server))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given installation server
     *
     * @param serverName the server for filter by
     * @return a list containing all items matching given installation server
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstallationServerGlobal(String serverName) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstallationServerGlobal(serverName))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given product
     *
     * @param productCode the product to filter by
     * @return a list containing all items matching given product
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstallationProduct(ProductCode productCode) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstallationProduct(productCode))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given installation type
     *
     * @param installationCode the installation type to filter by
     * @return a list containing all items matching given installation type
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstallationType(InstallationCode installationCode) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstallationType(installationCode))
                items.add(item);
        }
        return items;
    }


    /**
     * given action items list, filter all but given action item origin
     *
     * @param origin the action item origin
     * @return a list containing all items matching given action item origin
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByOrigin(ActionItemOrigin origin) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByOrigin(origin))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given resource id
     *
     * @param id the resource id
     * @return a list containing all items matching given resource id
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByResourceId(int id) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByResourceId(id))
                items.add(item);
        }
        return items;
    }

    /**
     * filter by resource parameter
     *
     * @param name  parameter name
     * @param value the requested value
     * @return new action items with those that matched
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByResourceParameter(String name, int value) throws PssInternalException
    {
        return filterByResourceParameter(name, Integer.toString(value));
    }

    /**
     * filter by resource parameter
     *
     * @param name  parameter name
     * @param value the requested value
     * @return new action items with those that matched
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByResourceParameter(String name, String value) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByResourceParameter(name, value))
                items.add(item);
        }
        return items;
    }

    /**
     * filter by setup parameter
     *
     * @param name  parameter name
     * @param value the requested value
     * @return new action items with those that matched
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterBySetupParameter(String name, String value) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchBySetupParameter(name, value))
                items.add(item);
        }
        return items;
    }

    /**
     * filter by sequence id
     *
     * @param ids the requested sequence ids
     * @return new action items with those that matched
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterBySequenceIds(LinkedList<Integer> ids) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            // The break stops an item from being added twice when ids repeat. The result keeps
            // this list's order, not the order of the ids.
            for (Integer id : ids)
            {
                if (item.isMatchBySequenceId(id))
                {
                    items.add(item);
                    break;
                }
            }
        }
        return items;
    }

    /**
     * filter by sequence id
     *
     * @param id the requested sequence id
     * @return new action items with those that matched
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterBySequenceId(int id) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchBySequenceId(id))
                items.add(item);
        }
        return items;
    }


    /**
     * given action items list, filter all but given instance server
     *
     * @param dbServer    the server for filter by
     * @return a list containing all items matching given instance server
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstanceServer(DbServer dbServer) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstanceServer(dbServer))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given instance name
     *
     * @param instanceName the instance name for filter by
     * @return a list containing all items matching given instance name
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByInstanceName(String instanceName) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByInstanceName(instanceName))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given update
     *
     * @param updateId the update id for filter by
     * @return a list containing all items matching given update
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByUpdate(String updateId) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByUpdate(updateId))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but given technology
     *
     * @param technologyCode the technology code to filter by
     * @return a list containing all items matching given technology
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByTechnology(String technologyCode) throws PssInternalException
    {
        // The text code is turned into a TechnologyCode through the registered products before
        // filtering.
        return filterByTechnology(RegisteredProducts.getInstance().produceTechnology(technologyCode));
    }

    /**
     * given action items list, filter all but given technology
     *
     * @param technologyCode the technology to filter by
     * @return a list containing all items matching given technology
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByTechnology(TechnologyCode technologyCode) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByTechnology(technologyCode))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but for all items fitting product instance
     *
     * @param dbInstance the database product instance instance
     * @return a list containing all items matching given product instance
     * @throws PssInternalException any internal exception
     */
    public ActionItems filter(DbInstance dbInstance) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatch(dbInstance))
                items.add(item);
        }
        return items;
    }

    /**
     * given action items list, filter all but those fitting given installation and instance
     *
     * @param dbInstallation the database installation
     * @param dbInstance     the database instance instance
     * @return new list will all items that match given installation and given instance
     * @throws PssInternalException any internal exception
     */
    public ActionItems filter(DbInstallation dbInstallation, DbInstance dbInstance) throws PssInternalException
    {
        ActionItems installationItems = filter(dbInstallation);
        ActionItems items = new ActionItems();
        // Items that match the installation with no instance come first, followed by those
        // matching the given instance. The second group is appended without any duplicate check.
        items = installationItems.filter((DbInstance) null);
        items.add(installationItems.filter(dbInstance));
        return items;
    }

    /**
     * filter all action items by their pending state
     *
     * @param pending is requested to get all pending items?
     * @return a list containing all items that match given pending value
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByPending(boolean pending) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByPending(pending))
                items.add(item);
        }
        return items;
    }

    /**
     * filter all action items by their ignore for agent start state
     *
     * @param ignore the requested ignore for agent start value
     * @return a list containing all items that match given ignore value
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByIgnoreForAgentStart(boolean ignore) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByIgnoreForAgentStart(ignore))
                items.add(item);
        }
        return items;
    }

    /**
     * filter all action items by their run state
     *
     * @param isPreRequest the requested run value
     * @return a list containing all items that match given run value
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByRun(boolean isPreRequest) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByRun(isPreRequest))
                items.add(item);
        }
        return items;
    }

    /**
     * filter all action items that are blocking
     *
     * @param blocking is requested to get the blocking items
     * @return a list containing all items that match given is blocking filter
     * @throws PssInternalException any internal exception
     */
    public ActionItems filterByBlocking(boolean blocking) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByBlocking(blocking))
                items.add(item);
        }
        return items;
    }

    /**
     * filter all action items of given origin
     *
     * @param origin      origin to filter by
     * @param checkEquals if true check is equals to origin, if false check is not equals to origin
     * @return a list containing all items that match given origin
     * @throws PssInternalException any internal exception
     */
    public ActionItems filter(ActionItemOrigin origin, boolean checkEquals) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatch(origin, checkEquals))
                items.add(item);
        }
        return items;
    }

    /**
     * given this list of items and all items in Db, get the reloaded items.
     * items that can not be reloaded are dropped
     *
     * @return list of reloaded items
     * @throws PssInternalException any internal exception
     */
    public ActionItems reload() throws PssInternalException
    {
        ActionItems items = new ActionItems();
        // All items are loaded from the DB once and each item is reloaded against that set. Items
        // that return null are dropped.
        ActionItems all = ActionItems.getAllItems();
        for (ActionItem item : getItems())
        {
            ActionItem reloaded = item.reload(all);
            if (reloaded != null)
                items.add(reloaded);
        }
        return items;
    }

    public void invokeDelete() throws PssInternalException
    {
        for (ActionItem item : getItems())
            item.delete();
    }

    public void invokeAdd() throws PssInternalException
    {
        for (ActionItem item : getItems())
            item.add();
    }

    public String toString()
    {
        String result = "";
        for (ActionItem item : getItems())
        {
            // One line per item. This text is used in the circular dependency error message.
            result += item.toString() + "\n";
        }
        return result;
    }

    /**
     * delete action items per given setup event
     *
     * @param eventType occurred event type
     * @throws PssInternalException any internal exception
     */
    public void invokeDeletePerEvent(SetupMode eventType) throws PssInternalException
    {
        for (ActionItem item : getItems())
            item.deletePerEvent(eventType);
    }

    /**
     * purge all items using the configured purge timeout
     *
     * @throws PssInternalException any internal exception
     */
    public void invokePurge() throws PssInternalException
    {
        // A single purge timeout is read once and used for every item.
        long timeout = ActionItemRegistry.getInstance().getSettingLong("purge-timeout");
        for (ActionItem item : getItems())
            item.purge(timeout);
    }

    /**
     * get all all instances ids of the action items
     *
     * @return distinct list of all concerned database instances ids
     * @throws PssInternalException any internal exception
     */
    public HashSet<Integer> getInstancesIds() throws PssInternalException
    {
        HashSet<Integer> ids = new HashSet<>();
        for (ActionItem item : getItems())
        {
            DbInstance dbInstance = item.getDbInstance();
            // Items without a database instance are skipped, and the set keeps each instance id
            // once.
            if (dbInstance != null)
                ids.add(dbInstance.getId());
        }
        return ids;
    }

    public void saveToSession(GuiApi guiApi) throws PssInternalException
    {
        // The list is stored in the session under its class, which is where loadFromSession reads
        // it back.
        guiApi.setSessionObjectByClass(this);
    }

    public static ActionItems loadFromSession(Session session, boolean addExecuteResult) throws PssInternalException
    {
        ActionItems items = (ActionItems) session.getSessionObject(ActionItems.class, false);
        // Execute results are merged into the session's items only when asked for.
        if (addExecuteResult)
        {
            ExecuteAddedActionItems.fetchExecuteResults(items, session);
        }
        return items;
    }

    public void setSetupParameter(String name, boolean value) throws PssInternalException
    {
        for (ActionItem item : getItems())
            item.setSetupParameter(name, value);
    }

    public ActionItems filterByProxy(DbProxy dbProxy) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByProxyId(dbProxy.getId()))
                items.add(item);
        }
        return items;
    }

    public ActionItems filterByStatus(ActionItemStatus status) throws PssInternalException
    {
        ActionItems items = new ActionItems();
        for (ActionItem item : getItems())
        {
            if (item.isMatchByStatus(status))
                items.add(item);
        }
        return items;
    }

    public Collection<Integer> getSequenceIds() throws PssInternalException
    {
        HashSet<Integer> ids = new HashSet<>();
        for (ActionItem item : getItems())
        {
            ids.add(item.getId());
        }
        return ids;
    }

    public Element toXml(UserPermissionsManager user) throws PssInternalException
    {
        DynamicBufferPrintStream out = new DynamicBufferPrintStream();
        // No request is passed, so the output carries no request-specific filter, sort or paging
        // options.
        list(null, out.getPrint(), user);
        Element result = new XmlBuilder(out.getResultInputStream()).getRoot();
        // The result is wrapped under the same ITEMS name that the Element constructor reads, with
        // the rowset inside it.
        Element root = new Element(ITEMS);
        root.addContent(result);
        return root;
    }
}
