package com.sydalia.infra.agents.core.analyzer;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * The ivp analyzers of one product and installation type, read from the registry under
 * REGISTRY_PATH/<product code>/<installation code>: one child per analyzer, with the analyzer's
 * settings (AnalyzerSettings). Without such a tree the agent has no analyzers.
 */
public class AgentAnalyzers {
    public static final String REGISTRY_PATH = "/registry/products/infrastructure/agents/ivp-analyzers/";

    private LinkedList<AnalyzerSettings> m_settings = new LinkedList<>();

    public AgentAnalyzers(ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
        Element analyzers = QuickRegistry.getTree(REGISTRY_PATH + productCode.getCode() + "/" + installationCode.getCode(), false);
        if (analyzers == null) {
            return;
        }

        for (Element analyzer : XmlUtility.getChildren(analyzers)) {
            m_settings.add(new AnalyzerSettings(analyzer));
        }
    }

    /**
     * New analyzers on each call, in the registry order, initialized for the agent.
     */
    public LinkedList<AbstractIvpAnalyzer> produceAnalyzers(AgentWithStatus agent) throws PssInternalException {
        LinkedList<AbstractIvpAnalyzer> analyzers = new LinkedList<>();

        for (AnalyzerSettings settings : m_settings) {
            analyzers.add(settings.produceAnalyzer(agent, false));
        }

        return analyzers;
    }
}
