/*
 * Presents one pending action item as a dashboard entry. The proxy alias and id come from the
 * item. The parameters are the base set plus the item's resource, id, location, HTML text, status,
 * error, origin and time, rendered in the entry's language. The criticality follows the item's
 * database instance.
 */
package com.sydalia.infra.dashboard.core.actionitem;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardItemActionItem extends DashboardItemBase {
    /**
     * Public constants cover three of the parameter keys; the other keys set in getParameters are
     * plain literals.
     */
    public final static String TEXT = "text";
    public final static String STATUS = "status";
    public final static String ERROR = "errorMsg";
    private ActionItem m_item;
    private UserPermissionsManager m_user;
    
    public DashboardItemActionItem(UiLanguage language, ActionItem item, UserPermissionsManager user) throws PssInternalException {
        super(language, item.getDisplayProxy(), item.getProxyId(), DashboardDetailType.ACTION_ITEM);
        m_item = item;
        m_user = user;
    }

    @Override
    public Parameters getParameters(Object configuration) throws PssInternalException {
        Parameters par = super.getParameters(configuration);
        par.setParameter("resourceID", m_item.getResource().getCode());
        par.setParameter("dbID", m_item.getId());
        
        par.setParameter("instanceName", m_item.getDisplayInstance(getLanguage()));
        par.setParameter("serverName", m_item.getDisplayServer(getLanguage()));
        
        // The HTML is rendered for the stored user as well as for the language.
        par.setParameter(TEXT, m_item.getHtml(getLanguage(), m_user));
        par.setParameter(STATUS, m_item.getDisplayStatus(getLanguage()));
        par.setParameter(ERROR, m_item.getDisplayError(getLanguage()));
        par.setParameter("origin", m_item.getDisplayOrigin(getLanguage()));
        par.setParameter("time", m_item.getDisplayTime());
        
        return par;
    }

    @Override
    protected Criticality loadCriticality() throws PssInternalException {
        // Items without a database instance default to MEDIUM; otherwise the instance's stored
        // criticality is converted through Criticality.produce.
        Criticality result = Criticality.MEDIUM;
        if ((m_item.getDbInstance()!=null)) {
            result = Criticality.produce(m_item.getDbInstance().getCriticality());
        }
        return result;
    }

    @Override
    protected DashboardProblem loadProblem() throws PssInternalException {
        // Every action-item entry reports the same problem, whatever the item's status.
        return DashboardProblem.ACTION_ITEM_PENDING;
    }

    @Override
    protected String loadCategory() throws PssInternalException {
        TechnologyCode tech = m_item.getTechnologyCode();
        String techString;
        // With no technology code, fallback message 17980 takes the place of the technology name,
        // so the category still reads as a name, a dash, then the localized Action Items label.
        if (tech==null) techString = new UiMessage(17980).getText(getLanguage(), false);
        else techString = tech.getResourceTextSafe(getLanguage());
        
        return techString + " - " + new UiMessage(17985, "Action Items").getText(getLanguage(),false);
    }
}
