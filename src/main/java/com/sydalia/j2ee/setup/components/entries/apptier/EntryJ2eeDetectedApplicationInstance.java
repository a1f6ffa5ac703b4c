/*
 * Detects J2EE application instances on the collector machine by running the auto-discovery
 * script. It maps child elements of each detected instance to setup parameters. After results
 * arrive, it records two values per instance description: the instance name and the
 * started-by-node flag. Later code looks these up by the selected description through getName and
 * getStartedByNode. When no script run is required, it adds one sample WebLogic instance as the
 * result, and that sample then flows through the same recording step.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectXml;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * <p>Title: EntryJ2eeDetectedApplicationInstance</p>
 */
public class EntryJ2eeDetectedApplicationInstance extends CollectionEntryDetectXml
{
    /**
     * Used when the flag element is absent, when nothing has been detected, or when a description
     * is unknown.
     */
    public static final boolean STARTED_BY_NODE_DEFAULT = false;

    private static final String ELEMENT_DESCRIPTION = "description";
    private static final String ELEMENT_NAME = "name";
    /**
     * The flag is read from the element named managed, which is also the element mapped to the
     * started-by-node parameter.
     */
    private static final String ELEMENT_STARTED_BY_NODE = "managed";

    /**
     * Both maps are keyed by instance description and stay null until changeScriptResults has run.
     */
    private Map<String, String> m_detectedNames;
    private Map<String, Boolean> m_detectedStartedByNode;

    public EntryJ2eeDetectedApplicationInstance(SetupProcess setupProcess)
        throws PssInternalException
    {
        super(setupProcess);
        // The script below reads this parameter as its SERVER input line.
        addScope("collector-server-machine-name");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-application-instance";
    }

    @Override
    protected DetectorParametersConnections getXmlDetectorConnections()
        throws PssInternalException
    {
        DetectorParametersConnections retVal =
            new DetectorParametersConnections();
        // Each pair links a child element of a detected instance to the parameter that receives
        // its value. The description fills the application-instance field itself.
        retVal.addConnection(ELEMENT_DESCRIPTION,
                             "j2ee-application-instance");
        retVal.addConnection("type",
                             "j2ee-type");
        retVal.addConnection("version",
                             "j2ee-version");
        retVal.addConnection("javahome",
                             "j2ee-java-home");
        retVal.addConnection(ELEMENT_STARTED_BY_NODE,
                             "j2ee-weblogic-started-by-node-manager");
        return retVal;
    }

    @Override
    protected Script getScript() throws PssInternalException
    {
        // Clears the earlier instance value before detection runs again.
        this.removeDefaultsAndParameter("j2ee-application-instance");
        String server =
            getParameters().getParameterValue("collector-server-machine-name",
                                              true);
        ScriptInput scriptInput = new ScriptInput();
        // Auto input is off, so the script receives only the SERVER line added here.
        scriptInput.setAutoInput(false);
        scriptInput.addLine("SERVER", server);
        ScriptAutoDiscovery retVal =
            new ScriptAutoDiscovery(this.getSetupProcess(),
                                    "je-detect-application-instances",
                                    scriptInput);
        retVal.setOptionalDetection(true);
        return retVal;
    }

    @Override
    protected String getXmlFilter()
    {
        return null;
    }

    @Override
    protected void changeScriptResults(Script script)
        throws PssInternalException
    {
        // Order matters. The sample result must be added before saveNames reads the results, or a
        // simulated run would record nothing.
        super.changeScriptResults(script);
        this.handleSimulateResponse(script);
        this.saveNames(script);
    }

    private void saveNames(Script script) throws PssInternalException
    {
        // Maps are recreated on each run, so names from an earlier detection are dropped.
        m_detectedNames = new HashMap<String, String>();
        m_detectedStartedByNode = new HashMap<String, Boolean>();
        for (ScriptResult result : script.getScriptResults())
        {
            // Only XML results carry instance elements; other result kinds are skipped.
            if(!(result instanceof ScriptResultXml))
            {
                continue;
            }

            ScriptResultXml xml = (ScriptResultXml) result;
            for (Element instance : XMLUtility.getChildren(xml.getXmlResult(),
                                                           "instance"))
            {
                // A duplicate description overwrites the earlier name and flag. A missing name
                // element is stored as null, which getName turns into an empty string.
                String description = instance.getChildText(ELEMENT_DESCRIPTION);
                String name = instance.getChildText(ELEMENT_NAME);
                String startedByNodeString =
                    instance.getChildText(ELEMENT_STARTED_BY_NODE);
                boolean startedByNode = STARTED_BY_NODE_DEFAULT;
                if(startedByNodeString != null)
                {
                    // Parsing yields true only for the text true, in any letter case. Any other
                    // text, such as yes, yields false.
                    startedByNode = new Boolean(startedByNodeString);
                }
                m_detectedNames.put(description, name);
                m_detectedStartedByNode.put(description, startedByNode);
            }
        }
    }

    private void handleSimulateResponse(Script script)
        throws PssInternalException
    {
        if(script.isRunScriptRequired())
        {
            //no need to simulate - returned required result...
            return;
        }

        String server = getParameters().getParameterValue("collector-server-machine-name", true);
        
        // The sample holds one instance whose description, name and managed elements match the
        // connections above. saveNames therefore records examplesServer with the flag true for
        // that description.
        String result = new StringBuilder().append("<detectedInstances>").append("<instance>").append("<description>").append("1. WebLogic(").append("9.2").append(") - ")
                                           .append("examplesServer").append("</description>").append("<server>")
                                           .append(server)
                                           .append("</server>").append("<type>")
                                           .append("WebLogic").append("</type>").append("<version>")
                                           .append("9.2").append("</version>")
                                           .append("<")
                                           .append(ELEMENT_NAME)
                                           .append(">").append("examplesServer")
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
                                           .append("</config>").append("<javahome>")
                                           .append("C:\\bea\\jrockit90_150_04").append("</javahome>").append("<managed>")
                                           .append("true").append("</managed>")
                                           .append("</instance>").append("</detectedInstances>").toString();
        ScriptResultXml xml = new ScriptResultXml();
        xml.setResult(XmlBuilder.loadString(result).getRoot());
        // Added to the script's own result list, where saveNames then finds it.
        script.getScriptResults().add(xml);
   }

    public String getName(String selectedInstance)
    {
        // Before any detection, or for an unknown description, an empty string is returned, never
        // null.
        if(m_detectedNames == null)
        {
            return "";
        }

        String name = m_detectedNames.get(selectedInstance);
        if(name == null)
        {
            return "";
        }
        return name;
    }
    
    public boolean getStartedByNode(String selectedInstance)
    {
        // Returns false when nothing was detected or the description is unknown.
        if(m_detectedStartedByNode == null)
        {
            return STARTED_BY_NODE_DEFAULT;
        }
        
        Boolean startedByNode = m_detectedStartedByNode.get(selectedInstance);
        if(startedByNode == null)
        {
            return STARTED_BY_NODE_DEFAULT;
        }
        return startedByNode.booleanValue();
    }
}
