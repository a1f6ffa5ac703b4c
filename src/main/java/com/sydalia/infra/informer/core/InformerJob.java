package com.sydalia.infra.informer.core;

import com.sydalia.infra.informer.InformerLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This is the core class of the informer for whatever reason that caused its operation (mode).This class manages all the
 * information to be informed using other classes and pass it to the desired agent in order to perform the action.
 */
public class InformerJob {

    /** Source agent properties. */
    private AgentProperties m_sourceAgentProperties;
    /** Work mode of informer. */
    private String m_mode;
    /** Free parameters (used to pass blind information to destination agent). */
    private Element m_freeParameters;
    /** Whether to suppress errors or not. */
    private boolean m_suppressError;
    /** True if is to run agents one by one, false if simultaneously (Default false). */
    private boolean m_isSynchronized;
    /** time out for invoking agents (in milliseconds). */
    private int m_timeOut;

    /** List of all agents to be informed represented by tasks. */
    private List<InformerAgentTask> m_agentsToBeInformed = new ArrayList<InformerAgentTask>();

    /** Represents default timeout for running agents. */
    public static final int DEFAULT_TIME_OUT = 60 * 1000;

    /**
     * Constructs the informer core from the given request XML.
     * @param request xml that constructed by {@link Informer#prepareRequest(String)} method and transfered to standard
     *            input of informer.
     * @throws PssInternalException if failed to get source parameters or to read your own work mode.
     */
    public InformerJob(Element request) throws PssInternalException {
        // source parameters
        m_sourceAgentProperties =
            new AgentProperties(null, request.getChildText("product-code"), request.getChildText("installation-code"),
                null, request.getChildText("server-name"), null, request.getChildText("instance-name"), request
                    .getChildText("technology-code"), null, request.getChildText("environment-name"), request
                    .getChildText("dest-technology-code"), request.getChildText("proxy-id"));

        // work mode
        m_mode = request.getChildText("work-mode");

        // free parameters
        m_freeParameters = request.getChild("free-parameters");
        // A missing free-parameters element is replaced with an empty one, so every task always
        // has an element to clone and attach.
        if (m_freeParameters == null) {
            m_freeParameters = new Element("free-parameters");
        }
        // Detached so that clones can be added into each task's request. JDOM refuses to add an
        // element that still has a parent.
        m_freeParameters.detach(); // Unlink the free parameters from the request because might be inserted several times

        // time out
        m_timeOut = validateTimeOutParam(request.getChildText("time-out"));

        // initialize other flags
        m_suppressError = new Boolean(request.getChildText("suppress-error")).booleanValue();
        // Boolean parsing is true only for "true" in any letter case. A missing element gives
        // false, so the default is parallel informing without suppression.
        m_isSynchronized = new Boolean(request.getChildText("is-synchronized")).booleanValue();
    }

    /**
     * Validate the given time out and return a proper value.
     * @param value - the time out value.
     * @return - the parsed time out, or the default time out if the value is not a number.
     */
    private int validateTimeOutParam(String value) {
        int timeOut;

        try {
            // A missing or non-numeric value, such as null or "abc", gives 60000 ms. Zero and
            // negative numbers are passed through unchanged.
            timeOut = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            timeOut = DEFAULT_TIME_OUT;
        }

        return timeOut;
    }

    /**
     * Prepare all agents data and inform agents
     * @throws PssInternalException if failed to get agents information or failed to send inform request to agents.
     */
    public void inform() throws PssInternalException {
        // All tasks are built before any agent is informed. A failure while collecting agents
        // stops the job before anyone is contacted.
        prepareAgentsToBeInformed();
        informAgents();
    }

    /**
     * Prepare all agents to be informed.
     * @throws PssInternalException in case of failing with obtaining mapped information to informer.
     */
    private void prepareAgentsToBeInformed() throws PssInternalException {
        InformerLogger.getLogger().fine(
            "The Informer was activated for Product:" + m_sourceAgentProperties.getProductCode()
                + " Installation:" + m_sourceAgentProperties.getInstallationCode() + " Technology:"
                + m_sourceAgentProperties.getTechnologyCode() + "Proxy:" + m_sourceAgentProperties.getProxyId()
                + "Mode:" + m_mode);

        // get agents to be informed
        setAgentsToBeInformed();
    }

