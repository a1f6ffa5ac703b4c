/*
 * Runs the configured IVP analyzers for one agent and merges their messages without duplicates.
 * Analyzer settings are loaded once per product and installation code into a static cache shared
 * by all instances, and analyzers are then produced from those settings. Analyzers that are not
 * AbstractRemoteIvpAnalyzer run in this process. For the remote ones, only their settings are
 * sent, together with the agent XML, in a single request to the agent's server, and only when that
 * server's version is 9.5.0 or later. A failed remote request becomes error messages instead of an
 * exception.
 */
package com.sydalia.infra.agents.core.analyzer;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractRemoteIvpAnalyzer;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This class `produce` ivp errors or notifications that should issue by the ivp analyzers.
 */
public class IvpFactory {
    
    /**
     * Cached analyzers settings for each product and installation code.
     */
    private static HashMap<String, AgentAnalyzers> m_agentsAnalzyers = new HashMap<>();

    /**
     * The agent being analyzed. Its server selects the remote endpoint and the version check, and
     * its product and installation codes select the cached settings.
     */
    private AgentWithStatus m_agent;

    public IvpFactory(AgentWithStatus agent) {
        m_agent = agent;
    }

    /**
     * This method create ivp errors and notifications related to the agent this instance
     * manage.
     *
     * @return The ui messages that should present the ivp analysis.
     * @throws com.sydalia.shared.exception.PssInternalException If analysis fails
     */
    public UiMessages analyze() throws PssInternalException {
        UiMessages messages = new UiMessages();

        LinkedList<AbstractIvpAnalyzer> analyzers = getAnalyzers();
        // Local analyzers run first, so their messages come before remote ones in the result, and
        // a remote failure cannot discard them.
        LinkedList<AbstractIvpAnalyzer> analyzersLocal = filterAnalyzers(analyzers, false);
        addIfNotExist(messages, analyzeOnMain(analyzersLocal));

        if (isServerVersionOk()) {
            LinkedList<AbstractIvpAnalyzer> analyzersRemote = filterAnalyzers(analyzers, true);
            addIfNotExist(messages, analyzeOnServer(analyzersRemote));
        }

        return messages;
    }

    private boolean isServerVersionOk() throws PssInternalException {
        ServersVersions versions = UpdatesCache.getServersVersions(false);
        UpdateVersion serverVersion = versions.getServerVersion(m_agent.getServer());
        UpdateVersion version950 = new UpdateVersion("9.5.0");

        // Example: a server at 9.4.2 is lower, so this returns false and remote analysis is
        // skipped; a server at 9.5.0 or later returns true.
        if (serverVersion.isLowerThan(version950)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    private UiMessages analyzeOnServer(LinkedList<AbstractIvpAnalyzer> analyzers) throws PssInternalException {
        Requestor requestor = new Requestor("in-agents-simple", "/server_id/" + m_agent.getServer().getId());
        // This is built before the try block, so a failure while serializing the agent or the
        // settings propagates as PssInternalException instead of becoming a message.
        Element xml = getRequestData(analyzers);

        if (AgentsLogger.getLogger().isLoggerLevelEnabled(Level.FINE)) {
            AgentsLogger.getLogger().fine("sending request to agent " + m_agent + "\n" + new XmlPrinter(xml));
        }

        requestor.addRequest("ivp-analyzer", xml);
        
        try {
            requestor.sendRequests();
            Element errorsXml = requestor.getFirstResponse();
            
            return new UiMessages(errorsXml, true, null, null);
        } catch (Exception e) {
            UiMessages uiMessages = new UiMessages();
            AbstractIvpAnalyzer.logAgentIvpError(e, m_agent, uiMessages);
            
            return uiMessages;
        }
    }

    private LinkedList<AbstractIvpAnalyzer> filterAnalyzers(LinkedList<AbstractIvpAnalyzer> analyzers, boolean isRemote) {
        LinkedList<AbstractIvpAnalyzer> filteredList = new LinkedList<>();

        for (AbstractIvpAnalyzer analyzer : analyzers) {
            if (isRemote) {
                if (analyzer instanceof AbstractRemoteIvpAnalyzer) {
                    filteredList.add(analyzer);
                }
            }
            else {
                // Local means every analyzer that is not remote, so each analyzer lands in exactly
                // one of the two lists.
                if (!(analyzer instanceof AbstractRemoteIvpAnalyzer)) {
                    filteredList.add(analyzer);
                }
            }
        }

        return filteredList;
    }

    private Element getRequestData(LinkedList<AbstractIvpAnalyzer> analyzers) throws PssInternalException {
        // The root's name is a placeholder. The request carries an agent-xml child followed by one
        // analyzer-settings element per remote analyzer, in list order.
        Element xml = new Element("dummy");
        Element element = m_agent.toXml(false, true);
        element.setName("agent-xml");
        xml.addContent(element);

        for (AbstractIvpAnalyzer analyzer : analyzers) {
            xml.addContent(analyzer.getSettings().toXml());
        }
        return xml;
    }

    private UiMessages analyzeOnMain(LinkedList<AbstractIvpAnalyzer> analyzers) throws PssInternalException {
        UiMessages messages = new UiMessages();

        for (AbstractIvpAnalyzer analyzer : analyzers) {
            // analyze runs before getMessages, so the messages read are the ones produced by this
            // run.
            analyzer.analyze();
            UiMessages analyzerMessages = analyzer.getMessages();
            addIfNotExist(messages, analyzerMessages);
        }

        return messages;
    }

    private static void addIfNotExist(UiMessages messages, UiMessages added) throws PssInternalException {
        for (UiMessage message : added.getMessages()) {
            // Merging goes through UiMessages.addIfNotExist, so a message already present in the
            // target is not added a second time.
            messages.addIfNotExist(message);
        }
    }

    private LinkedList<AbstractIvpAnalyzer> getAnalyzers() throws PssInternalException {
        AgentAnalyzers settings = loadAnalyzersSettings();

        return settings.produceAnalyzers(m_agent);
    }

    /**
     * Get the analyzers settings for the agent's product and installation, creating and caching them if needed.
     *
     * @return The analyzers settings. This is needed to produce analyzers.
     * @throws com.sydalia.shared.exception.PssInternalException If analyzers setting could not be loaded.
     */
    private AgentAnalyzers loadAnalyzersSettings() throws PssInternalException {
        // The key is the two codes joined with no separator; for example, product P1 and
        // installation X give P1X.
        String key = m_agent.getProductCode().getCode() + m_agent.getInstallationCode().getCode();

        // the cache is shared by all instances
        synchronized (m_agentsAnalzyers) {
            AgentAnalyzers settings = m_agentsAnalzyers.get(key);

            if (settings != null) {
                return settings;
            }

            settings = new AgentAnalyzers(m_agent.getProductCode(), m_agent.getInstallationCode());
            m_agentsAnalzyers.put(key, settings);

            return settings;
        }
    }
}
