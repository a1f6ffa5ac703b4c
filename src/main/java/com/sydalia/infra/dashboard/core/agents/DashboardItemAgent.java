/*
 * Presents one agent as a dashboard entry. loadProblem runs a fixed chain of checks and returns
 * the first problem found, otherwise COMPONENT_OK. Some checks also fill a detailed description as
 * a side effect, which getParameters later publishes along with the agent's display fields.
 * Criticality comes from the shared AgentCriticality map. The category comes from the product or
 * technology name plus a focal-point or agent label.
 */
package com.sydalia.infra.dashboard.core.agents;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class DashboardItemAgent extends DashboardItemBase {
    private AgentWithStatus m_agent;
    private boolean m_reportOnStoppedAgent;
    private Agents m_allInfraAgents;
    /**
     * Starts empty and is set only by getDiagnostic, the blocking action item check and the IVP
     * check. getParameters therefore exposes it only if loadProblem has already run down one of
     * those paths.
     */
    private String m_detailedDescription;
    private ActionItems m_allPendingBlockingItems;
    private AgentCriticality m_agentCriticality;
    private UserPermissionsManager m_user;
    
    public DashboardItemAgent(UiLanguage language, AgentWithStatus agent, boolean reportOnStoppedAgent, Agents allInfraAgents,
            ActionItems allPendingBlockingItems, AgentCriticality agentCriticality, UserPermissionsManager user) throws PssInternalException {
        // The detail type is computed by a static method because no instance method can be called
        // before super returns.
        super(language, agent.getProxyAlias(), agent.getProxyId(), getDetailType(agent));
        m_user = user;
        m_agent = agent;
        m_reportOnStoppedAgent = reportOnStoppedAgent;
        m_allInfraAgents = allInfraAgents;
        m_detailedDescription = "";
        m_allPendingBlockingItems = allPendingBlockingItems;
        m_agentCriticality = agentCriticality;
    }
    
    public static DashboardDetailType getDetailType(AgentWithStatus agent) {
        if (agent instanceof AgentPerInstance) return DashboardDetailType.AGENT_WITH_INSTANCE; 
        return DashboardDetailType.AGENT;
    }

    public Parameters getParameters (Object configuration) throws PssInternalException {
        Parameters par = super.getParameters(configuration);
        par.setParameter("agentLong", m_agent.getDisplayProduct(false) + "/" + m_agent.getDisplayInstallation());        
        par.setParameter("instanceName", m_agent.getDisplayInstanceName());        
        par.setParameter("serverName", m_agent.getServerName());        
        par.setParameter("environments", m_agent.getDisplayEnvironments());
        par.setParameter("product", m_agent.getProductCode());
        par.setParameter("installationCode", m_agent.getInstallationCode());
        par.setParameter("key", m_agent.getKey(false));
        par.setParameter("detailedDescription", XMLUtility.replaceControlWithString(m_detailedDescription, 1));
        return par;
    }
    
    /**
     * The order sets precedence: a stopped agent when requested, then a failing infrastructure
     * agent on the same server, then the agent's own status, then blocking action items and
     * finally IVP errors. So a non-infrastructure agent whose server's infrastructure agent is
     * faulty reports DEPENDS_BA_FAULT even if the agent is itself faulty.
     */
    protected DashboardProblem loadProblem() throws PssInternalException {
        DashboardProblem prb;
        
        // When this check is off, a STOP status can still surface later through getProblemByStatus
        // for PW, BA and infrastructure focal agents that have status data.
        if (m_reportOnStoppedAgent) {
            prb = getProblemAgentStopped();
            if (prb!=null) return prb;
        }
        
        prb = getProblemByInfraAgent();
        if (prb!=null) return prb;
        
        prb = getProblemByStatus();
        if (prb!=null) return prb;
        
        prb = getProblemByBlockingActionItem();
        if (prb!=null) return prb;
        prb = getProblemByIvp();
        if (prb!=null) return prb;
        return  DashboardProblem.COMPONENT_OK;
    }
    
    private DashboardProblem getProblemAgentStopped() throws PssInternalException {
        if (m_agent.getStatus().getAgentStatus().equals(AgentStatus.STOP)) return DashboardProblem.AGENT_STOPPED;
        return null;
    }

    private DashboardProblem getProblemByInfraAgent() throws PssInternalException {
        // we will only look for the dependance of BA agents for non-BA agents
        if (RegisteredProductInfrastructure.PRODUCT_CODE.equals(m_agent.getProductCode())) return null;
        // find the relevant BA
        Agents matchingAgents = m_allInfraAgents.filterByServer(m_agent.getServerId());
        // Only the first infrastructure agent listed for the server is consulted.
        AgentWithStatus infraAgent = matchingAgents.getList().getFirst();
        AgentStatus infraAgentStatus = infraAgent.getStatus().getAgentStatus();
        if (infraAgentStatus== AgentStatus.FAULT) return DashboardProblem.DEPENDS_BA_FAULT;
        if (infraAgentStatus== AgentStatus.BROKEN) return DashboardProblem.DEPENDS_BA_BROKEN;
        if (infraAgentStatus== AgentStatus.UNKNOWN) return DashboardProblem.DEPENDS_BA_UNKNOWN;
        // The dependency STOP is reported whatever m_reportOnStoppedAgent says. Any other status
        // of the infrastructure agent lets the chain continue.
        if (infraAgentStatus== AgentStatus.STOP) return DashboardProblem.DEPENDS_BA_STOPPED;
        
        return null;
    }

    private DashboardProblem getProblemByStatus() throws PssInternalException {
        // no status data
        if (m_agent.getStatus().getStatusTime()==0) return null;
        
        AgentStatus status = m_agent.getStatus().getAgentStatus();
        // FAULT and BROKEN also load the diagnostic text into the detailed description; UNKNOWN
        // does not.
        if (status.equals(AgentStatus.FAULT)) {
            getDiagnostic();
            return DashboardProblem.AGENT_FAULT;
        }
        if (status.equals(AgentStatus.BROKEN)) {
            getDiagnostic();
            return DashboardProblem.AGENT_BROKEN;
        }
        if (status.equals(AgentStatus.UNKNOWN)) {
            return DashboardProblem.AGENT_UNKNOWN;
        }
        // The checks run in this order, so any stopped PW agent gets PW_FOCAL_STOPPED whatever its
        // installation. A BA agent of the infrastructure product gets BA_STOPPED rather than
        // I3_FOCAL_STOPPED. A stopped agent matching none of the three falls through to null.
        if (status.equals(AgentStatus.STOP)) {
            if (RegisteredProductPw.PRODUCT_CODE.equals(m_agent.getProductCode())) return DashboardProblem.PW_FOCAL_STOPPED;
            if (RegisteredProductInfrastructure.INSTALLATION_BA.equals(m_agent.getInstallationCode())) return DashboardProblem.BA_STOPPED;
            if (RegisteredProductInfrastructure.PRODUCT_CODE.equals(m_agent.getProductCode())) return DashboardProblem.I3_FOCAL_STOPPED;
        }
        
        return null;
    }

    private void getDiagnostic() throws PssInternalException {
        UiMessage msg  = m_agent.getStatus().getDiagnostic();
        // A missing diagnostic becomes fallback message 17984, so the description is never null.
        if (msg==null) msg = new UiMessage(17984, "no diagnostic");
        m_detailedDescription = msg.getText(getLanguage(), true);
    }

    private DashboardProblem getProblemByIvp() throws PssInternalException {
        // if no IVP data
        if (m_agent.getIvpTime()==0) return null;
        
        // An IVP time of 0 has already returned null, as does missing or empty error XML. Otherwise
        // any error text becomes the detailed description and IVP_ERRORS is returned.
        String ivpErrors = m_agent.getIvpErrors();
        if (ivpErrors==null || ivpErrors.trim().length()==0) return null;
        // The error string is parsed as XML, and its root is read as a message list rendered in
        // the entry's language.
        Element xml = XmlBuilder.loadString(ivpErrors).getRoot();
        UiMessages messages = new UiMessages(xml, false, null, null);
        String text = messages.getText(getLanguage(), true);
        // Messages that render to blank text count as no IVP problem.
        if (text==null || text.trim().length()==0) return null;
        m_detailedDescription = text;
        return DashboardProblem.IVP_ERRORS;
    }
    
    private DashboardProblem getProblemByBlockingActionItem() throws PssInternalException {
        // Matches the shared blocking items against this agent's installation id; an agent with
        // none moves on to the IVP check.
        ActionItems items = m_allPendingBlockingItems.filterByInstallationId(m_agent.getInstallationId());
        
        if (items.getSize()==0) return null;
        
        StringBuilder text = new StringBuilder();
        // The HTML of every matching item is concatenated with no separator, and the result
        // replaces any earlier description.
        for (ActionItem item : items.getItems()) {
            text.append(item.getHtml(getLanguage(),m_user));
        }
        
        m_detailedDescription = text.toString();
        
        return DashboardProblem.AGENT_BLOCKING_ACTION_ITEM;
    }

    @Override
    protected Criticality loadCriticality() throws PssInternalException {
        // Returns whatever the shared map holds, which is null for an agent absent from the list
        // the map was built from.
        return m_agentCriticality.getCriticality(m_agent);
    }

    @Override
    protected String loadCategory() throws PssInternalException {
        String category;
        // PW agents are labelled by product name and others by technology name, falling back to
        // message 17980 when there is no technology code.
        if (RegisteredProductPw.PRODUCT_CODE.equals(m_agent.getProductCode())) category = m_agent.getProductCode().getResourceText(getLanguage());
        else if (m_agent.getTechnologyCode()!=null) category = m_agent.getTechnologyCode().getResourceText(getLanguage());
        else category = new UiMessage(17980).getText(getLanguage(), false);
        
        category = category + " - ";
        
        // Focal agents are detected by comparing the installation code to FOCAL's string form. A
        // focal agent's category is then the product or technology name, a dash and the localized
        // focalpoints label.
        if (m_agent.getInstallationCode().equals(InstallationCode.FOCAL.toString())) {
            category = category + new UiMessage(17981, "focalpoints").getText(getLanguage(), false);
        } else {
            category = category + new UiMessage(17982, "agents").getText(getLanguage(), false);
        }
        
        return category;
    }
}
