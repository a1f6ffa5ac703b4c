package com.sydalia.infra.dialogs;

import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A new Format Dialog query is a dialog query that uses the new XML schema, i.e : the requested XML of the execute
 * predefined query has the client XML schema.
 */
public abstract class NewFormatDialog extends DialogsMain
{
    // Private fields
    private Logger logger;

    // Methods

    /**
     * Find out which SLAs are relevant and build a matching XML
     * 
     * @param constants
     * @param userId
     * @return
     * @throws PssInternalException
     */
    protected Element selectRelevantConstants(Element constants, String userId) throws PssInternalException
    {
        // The logger is created here, and isTechnologyEnabled uses it, so this method must run
        // first.
        logger = LogService.loadLogger(loggerName, null, "IN", "FP", null, null, false, null);

        // creating and building a new XML

        Element guiFields = new Element("SCREEN");
        String name = constants.getAttributeValue("name");
        guiFields.setAttribute("name", name);

        // Retrieve each SLA Type
        List<?> tabs = constants.getChildren();
        Iterator<?> slaIterator = tabs.iterator();
        while (slaIterator.hasNext())
        {
            Element tab = (Element)slaIterator.next();
            // Every tab is kept in the output, even when none of its technologies is enabled.
            Element guiSla = new Element(tab.getName());
            guiSla.setAttribute("name", tab.getAttributeValue("name"));

            // Retrieve all the technologies (e.g: SPM) included in the SLA Type
            List<?> technologyTypes = tab.getChildren();
            Iterator<?> technologyIterator = technologyTypes.iterator();
            while (technologyIterator.hasNext())
            {
                Element technology = (Element)technologyIterator.next();

                // Retrieve all agents (product & installation) associated to the technology if at least one "installed"
                // agent has been found, then the technology will be enabled.
                Element relevantAgents = technology.getChild("SERVER_SIDE_DATA");
                logger.fine("relevant agents : ", new Object[] { relevantAgents });
                boolean isEnabled = isTechnologyEnabled(technology.getAttributeValue("type"), relevantAgents, userId);

                if (isEnabled)
                    guiSla.addContent((Element)technology.clone());
            }

            guiFields.addContent(guiSla);
        }

        return guiFields;
    }

    /**
     * @param agents
     *            all the agents (product + installation)
     * @return True : if at least one of the agents for the given technology exists in the I3DB and the user has view
     *         permissions for it in the (Administer Permissions) False : if no agent found
     * @throws PssInternalException
     *             if an error occures with I3DB access
     */
    private boolean isTechnologyEnabled(String technology, Element agents, String userId) throws PssInternalException
    {
        logger.fine("technology : " + technology);
        // Does User has view permissions for the technology?
        User user = User.loadById(userId);
        // The permission check comes first, so users without view rights cause no database
        // queries.
        if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_VIEW, ResourceTypeTechnology.getInstance().getResourceById(technology)))
        {
            return false;
        }

        String queryName = "GetInstancesByInstallAndTech";
        String queryFile = "in_in_predefined_queries.xml";
        Parameters queryParameters = new Parameters();
        boolean isSlaEnabled = false;

        List<?> agentTypes = agents.getChildren();
        Iterator<?> agentIterator = agentTypes.iterator();

        // tech_code stays fixed. product_code and installation_code are overwritten for each agent
        // on the shared Parameters.
        queryParameters.setParameter("tech_code", technology);

        // Stops at the first enabled agent or ALL_OF group. An empty agent list leaves the
        // technology disabled.
        while (!isSlaEnabled && agentIterator.hasNext())
        {
            Element agent = (Element)agentIterator.next();
            if (agent.getName().equals("ALL_OF"))
            {
                // An ALL_OF group counts as one entry and enables the technology only if every
                // agent in it has instances.
                isSlaEnabled = areAllTheAgentsConnected(technology, agent);
                continue;
            }
            queryParameters.setParameter("product_code", agent.getAttributeValue("product"));
            queryParameters.setParameter("installation_code", agent.getAttributeValue("installation"));
            try
            {
                Element result = I3DbQuery.runAndCheck(queryName, queryFile, queryParameters);
                if (I3DbQuery.countAffectedRows(result) > 0)
                {
                    isSlaEnabled = true;
                }
            }
            catch (Exception ex)
            {
                // Any failure, including PssInternalException from the query, is rethrown as
                // InfraException naming the query and file.
                throw new InfraException(ex, "Unable to run " + queryName + " (file " + queryFile + ") on I3DB");
            }
        }
        return isSlaEnabled;
    }

    /**
     * Returns false at the first agent with no matching instances. A group with no children
     * returns true.
     */
    private boolean areAllTheAgentsConnected(String technology, Element agents) throws PssInternalException
    {
        String queryName = "GetInstancesByInstallAndTech";
        String queryFile = "in_in_predefined_queries.xml";
        Parameters queryParameters = new Parameters();

        List<?> agentTypes = agents.getChildren();
        Iterator<?> agentIterator = agentTypes.iterator();
        queryParameters.setParameter("tech_code", technology);
        while (agentIterator.hasNext())
        {
            Element agent = (Element)agentIterator.next();
            queryParameters.setParameter("product_code", agent.getAttributeValue("product"));
            queryParameters.setParameter("installation_code", agent.getAttributeValue("installation"));
            try
            {
                Element result = I3DbQuery.runAndCheck(queryName, queryFile, queryParameters);
                if (I3DbQuery.countAffectedRows(result) == 0)
                    return false;
            }
            catch (Exception ex)
            {
                throw new InfraException(ex, "Unable to run " + queryName + " (file " + queryFile + ") on I3DB");
            }
        }
        return true;
    }

    /**
     * Returns a JDOM element named TAB whose name attribute is tabName, and which children are the content of
     * tabDirectory.
     */
    protected Element getTab(String tabName, String tabDirectory) throws PssInternalException
    {
        // creating the tab element
        Element tab = new Element("TAB");
        tab.setAttribute("name", tabName);
        // Each XML element found in tabDirectory becomes a child of the tab.
        List<Element> list = DialogsUtils.getXmlElementsInDirectory(tabDirectory);

        tab.addContent(list);

        return tab;
    }

}
