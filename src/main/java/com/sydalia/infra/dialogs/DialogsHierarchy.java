/*
 * Turns a definitions rowset and an optional rules rowset into a <definitions> document filtered
 * by the user's permissions. getHirarchyDoc parses the rows into Def objects and attaches rules to
 * them. buildHirarchyXml turns each Def into a <definition> with its <rules>, and
 * handlePermissions drops or marks the ones the user may not execute. The definitions list and
 * m_language are filled by getHirarchyDoc and read by the later steps.
 */
package com.sydalia.infra.dialogs;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;

public class DialogsHierarchy
{
    // Private fields
    private UiLanguage m_language;

    /**
     * Filled in row order by getHirarchyDoc and never cleared, so each call on the same instance
     * adds to the Defs left by earlier calls.
     */
    private List<Def> definitions = new ArrayList<Def>();

    // Methods
    // ---------
    public Document getHirarchyDoc(Document regDoc, DialogsMain dialogsMain, boolean dialogHasRules, String userId, UiLanguage language) throws PssInternalException
    {
        Element rowsets = regDoc.getRootElement();
        Element defRow = null;
        Element rulRow = null;
        List<?> rowsetList = rowsets.getChildren("rowset");
        String id = null;

        m_language = language;

        try
        {
            if (rowsetList.size() != 0)
            {
                ListIterator<?> defIterator, rulesIterator = null;
                // The rowset whose id equals dialogsMain.getGetDefListPDQ() is read as definitions
                // and the other as rules. If the first rowset does not match, the second one is
                // taken as definitions. A rowset without an id throws NullPointerException, which
                // is reported as an XML error.
                if (((Element)rowsetList.get(0)).getAttributeValue("id").compareTo(dialogsMain.getGetDefListPDQ()) == 0)
                {
                    defIterator = ((Element)rowsetList.get(0)).getChildren("row").listIterator();
                    if (dialogHasRules)
                        rulesIterator = ((Element)rowsetList.get(1)).getChildren("row").listIterator();
                }
                else
                {
                    defIterator = ((Element)rowsetList.get(1)).getChildren("row").listIterator();
                    if (dialogHasRules)
                        rulesIterator = ((Element)rowsetList.get(0)).getChildren("row").listIterator();
                }

                while (defIterator.hasNext())
                {
                    defRow = (Element)defIterator.next();
                    // The id is read from the upper-case tag first, then the lower-case one. A row
                    // with <ID>7</ID> becomes a Def with id 7, and a non-numeric id throws
                    // NumberFormatException, which the generic catch wraps.
                    id = defRow.getChildText("ID");
                    if (id == null)
                        id = defRow.getChildText("id");

                    Def def = new Def(Integer.parseInt(id), defRow);

                    definitions.add(def);
                }

                if (dialogHasRules)
                {
                    while (rulesIterator.hasNext())
                    {
                        rulRow = (Element)rulesIterator.next();
                        id = rulRow.getChildText("DEF_ID");
                        if (id == null)
                            id = rulRow.getChildText("def_id");

                        int defId = Integer.parseInt(id);

                        // Runs only after every definition is loaded, so a rule finds its Def
                        // whatever the row order.
                        addDef(defId, rulRow);
                    }
                }
            }
        }
        catch (NullPointerException ex)
        {
            // A missing element or attribute surfaces as NullPointerException and is reported as
            // invalid XML rather than as a server error.
            throw new InfraException(ex, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (Exception ex)
        {
            throw new InfraException(ex, "An error occurred in the server. Look at the exceptions below.");
        }
        return buildHirarchyXml(userId);
    }

    // Private methods
    // --------------------------------------------------------------------------------------------
    private Document buildHirarchyXml(String userId) throws PssInternalException
    {
        ListIterator<Def> defList = definitions.listIterator();
        Element definitionsElm = new Element("definitions");
        List<?> attributesList = new ArrayList<Element>();
        try
        {

            while (defList.hasNext())
            {
                Def def = defList.next();

                ListIterator<?> rulesIterator = def.rulesElmList.listIterator();

                Element definitionElm = new Element("definition");
                int j;
                // Each child of the row becomes an attribute named by EnhancedString.lower of the
                // child's name. For example, <PROXY_ID>-1</PROXY_ID> is expected to give
                // proxy_id="-1", the name hasPermissions later reads.
                attributesList = def.defElm.getChildren();
                for (j = 0; j < attributesList.size(); j++)
                {
                    Element attribute = (Element)attributesList.get(j);
                    definitionElm.setAttribute(EnhancedString.lower(attribute.getName()), attribute.getText());
                }

                Element rulesElm = new Element("rules");
                Element ruleElm;
                while (rulesIterator.hasNext())
                {
                    ruleElm = new Element("rule");
                    attributesList = ((Element)rulesIterator.next()).getChildren();
                    for (j = 0; j < attributesList.size(); j++)
                    {
                        Element attribute = (Element)attributesList.get(j);
                        // Every '%' in a rule value becomes '*', so "srv%" is emitted as "srv*".
                        ruleElm.setAttribute(EnhancedString.lower(attribute.getName()), attribute.getText().replace('%', '*'));
                    }

                    rulesElm.addContent(ruleElm);
                }
                definitionElm.addContent(rulesElm);
                definitionsElm.addContent(definitionElm.detach());
            }
        }
        catch (NullPointerException ex)
        {
            throw new InfraException(ex, "An error occurred while reading the XML request. Check the XML validation.");
        }
        catch (Exception ex)
        {
            throw new InfraException(ex, "An error occurred in the server. Look at the exceptions below.");
        }
        handlePermissions(definitionsElm, userId);
        return (new Document(definitionsElm));
    }

    private void handlePermissions(Element definitionsElm, String userId) throws PssInternalException
    {
        UserPermissionsManager user = new UserPermissionsManager(userId);

        Iterator<?> definitionsIterator = definitionsElm.getChildren("definition").iterator();
        while (definitionsIterator.hasNext())
        {
            Element definition = (Element)definitionsIterator.next();
            // If the user has execute permission, the definition stays unchanged. Otherwise view
            // permission keeps it but marks view_only="true", and with neither permission it is
            // removed through the iterator rather than the live child list.
            if (!hasPermissionsExecute(definition, user))
            {
                if (!hasPermissionsView(definition, user))
                    definitionsIterator.remove();

                definition.setAttribute("view_only", Boolean.TRUE.toString());
            }
        }
    }

    private boolean hasPermissionsExecute(Element definition, UserPermissionsManager user) throws PssInternalException
    {
        return hasPermissions(definition, user, UserPermissionsManager.ADMINISTRATE_EXECUTE);
    }

    private boolean hasPermissionsView(Element definition, UserPermissionsManager user) throws PssInternalException
    {
        return hasPermissions(definition, user, UserPermissionsManager.ADMINISTRATE_VIEW);
    }

    private boolean hasPermissions(Element definition, UserPermissionsManager user, Permission permission) throws PssInternalException
    {
        // A definition carrying instance_id is checked against that instance resource only, and
        // proxy_id is then not read.
        String instanceId = definition.getAttributeValue("instance_id");
        if (instanceId != null)
        {
            return user.hasPermission(ResourceTypeInstance.getInstance(), instanceId, new Permission[] { permission });
        }

        // Without instance_id, proxy_id must be present and numeric, or Integer.valueOf throws
        // NumberFormatException.
        Integer proxyId = Integer.valueOf(definition.getAttributeValue("proxy_id"));

        User u = Users.getInstance().loadUserById(user.getUserId());

        // For proxy id -1, proxy_alias is set to the Code.ALL text in m_language and the any-proxy
        // permission is checked. Any other id is checked against that single proxy.
        if (proxyId == -1)
        {
            definition.setAttribute("proxy_alias", Code.ALL.getResourceTextSafe(m_language));
            return u.hasPermissionOnI3TechnologyAnyProxy(permission);
        }
        return u.hasPermissionOnI3TechnologySpecificProxy(permission, proxyId);

    }

    /**
     * Linear search by id. The rule goes to the first matching Def only, and a rule whose id
     * matches no definition is dropped without notice.
     */
    private void addDef(int id, Element rule)
    {
        for (Def def : definitions)
        {
            if (def.id == id)
            {
                def.rulesElmList.add(rule);
                break;
            }
        }
    }

    // Private classes
    //--------------------------------------------------------------------------------------------
    private class Def
    {
        // Fields
        // --------
        int id;

        Element defElm;

        /**
         * Rule rows attached by addDef in query order. The list starts empty, so a definition
         * without rules still produces an empty <rules>.
         */
        List<Element> rulesElmList;

        // Constructor
        // -------------
        public Def(int defId, Element element)
        {
            id = defId;
            defElm = element;
            rulesElmList = new ArrayList<Element>();
        }
    }
}
