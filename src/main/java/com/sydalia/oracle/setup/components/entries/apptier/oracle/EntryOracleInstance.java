/*
 * Discovers Oracle instances on the instance DB server through the ad-detect-oracle auto-discovery
 * service. It maps each found instance's name, home directory and version onto instance-name,
 * oracle-home and oracle-version. Before the base class handles the results, changeScriptResults
 * adds a fixed result when the script is not run. It also strips ASM instances from each XML
 * result and records the listener ports of the remaining instances in m_ports, which getPorts
 * exposes by instance name.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

public class EntryOracleInstance extends CollectionEntryDetectAutoDiscoveryScript {
  /**
   * This is the auto-discovery service id passed to ScriptAutoDiscovery.
   */
  public static final String AD_SERVICE_ID = "ad-detect-oracle";
  /**
   * Maps each instance name to its ports in reported order; the map is filled during
   * changeScriptResults and is empty before that.
   */
  private HashMap<String, LinkedList<String>> m_ports = new HashMap<String, LinkedList<String>>();

  public EntryOracleInstance(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("collector-server-machine-name");
  }

  @Override
  protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException {
    DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();
    // Maps XML child elements to parameters: instanceName to instance-name, homeDir to
    // oracle-home, and version to oracle-version. With the fixed result these become ORCL, its
    // home path and 100.
    detectorParametersConnections.addConnection("instanceName", "instance-name");
    detectorParametersConnections.addConnection("homeDir", "oracle-home");
    detectorParametersConnections.addConnection("version", "oracle-version");
    return detectorParametersConnections;
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "instance-name";
  }

  @Override
  protected Script getScript() throws PssInternalException {
    // Any earlier instance-name default is dropped before a new discovery is built.
    getDefaults().removeDefaultValue("instance-name");
    SetupProcessAppTierOracle setupProcess = (SetupProcessAppTierOracle) getSetupProcess();
    DbServer dbServer = setupProcess.getInstanceDbServer();

    ScriptInput scriptInput = new ScriptInput();
    scriptInput.setAutoInput(false);
    scriptInput.addLine("server-name", dbServer.getName());
    scriptInput.addLine("server-id", dbServer.getId());
    ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), AD_SERVICE_ID, scriptInput);
    script.setOptionalDetection(true);
    return script;
  }

  @Override
  protected void changeScriptResults(Script script) throws PssInternalException {
    // Runs first so that the fixed result, when it is added, goes through the same ASM filtering
    // and port capture.
    debug(script);
    for (ScriptResult scriptResult : script.getScriptResults()) {
      if (scriptResult instanceof ScriptResultXml) {
        ScriptResultXml scriptResultXml = (ScriptResultXml) scriptResult;
        handleResultFromScript(scriptResultXml.getXmlResult());
      }
    }
    // The base class sees the results only after ASM instances are removed in place, so those
    // instances never reach the field mappings.
    super.changeScriptResults(script);
  }

  // When the script is not run, adds a fixed sample detection result instead
  private void debug(Script script) throws PssInternalException {
    if (script.isRunScriptRequired()) {
      return;
    }
    String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
    String responseString =
      "<detectResponse>" +
        "<error>" +
        "<code>0</code>" + "<description>No error</description><parameters />" +
        "</error>" +
        "<servers>" +
        "<server name=\"" + serverName + "\"> <instances><instance technology=\"AD\">" +
        "<adDetectedVersion>10.x</adDetectedVersion>" +
        "<homeDir>C:\\oracle\\product\\10.1.0\\db_1</homeDir>" +
        "<instanceName>ORCL</instanceName>" +
        "<listenersVersions>10.1.0.2.0</listenersVersions>" +
        "<ports>1521</ports>" +
        "<productName>oracle</productName>" +
        "<services>orcl orclXDB</services>" +
        "<version>100</version>" +
        "<versionBitsNum>32</versionBitsNum>" +
        "</instance> </instances></server></servers> </detectResponse>";
    ScriptResultXml scriptResultXml = new ScriptResultXml();
    scriptResultXml.setResult(XmlBuilder.loadString(responseString).getRoot());
    script.getScriptResults().add(scriptResultXml);
  }

  private void handleResultFromScript(Element xml) throws PssInternalException {
    // Filtering happens before recursion, so removed ASM instances are never visited and their
    // ports are never saved.
    removeAsmInstances(xml);
    if (xml.getName().equals("instance")) {
      saveInstancePorts(xml);
    }
    // Walks the whole tree depth-first, so instance elements at any depth are found.
    for (Object child : xml.getChildren()) {
      Element childElement = (Element) child;
      handleResultFromScript(childElement);
    }
  }

  // ASM instances are the ones whose name starts with "+"
  private void removeAsmInstances(Element xml) throws PssInternalException {
    XmlFlat xmlFlat = new XmlFlat(xml);
    // Only a servers/server/instances path below this element is filtered; the call does nothing
    // at levels where that path is absent.
    xml = xmlFlat.getElement("servers/server/instances");
    if (xml == null) {
      return;
    }
    Iterator<Object> children = xml.getChildren().iterator();
    while (children.hasNext()) {
      Element child = (Element) children.next();
      String instanceName = child.getChildText("instanceName");
      if (instanceName.startsWith("+")) {
        // Removing through the iterator keeps the live children list consistent while the loop
        // runs.
        children.remove();
      }
    }
  }

  private void saveInstancePorts(Element instanceXml) throws PssInternalException {
    String instanceName = instanceXml.getChildText("instanceName");
    String ports = instanceXml.getChildText("ports");
    // Instances without a ports element are not recorded, so getPorts returns null for them.
    if (ports == null) {
      return;
    }
    LinkedList<String> portsList = new LinkedList<String>();
    // Ports are separated by spaces, and repeated spaces yield no empty entries; for example,
    // "1521 1522" gives [1521, 1522].
    StringTokenizer tokenizer = new StringTokenizer(ports, " ");
    while (tokenizer.hasMoreTokens()) {
      String port = tokenizer.nextToken();
      portsList.add(port);
    }
    // A second instance with the same name replaces the earlier list.
    m_ports.put(instanceName, portsList);
  }

  public LinkedList<String> getPorts(String instanceName) {
    // Returns null for names never seen, including before any discovery results are processed.
    return m_ports.get(instanceName);
  }
}