    /**
     * Inform agents synchronized or non synchronized (parallel).
     * @throws PssInternalException if occurred while invoking agents or aggregating invocation result.
     */
    private void informAgents() throws PssInternalException {

        if (m_isSynchronized) {
            synchronizedInformAgents();
        } else {
            nonSynchronizedInformAgents();
        }
    }

    /**
     * get all agents to be informed and add them to {@link #m_agentsToBeInformed} according to the given parameters.
     * @param product product code (with wildcards).
     * @param installation installation code (with wildcards).
     * @param instance instance name (with wildcards).
     * @param server server name (with wildcards).
     * @param environment environment name (with wildcards).
     * @param destTechnologyCode destination technology code.
     * @param proxyId proxy id.
     * @param msgCode informer to agents message.
     * @param groupRequestPerServerAndProduct flag to group the agents of the same product to all be informed in one
     *            shot.
     * @param rerunFailures whether failed informs of the matching agents should be rerun.
     * @param timeOut time out for invoke agent by specific informer. 
     * @throws PssInternalException in case of failed to get agents information or to add agent to be informed list.
     */
    private void fetchAgentsToBeInformed(String product, String installation, String instance, String server,
        String environment, String destTechnologyCode, String proxyId, String msgCode,
        boolean groupRequestPerServerAndProduct, boolean rerunFailures, int timeOut) throws PssInternalException {

        // Query with data
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Hashtable rejects null values. That is why the caller turns a missing instance, server,
        // environment or technology into "%" before calling here.
        parameters.put("product_code", product);
        parameters.put("installation_code", installation);
        parameters.put("instance_name", instance);
        parameters.put("server_name", server);
        parameters.put("environment_name", environment);
        parameters.put("dest_technology_code", destTechnologyCode);
        parameters.put("proxy_id", proxyId);
        // The matching uses LIKE, so "%" in any of these values matches all rows for that column.
        I3DbResultSetQuery agentsToBeInformed =
            new I3DbResultSetQuery("GetAgents", "in_informer.xml", parameters, null);

        try {
            // 1. Store in memory all agent properties in order to use without more hits to the DB.
            // 2. Close the result set to free its resources ASAP.
            addAgentsToBeInformed(agentsToBeInformed, msgCode, groupRequestPerServerAndProduct, rerunFailures, timeOut);

        } finally {
            // The result set is freed even when reading a row or creating a task fails.
            agentsToBeInformed.free();
        }
    }

    /**
     * Check whether the given registration row matches the source agent and the work mode.
     * @param row registration row.
     * @return true if the row matches, false otherwise.
     */
    private boolean standsInCriteria(Hashtable<String, String> row) {
        String sourceProduct = row.get("source-product-code");
        String sourceInstallation = row.get("source-installation-code");
        String sourceTechnology = row.get("source-technology-code");

        // An empty source value in a registration row acts as a wildcard. Only a non-empty value
        // must equal the source exactly.
        if (!sourceProduct.equals("") && !sourceProduct.equals(m_sourceAgentProperties.getProductCode())) {
            return false;
        }

        if (!sourceInstallation.equals("") && !sourceInstallation.equals(m_sourceAgentProperties.getInstallationCode())) {
            return false;
        }

        // A registration with an empty source technology matches sources with any technology,
        // including none.
        if (!sourceTechnology.equals("") && !sourceTechnology.equals("")
            && !sourceTechnology.equals(m_sourceAgentProperties.getTechnologyCode())) {
            return false;
        }

        String mode = row.get("mode");
        // A row may list several modes separated by "|". Matching any one of them is enough.
        if (!isRightMode(mode)) {
            return false;
        }

        return true;
    }

