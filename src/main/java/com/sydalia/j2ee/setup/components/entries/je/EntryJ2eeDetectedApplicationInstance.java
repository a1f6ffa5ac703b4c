/*
 * Detects J2EE application instances on the machine named by the collector-server-machine-name
 * parameter by running the je-detect-application-instances auto-discovery script, and maps its XML
 * instance tags onto setup parameters. When the script does not need to run, a single simulated
 * WebLogic instance is added to the results instead. After the results are adjusted, each
 * instance's name and managed flag are recorded by description. getName and getStartedByNode
 * therefore return detected values only after changeScriptResults has run, and return fallbacks
 * before that.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectXml;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class EntryJ2eeDetectedApplicationInstance extends CollectionEntryDetectXml {

    /**
     * Fallback returned by getStartedByNode when nothing was recorded for a description.
     */
    public static final boolean STARTED_BY_NODE_DEFAULT = false;

    /**
     * Xml tags of a detected instance
     */
    private static final String ELEMENT_DESCRIPTION = "description";
    private static final String ELEMENT_NAME = "name";
    /**
     * The managed tag both fills the j2ee-weblogic-started-by-node-manager parameter and is read
     * into the started-by-node map.
     */
    private static final String ELEMENT_STARTED_BY_NODE = "managed";

    /**
     * Both maps are keyed by instance description, stay null until saveNames runs, and are rebuilt
     * from scratch on every call.
     */
    private Map<String, String> m_detectedNames;
    private Map<String, Boolean> m_detectedStartedByNode;

    /**
     * @param process setup process
     * @throws PssInternalException e
     */
    public EntryJ2eeDetectedApplicationInstance(SetupProcess process) throws PssInternalException {
        super(process);
        // Both getScript and handleSimulateResponse read this parameter.
        addScope("collector-server-machine-name");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "j2ee-application-instance";
    }

    @Override
    protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();

        // Maps each XML tag of a detected instance to the setup parameter it fills; the
        // description tag fills the required field itself.
        connections.addConnection(ELEMENT_DESCRIPTION, "j2ee-application-instance");
        connections.addConnection("type", "j2ee-type");
        connections.addConnection("version", "j2ee-version");
        connections.addConnection("javahome", "j2ee-java-home");
        connections.addConnection(ELEMENT_STARTED_BY_NODE, "j2ee-weblogic-started-by-node-manager");

        return connections;
    }

    @Override
    protected Script getScript() throws PssInternalException {
        // assure the required field is not defaulted. We never default the descriptions.
        removeDefaultsAndParameter("j2ee-application-instance");

        // handleSimulateResponse reads this value again, so the simulated result names the same
        // server the script would be given.
        String server = getParameters().getParameterValue("collector-server-machine-name", true);

        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLine("SERVER", server);

        ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), "je-detect-application-instances", input);

        /**
         * in case this fails, display an empty table
         */
        script.setOptionalDetection(true);

        return script;
    }

    @Override
    protected String getXmlFilter() {
        return null;
    }

    @Override
    protected void changeScriptResults(Script script) throws PssInternalException {

        // Order matters: the simulated instance must be appended before saveNames reads the
        // results, otherwise its name and managed flag would never be recorded.
        super.changeScriptResults(script);

        // will add simulated instances to the script results when the script is not run
        handleSimulateResponse(script);

        saveNames(script);
    }

    private void saveNames(Script script) throws PssInternalException {
        m_detectedNames = new HashMap<String, String>();
        m_detectedStartedByNode = new HashMap<String, Boolean>();

        for (ScriptResult result : script.getScriptResults()) {

            // Non-XML results carry no instance elements and are skipped.
            if (!(result instanceof ScriptResultXml)) {
                continue;
            }

            ScriptResultXml xml = (ScriptResultXml) result;

            Element root = xml.getXmlResult();
            for (Element instance : XmlUtility.getChildren(root, "instance")) {
                String description = instance.getChildText(ELEMENT_DESCRIPTION);
                String name = instance.getChildText(ELEMENT_NAME);
                String startedByNodeString = instance.getChildText(ELEMENT_STARTED_BY_NODE);
                // A missing managed tag leaves the flag false; otherwise Boolean parsing yields
                // true only for "true" in any letter case, so "yes" or "1" give false.
                boolean startedByNode = false;
                if (startedByNodeString != null) {
                    startedByNode = new Boolean(startedByNodeString);
                }
                // A repeated description overwrites the earlier entry in both maps, so the last
                // instance with that description wins.
                m_detectedNames.put(description, name);
                m_detectedStartedByNode.put(description, startedByNode);

            }
        }
    }

    private void handleSimulateResponse(Script script) throws PssInternalException {

        // if run is required, there is nothing to do
        if (script.isRunScriptRequired()) {
            // Simulation applies only when the real run is skipped; a real run supplies its own
            // results.
            return;
        }

        String server = getParameters().getParameterValue("collector-server-machine-name", true);

        // Builds one instance whose description is "1. WebLogic(9.2) - examplesServer", with name
        // examplesServer and managed true, so after saveNames getName of that description returns
        // examplesServer and getStartedByNode returns true.
        String result = new StringBuilder("<detectedInstances>")
                .append("<instance>")
                .append("<description>")
                .append("1. WebLogic(9.2) - examplesServer")
                .append("</description>")
                .append("<server>")
                .append(server)
                .append("</server>")
                .append("<type>")
                .append("WebLogic")
                .append("</type>")
                .append("<version>")
                .append("9.2")
                .append("</version>")

                .append("<")
                .append(ELEMENT_NAME)
                .append(">")
                .append("examplesServer")
                .append("</")
                .append(ELEMENT_NAME)
                .append(">")

                .append("<")
                .append(ELEMENT_STARTED_BY_NODE)
                .append(">")
                .append("true")
                .append("</")
                .append(ELEMENT_STARTED_BY_NODE)
                .append(">")

                .append("<config>")
                .append("C:\\bea\\weblogic92\\samples\\config.xml")
                .append("</config>")
                .append("<javahome>")
                .append("C:\\bea\\jrockit90_150_04")
                .append("</javahome>")
                .append("<managed>")
                .append("true")
                .append("</managed>")
                .append("</instance>")
                .append("</detectedInstances>")
                .toString();

        ScriptResultXml xml = new ScriptResultXml();

        xml.setResult(XmlBuilder.loadString(result).getRoot());

        // Appends to the script's own result list, which saveNames then iterates.
        script.getScriptResults().add(xml);

    }

    /**
     * Returns an empty string, never null, both before any detection and for an unknown
     * description.
     */
    public String getName(String selectedInstance) {
        if (m_detectedNames == null) {
            return "";
        }

        String name = m_detectedNames.get(selectedInstance);
        if (name == null) {
            return "";
        }

        return name;
    }

    /**
     * Uses the same fallback scheme as getName, with STARTED_BY_NODE_DEFAULT (false) as the
     * fallback.
     */
    public boolean getStartedByNode(String selectedInstance) {
        if (m_detectedStartedByNode == null) {
            return STARTED_BY_NODE_DEFAULT;
        }

        Boolean detected = m_detectedStartedByNode.get(selectedInstance);
        if (detected == null) {
            return STARTED_BY_NODE_DEFAULT;
        }

        return detected;
    }

}
