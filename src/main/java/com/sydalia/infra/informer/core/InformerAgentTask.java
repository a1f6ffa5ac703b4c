package com.sydalia.infra.informer.core;

import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.informer.InformerLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.StandaloneScript;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class should be used as the atom task to the task pool. It holds all the information for inform a single agent.
 * The running of the task will invoke the informer and will manage the failures resolving (create failure if needed and
 * try to resolve it). The {@link #inform()} method will do all the job.
 */
public class InformerAgentTask implements Runnable {
    /** Source product code. */
    public static final String ELEMENT_SOURCE_PRODUCT_CODE = "source-product-code";
    /** Source installation code. */
    public static final String ELEMENT_SOURCE_INSTALLATION_CODE = "source-installation-code";
    /** Source technology code. */
    public static final String ELEMENT_SOURCE_TECHNOLOGY_CODE = "source-technology-code";
    /** Source instance id. */
    public static final String ELEMENT_SOURCE_INSTANCE_ID = "source-instance-id";
    /** Source instance name. */
    public static final String ELEMENT_SOURCE_INSTANCE_NAME = "source-instance-name";
    /** Source server name. */
    public static final String ELEMENT_SOURCE_SERVER_NAME = "source-server-name";
    /** Source environment name. */
    public static final String ELEMENT_SOURCE_ENVIRONMENT_NAME = "source-environment-name";
    /** Work mode. */
    public static final String ELEMENT_MODE = "mode";
    /** Destination installation id. */
    public static final String ELEMENT_DST_INSTALLATION_ID = "destination-installation-id";
    /** Destination product code. */
    public static final String ELEMENT_DST_PRODUCT_CODE = "destination-product-code";
    /** Destination installation code. */
    public static final String ELEMENT_DST_INSTALLATION_CODE = "destination-installation-code";
    /** Destination server name. */
    public static final String ELEMENT_DST_SERVER_NAME = "destination-server-name";
    /** Source proxy id. */
    public static final String ELEMENT_SOURCE_PROXY_ID = "source-proxy-id";

    /** Source agent properties. */
    private AgentProperties m_srcAgentProperties;
    /** Destination agent properties. */
    private AgentProperties m_dstAgentProperties;
    /** Work mode. */
    private String m_mode;
    /** Free parameters (blind to informer). */
    private Element m_freeParameters;
    /** Message code to invoke destination agent with. */
    private String m_msgCode;
    /** Whether to generate Pss internal errors or not. */
    private boolean m_suppressError;
    /** Whether to add failed tasks to rerun list and also try to resolve them or not. */
    private boolean m_rerunFailures;
    /** Invoke time out. */
    private int m_timeOut;
    /** Destination agent descriptive name. */
    private String m_agentName;
    /** used to bind the inform task with a specific failure detail registry. */
    private Hashtable<String, String> m_parameters;

    /**
     * Constructor with all relevant data.
     * @param srcAgentProperties - source agent properties.
     * @param dstAgentProperties - destination agent properties.
     * @param mode - work mode.
     * @param freeParameters - free parameters.
     * @param msgCode - agent message code.
     * @param suppressError - to suppress errors.
     * @param timeOut - invoke time out.
     * @param rerunFailures - should add failed task as failure to be rerun later or not.
     * @throws PssInternalException - exception in case of failed to initialize instance.
     */
    public InformerAgentTask(AgentProperties srcAgentProperties, AgentProperties dstAgentProperties, String mode,
        Element freeParameters, String msgCode, boolean suppressError, int timeOut, boolean rerunFailures)
        throws PssInternalException {
        // Only the destination properties are used to build the agent name and the failure
        // parameters below, so they must not be null.
        m_srcAgentProperties = srcAgentProperties;
        m_dstAgentProperties = dstAgentProperties;
        m_mode = mode;
        m_freeParameters = freeParameters;
        m_msgCode = msgCode;
        m_suppressError = suppressError;
        m_timeOut = timeOut;
        // Only the rerun flag is normalised here. Every other argument is stored exactly as given.
        m_rerunFailures = false;
        if (rerunFailures) {
            m_rerunFailures = true;
        }
        // Create agent name from product and installation codes.
        m_agentName =
            ComponentInstallationType.getNiceTranslation(m_dstAgentProperties.getProductCode(), m_dstAgentProperties
                .getInstallationCode(), UiLanguage.DEFAULT);
        // get all data needed to access failure registry.
        FailuresRerunParameters failuresParameters =
            new FailuresRerunParameters(m_srcAgentProperties, m_dstAgentProperties, m_mode, m_freeParameters, m_msgCode);
        // The failure registry key is built once, from the values given to this constructor. The
        // insert, delete and exists queries all reuse this same table.
        m_parameters = failuresParameters.getParameters();
    }

    /**
     * Implement run method of {@link Runnable}.
     */
    @Override
    public void run() {
        // Throwable is caught so that a failing task never escapes into the pool thread. When
        // errors are not suppressed, a failed inform is logged once inside inform and again here
        // with the wrapping exception.
        try {
            inform();
        } catch (Throwable e) {
            printErrorToLog(e);
        }
    }

    /**
     * Inform the destination agent about the event. The informing will consist of a few stages:<br>
     * 1. Prepare informing parameters<br>
     * 2. Send inform request to destination agent<br>
     * 3. if failed add failure information based on flags and print information to log.<br>
     * 4. if succeeded, try to delete failure (if exists).
     * 
     * @throws PssInternalException - exception in case of failed to inform.
     */
    public void inform() throws PssInternalException {
        // Request preparation sits inside the same try as sending. A failed database lookup while
        // building the request is therefore treated as a failed inform and recorded like one.
        try {
            Element informRequest = prepareInformRequest();
            InformerLogger.getLogger().fine(
                "Input for " + m_msgCode + "(" + m_dstAgentProperties.getServerName() + "):\n "
                    + new XMLOutputter().outputString(informRequest));

            // forward the input parameters to destination agent.
            sendInformRequest(informRequest);

        } catch (PssInternalException e) {
            printErrorToLog(e);

            // The failure indication is recorded before any rethrow. Errors from the registry are
            // logged and swallowed, so they never replace the inform error.
            updateFailureIndicationInInfraDB();

            // With errors suppressed the caller sees a normal return. Only the log and the failure
            // registry show that the inform failed.
            if (!m_suppressError) {
                String errorMsg = getErrorMessage();
                throw new PssInternalException(errorMsg, e);
            }

            // Returning here keeps a failed inform from deleting its own failure indication.
            return;
        }

        // Inform succeeded - delete the failure indication, if any
        deleteFailureIndicationFromInfraDB();
    }

    /**
     * @return a string representation of the error message.
     */
    private String getErrorMessage() {
        // The message names only the agent and server. The cause travels separately as the wrapped
        // or logged exception.
        String errorMsg =
            "The inform request for the " + m_agentName + " running on " + m_dstAgentProperties.getServerName()
                + " was failed.";
        return errorMsg;
    }

    /**
     * Print error message to logger.
     * @param e - exception to print to log.
     */
    private void printErrorToLog(Throwable e) {
        InformerLogger.getLogger().warning(
            "1001922",
            getErrorMessage(),
            new String[] {
                m_agentName, m_dstAgentProperties.getServerName()
            }, e);
    }

    /**
     * Sends the informer request to the destination agent.
     * @param informRequest - informer request XML.
     * @throws PssInternalException - in case of failed to inform. 
     */
    private void sendInformRequest(Element informRequest) throws PssInternalException {
        // The target alias takes one of three forms: "/server_id/<server id>", "/main" with an
        // empty alias, or "/install_id/<installation id>". For example, installation id 12 gives
        // "/install_id/12".
        String aliasType = "";
        String alias = "";
        // getIsRunOnServer builds a new MessageParms on each call. The same answer is used again
        // when the script is created below.
        if (getIsRunOnServer()) { //run on server
            // load proxy
            DbProxy dbProxy = DbProxy.loadById(m_dstAgentProperties.getProxyId(), true);
            DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, m_dstAgentProperties.getServerName(), false, true);
            //Remote
            aliasType = "/server_id/";
            // When the message runs on the server, the target is addressed by the database id of
            // the destination server, found by proxy and server name.
            alias = String.valueOf(dbServer.getId());
        } else {
            // Only the infrastructure main installation is addressed by "/main". Every other
            // installation is addressed by its installation id.
            if (m_dstAgentProperties.getInstallationCode().equals(
                RegisteredProductInfrastructure.INSTALLATION_MAIN.getCode())) { // Infra PSS installation
                aliasType = "/main";
                alias = "";
            } else { //Generic
                aliasType = "/install_id/";
                alias = m_dstAgentProperties.getInstallationId();
            }
        }

        InformerLogger.getLogger().fine("Sending " + m_msgCode + " request to: " + aliasType + alias);

        // Auto input is off and the whole request XML is written as one stdin line. This matches
        // the script being told that stdin is XML.
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(new XMLOutputter().outputString(informRequest)); // to stdin

        StandaloneScript script =
            new StandaloneScript(null, m_msgCode, input, (aliasType + alias), getIsRunOnServer()); // no descriptive name

        // The value is in milliseconds. InformerJob defaults it to 60000 when the request gives no
        // valid number.
        script.setTimeoutMilliseconds(m_timeOut);
        script.setStdinIsXml(true);
        // Failures from invoke reach inform as PssInternalException. That is what triggers failure
        // registration there.
        script.invoke();
    }

    /**
     * Prepare informing request data that will be encapsulate as xml as stdandard input to destination agent.
     * @return - xml element that contains all informing data.
     * @throws PssInternalException - exception in case of failed to construct data.
     */
    private Element prepareInformRequest() throws PssInternalException {
        String rootFolder = "";
        Element request = new Element("informer");

        // load proxy
        DbProxy dbProxy = DbProxy.loadById(m_dstAgentProperties.getProxyId(), true);
        // The destination server's installation folder is sent as i3-root, so the destination
        // agent receives its own root folder.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, m_dstAgentProperties.getServerName(), false, true);

        rootFolder = dbServer.getInstallationFolder();

        request.addContent(new Element("i3-root").setText(rootFolder));

        //source product code
        request.addContent(new Element(ELEMENT_SOURCE_PRODUCT_CODE).setText(m_srcAgentProperties.getProductCode()));

        //source installation code
        request.addContent(new Element(ELEMENT_SOURCE_INSTALLATION_CODE).setText(m_srcAgentProperties
            .getInstallationCode()));

        //source instance id
        DbInstance dbInstance = null;
        // The instance id is resolved only when the source has a technology code. Agents not tied
        // to an installation get an empty source-instance-id.
        if (!new EnhancedString(m_srcAgentProperties.getTechnologyCode()).isEmptyOrNull()) { //Not installation related agent (Infra)
            TechnologyCode technologyCode =
                RegisteredProducts.getInstance().produceTechnology(m_srcAgentProperties.getTechnologyCode());

            // The lookup runs on the source server, using the source technology and the
            // source instance name.
            DbProxy srcDbProxy = DbProxy.loadById(m_srcAgentProperties.getProxyId(), true);
            DbServer srcDbServer =
                DbServer.loadByProxyAndName(srcDbProxy, m_srcAgentProperties.getServerName(), false, false);
            if (srcDbServer != null) {
                dbInstance =
                    DbInstance.loadByServerTechnologyAndName(
                        srcDbServer,
                        technologyCode,
                        m_srcAgentProperties.getInstanceName(),
                        false,
                        false);
            }
        }
        // The element is always written, holding an empty string when no instance was found.
        String instanceId = "";
        if (dbInstance != null) {
            // The main database id is translated into the id known by the destination server's
            // proxy. The destination agent receives proxy-local ids.
            DbProxyTranslatedId dbProxyTranslatedId =
                DbProxyTranslatedId.loadByProxyAndMainId(
                    dbServer.getProxy(),
                    dbInstance.getId(),
                    DbInstance.class.getSimpleName(),
                    true);
            instanceId = String.valueOf(dbProxyTranslatedId.getIdProxy());
        }
        request.addContent(new Element(ELEMENT_SOURCE_INSTANCE_ID).setText(instanceId));

        //source instance name
        request.addContent(new Element(ELEMENT_SOURCE_INSTANCE_NAME).setText(m_srcAgentProperties.getInstanceName()));

        //source server name
        request.addContent(new Element(ELEMENT_SOURCE_SERVER_NAME).setText(m_srcAgentProperties.getServerName()));

        //source technology code
        request.addContent(new Element(ELEMENT_SOURCE_TECHNOLOGY_CODE).setText(m_srcAgentProperties
            .getTechnologyCode()));

        //source environment name
        request
            .addContent(new Element(ELEMENT_SOURCE_ENVIRONMENT_NAME).setText(m_srcAgentProperties.getEnvironmentName()));

        //mode
        request.addContent(new Element(ELEMENT_MODE).setText(m_mode));

        // load proxy
        DbProxy destDbProxy = DbProxy.loadById(m_dstAgentProperties.getProxyId(), false);
        // The destination proxy is loaded a second time, with the second flag false where the load
        // above passed true.
        DbServer destDbServer =
            DbServer.loadByProxyAndName(destDbProxy, m_dstAgentProperties.getServerName(), false, true);

        // The installation id must be a decimal integer. Otherwise parseInt throws
        // NumberFormatException, which is not a PssInternalException, so inform's failure handling
        // does not run and only run's catch logs it.
        DbProxyTranslatedId dbProxyTranslatedId =
            DbProxyTranslatedId.loadByProxyAndMainId(
                destDbServer.getProxy(),
                Integer.parseInt(m_dstAgentProperties.getInstallationId()),
                DbInstallation.class.getSimpleName(),
                true);

        //destination installation id
        String installationId = String.valueOf(dbProxyTranslatedId.getIdProxy());
        request.addContent(new Element(ELEMENT_DST_INSTALLATION_ID).setText(installationId));

        //destination product code
        request.addContent(new Element(ELEMENT_DST_PRODUCT_CODE).setText(m_dstAgentProperties.getProductCode()));

        //destination installation code
        request.addContent(new Element(ELEMENT_DST_INSTALLATION_CODE).setText(m_dstAgentProperties
            .getInstallationCode()));

        //destination server name
        request.addContent(new Element(ELEMENT_DST_SERVER_NAME).setText(m_dstAgentProperties.getServerName()));

        // free parameters
        request.addContent(m_freeParameters);

        // source proxy id
        request.addContent(new Element(ELEMENT_SOURCE_PROXY_ID).setText(String.valueOf(m_srcAgentProperties
            .getProxyId())));

        // The element order here is the order in which the destination agent receives the fields.
        return request;
    }

    /**
     * Update the failure indication using the informing failure parameters.
     * Add failed informing task if:<br>
     * 1. Flag rerun failures is true.<br>
     * 2. Failure is not already exists (in order to avoid attempts for adding the same failure twice).
     * @throws PssInternalException - if failed to execute registry operation. 
     */
    private void updateFailureIndicationInInfraDB() throws PssInternalException {
        try {
            // Existence check and insert are two separate queries. Rows are added only when rerun
            // is enabled for this registration.
            if (m_rerunFailures && !isFailureIndicationExists()) {
                // insert the failure indication
                FailuresDbAccess.runDbQuery("InsertFailureIndication", m_parameters);
            }
        } catch (PssInternalException e) {
            // if failed to add new failure log this error and continue on ignoring it
            InformerLogger.getLogger().warning("1001927", "Unable to add failure indication to the Infra DB.", null, e);
        }
    }

    /**
     * Delete the failure indication using the informing failure parameters.
     * Delete failed informing task if:<br>
     * 1. Flag rerun failures is true.<br>
     * 2. Failure is exists.
     * @throws PssInternalException - if failed to execute registry operation. 
     */
    private void deleteFailureIndicationFromInfraDB() throws PssInternalException {
        try {
            // Deletion also requires the rerun flag. With rerun off, an indication left over from
            // earlier stays in place.
            if (m_rerunFailures && isFailureIndicationExists()) {
                // delete the failure indication
                FailuresDbAccess.runDbQuery("DeleteFailureIndication", m_parameters);
            }
        } catch (PssInternalException e) {
            // if failed to delete the failure log this error and continue on ignoring it
            InformerLogger.getLogger()
                .warning("1001928", "Unable to delete failure indication from the Infra DB.", null, e);
        }
    }

    /**
     * check if failure indication that related to this informing failure exists in the db or not.
     * @return true in case of already exists, false otherwise.
     * @throws PssInternalException if failed to execute db query.
     */
    private boolean isFailureIndicationExists() throws PssInternalException {
        // try to read the relevant failure
        Element response = FailuresDbAccess.runDbQuery("IsFailureIndicationExists", m_parameters);

        // check whether this failure exists
        String isExists = I3DbQuery.getRowColumn(response, "IS_EXISTS");
        // Only the exact text "0" means absent. Any other value counts as an existing indication.
        if (isExists.equals("0")) { // failure indication entry doesn't exist
            return false;
        }

        // failure indication entry exists
        return true;
    }

    /**
     * Check if the agent has to run on the server or locally.
     * @return true if need to run on server, false if locally (DEFAULT - run on server).
     * @throws PssInternalException if failed to get parameters of agent message code.
     */
    private boolean getIsRunOnServer() throws PssInternalException {
        MessageParms params = new MessageParms(m_msgCode);
        // A message code with no class name runs on the server. Any configured class name means a
        // local run.
        if (params.getClassName() == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the Dst Agent Properties value.
     * @return Returns the Dst Agent Properties.
     */
    public AgentProperties getDstAgentProperties() {
        return m_dstAgentProperties;
    }

    /**
     * Returns the Src Agent Properties value.
     * @return Returns the Src Agent Properties.
     */
    public AgentProperties getSrcAgentProperties() {
        return m_srcAgentProperties;
    }

    /**
     * Returns the Work Mode value.
     * @return Returns the Work Mode.
     */
    public String getWorkMode() {
        return m_mode;
    }

    /**
     * Returns the Free Parameters Text value.
     * @return Returns the Free Parameters Text.
     */
    public Element getFreeParametersText() {
        return m_freeParameters;
    }

    /**
     * Returns the Msg Code value.
     * @return Returns the Msg Code.
     */
    public String getMsgCode() {
        return m_msgCode;
    }

}