    /**
     * Extract the mapped agents data and prepare agent destination properties (instance is be realized only by instance
     * name. If agent should be informed by technology it will be handled in the hierarchical agent level).
     * @throws PssInternalException in case of failed to get mapped information.
     */
    private void setAgentsToBeInformed() throws PssInternalException {
        // Destination fields

        Iterator it = InformerRegistration.getInstance().getInformerRegistrationList().iterator();
        // This iterates the shared registration list itself, not a copy.
        while (it.hasNext()) {
            Hashtable<String, String> row = (Hashtable<String, String>) it.next();

            if (standsInCriteria(row)) {
                boolean allInstances = new Boolean(row.get("inform-all-destination-instances")).booleanValue();
                boolean allMachines = new Boolean(row.get("inform-all-destination-servers")).booleanValue();
                boolean allEnvironments = new Boolean(row.get("inform-all-destination-environments")).booleanValue();
                String msgCode = row.get("destination-message-code");

                boolean groupRequestPerServerAndProduct = new Boolean(row.get("group-product-agents")).booleanValue();

                boolean rerunFailures = new Boolean(row.get("retry-on-failure")).booleanValue(); // fetch
                // rerun-failures
                // flag
                boolean ignoreErrors = new Boolean(row.get("ignore-errors")).booleanValue();
                // The OR makes this sticky. Once any matching row sets ignore-errors, every task
                // created afterwards in this job suppresses errors.
                m_suppressError |= ignoreErrors; //ignore errors in special need.

                // A time-out in the registration row overrides the request's time-out for that
                // row's agents only. An invalid row value falls back to 60000, not to the request
                // value.
                int timeOut = m_timeOut;
                String timeOutString = row.get("time-out");
                if (timeOutString != null) { // registered time out overrides the request time out
                    timeOut = validateTimeOutParam(timeOutString);
                }

                String instance = m_sourceAgentProperties.getInstanceName();
                String server = m_sourceAgentProperties.getServerName();
                String environment = m_sourceAgentProperties.getEnvironmentName();
                String destTechnology = m_sourceAgentProperties.getDestTechnologyCode();
                // The proxy id is taken from the source, so only agents on the source's proxy are
                // selected.
                String proxyId = Integer.toString(m_sourceAgentProperties.getProxyId());
                String destinationProduct = row.get("destination-product-code");
                String destinationInstallation = row.get("destination-installation-code");

                // Change * to % to fit 'like'
                if (destinationProduct.equals("*")) {
                    // Only a value that is exactly "*" is translated. A value such as "ab*" is
                    // passed to LIKE unchanged.
                    destinationProduct = "%";
                }
                if (destinationInstallation.equals("*")) {
                    destinationInstallation = "%";
                }
                // Seperate between instance and technology
                if (allInstances || (instance == null) || (instance.equals(""))) { // Inform to all instances, no
                    // instance supplied
                    instance = "%";
                    // Informing all instances also widens the destination technology to all. That
                    // happens even when a destination technology was supplied.
                    destTechnology = "%";
                }
                // An empty destination technology means any technology.
                if ((destTechnology == null) || (destTechnology.equals(""))) {
                    destTechnology = "%";
                }
                // All servers are selected either by the flag or when the source gave no server.
                if (allMachines || (server == null) || (server.equals(""))) { // Inform to all servers or no
                    // server supplied
                    server = "%";
                }
                // All environments are selected either by the flag or when the source gave no
                // environment.
                if (allEnvironments || (environment == null) || (environment.equals(""))) { // If no environment is
                    // supplied or all
                    // environments set
                    // '%' to do 'like'
                    environment = "%";
                }

                fetchAgentsToBeInformed(
                    destinationProduct,
                    destinationInstallation,
                    instance,
                    server,
                    environment,
                    destTechnology,
                    proxyId,
                    msgCode,
                    groupRequestPerServerAndProduct,
                    rerunFailures,
                    timeOut);
            }

        }

    }

    /**
     * Store in memory all agent properties in order to use without more hits to the DB. Close the result set to free its
     * resources ASAP.
     * @param agentsToBeInformed - agents to be informed result set.
     * @param msgCode - informer message code (to inform agents).
     * @param groupRequestPerServerAndProduct - group the agents per server and product (not used).
     * @param rerunFailures - whether to rerun or not.
     * @param timeOut - informing time out.
     * @throws PssInternalException - exception in case of failing to get agent properties.
     */
    private void addAgentsToBeInformed(I3DbResultSetQuery agentsToBeInformed, String msgCode,
        boolean groupRequestPerServerAndProduct, boolean rerunFailures, int timeOut) throws PssInternalException {

        try {
            HashMap<String, String> row;

            // A null row marks the end of the result set.
            while ((row = agentsToBeInformed.getNext()) != null) {

                // create the agent information object and add it to the agents to be informed list
                AgentProperties dstAgentProperties =
                    new AgentProperties(
                        row.get("INSTALLATION_ID"),
                        row.get("PRODUCT_CODE"),
                        row.get("INSTALLATION_CODE"),
                        row.get("SERVER_ID"),
                        row.get("SERVER_NAME"),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        row.get("PROXY_ID"));

                // Clone the free parameters (because every agent will use the free parameters for its own use).
                Element freeParameters = (Element) m_freeParameters.clone();

                // Each task gets its own clone because the task attaches it to its own request
                // element.
                InformerAgentTask agent =
                    new InformerAgentTask(
                        m_sourceAgentProperties,
                        dstAgentProperties,
                        m_mode,
                        freeParameters,
                        msgCode,
                        m_suppressError,
                        timeOut,
                        rerunFailures);

                m_agentsToBeInformed.add(agent);
            } // End of while mapped agents result set cycle

        } catch (RetrieverException e) {

            // Reading errors are wrapped. Tasks added before the error stay in the list, but
            // inform does not reach them because the exception propagates.
            throw new InfraException(e, "Failed to read the agent to be informed result set.");

        }
    }

    /**
     * Add all agents to the task pool. Failures to add a single task are logged and ignored.
     * @throws InfraException - exception in case of failed on adding informer agent task.
     */
    private void nonSynchronizedInformAgents() throws PssInternalException {
        // In parallel mode this returns as soon as all tasks are queued. Inform errors then never
        // reach the caller, only the log and the failure registry.
        try {
            ListIterator<InformerAgentTask> agents = m_agentsToBeInformed.listIterator();
            while (agents.hasNext()) {
                try {
                    // add informer agent task to be informed.
                    InformerAgentTask agentToBeInformed = agents.next();
                    // The first call creates and starts the pool. If that fails, it is logged for
                    // this agent and retried for the next one.
                    InformerTaskPool.getInstance().getTaskPool().addTask(agentToBeInformed);
                } catch (Exception e) {
                    // Log the exception and continue on ignoring it.
                    InformerLogger.getLogger().warning("1001924", "Failed to add informer agent task.", null, e);
                    continue;
                }
            }
        } catch (Exception e) {
            throw new InfraException(e, "An error occured during agent informing.");
        }
    }

    /**
     * Invoke all the agents one after the other. In case of failure, make sure to run all agents before throwing the
     * exception. The first exception's message will be transferred.
     * @throws PssInternalException - the first exception thrown by an informer agent task.
     */
    private void synchronizedInformAgents() throws PssInternalException {
        boolean anyInformFailed = false;
        // This placeholder is thrown only if some task actually failed.
        PssInternalException firstException = new PssInternalException("", null);

        if (m_agentsToBeInformed.size() == 0) {
            return;
        }

        Iterator agentIterator = m_agentsToBeInformed.iterator();
        while (agentIterator.hasNext()) {
            Object agent = agentIterator.next();

            InformerAgentTask informerAgentTask = (InformerAgentTask) agent;
            try {
                // A failed agent does not stop the loop, so every agent is attempted.
                informerAgentTask.inform();
            } catch (PssInternalException e) {
                if (!anyInformFailed) {
                    firstException = e;
                    anyInformFailed = true;
                }
            }
        }

        if (anyInformFailed) {
            // Only the first failure is rethrown. Later failures are visible only in the log
            // written by each task.
            throw firstException;
        }

    }

    /**
     * Check if mode is holds given mode.
     * @param mode - mode registered in row.
     * @return true if mode match the informer mode, false otherwise.
     */
    private boolean isRightMode(String mode) {
        // StringTokenizer skips empty tokens, so "A||B" yields A and B. The comparison is exact
        // and case-sensitive.
        StringTokenizer tokenizer = new StringTokenizer(mode, "|");
        while (tokenizer.hasMoreTokens()) {
            String singleMode = tokenizer.nextToken();
            if (m_mode.equals(singleMode)) {
                return true;
            }
        }
        return false;
    }

}
