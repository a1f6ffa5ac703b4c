/*
 * Detects the Oracle ASM instance name for oracle-asm-instance by running the ad-detect-oracle
 * auto-discovery script against the instance server of a SetupProcessAppTierOracle process. It is
 * active only when install-asm is true, which defaults to false when unset. Before the inherited
 * handling of script results, each XML result is pruned to instances whose name starts with "+".
 * Each kept name becomes the default, and its ports are kept in m_ports for lookup through
 * getPorts. When the script is not required to run, a fixed XML result is appended first, so the
 * same pruning path still yields a value.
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

/**
 * ASM instance entry - a free-text parameter that will
 * be detected from XML.
 * detection run only when ASM is true
 */
public class EntryOracleAsmInstance extends CollectionEntryDetectAutoDiscoveryScript
{
  /**
   * Ports per ASM instance name, filled during result handling. It stays empty until
   * changeScriptResults has run, and an instance listed without ports gets no entry.
   */
  private HashMap<String, LinkedList<String>> m_ports = new HashMap<String, LinkedList<String>>();

  /**
   * Constructor.
   * 
   * @param process Setup Process.
   * @throws PssInternalException
   */
  public EntryOracleAsmInstance(SetupProcess process) throws PssInternalException
  {
    super(process);
  }

  /**
   * Is running in ASM mode
   * 
   * @return true if running in ASM mode
   * @throws PssInternalException
   */
  private boolean isAsm() throws PssInternalException
  {
    // An unset install-asm counts as false.
    return getParameters().getParameterValueAsBooleanWithDefault("install-asm", false);
  }

  @Override
  protected boolean isEnabled() throws PssInternalException
  {
	  if (!isAsm())
	  {
	      return false;
	  }
      return true;
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "oracle-asm-instance";
  }

  @Override
  protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException
  {
    DetectorParametersConnections connections = new DetectorParametersConnections();
    // Maps the instanceName element of each detected instance onto oracle-asm-instance.
    connections.addConnection("instanceName", "oracle-asm-instance");
    return connections;
  }

  @Override
  protected Script getScript() throws PssInternalException
  {
	// No script is built when ASM is off; isEnabled also reports the entry as disabled in that
	// case.
	if (!isAsm()) {return null;}
    SetupProcessAppTierOracle process = (SetupProcessAppTierOracle) getSetupProcess();
    DbServer dbServer = process.getInstanceDbServer();

    ScriptInput input = new ScriptInput();
    // Automatic input is off, so the script receives only the server name and id added here;
    // detection is marked optional.
    input.setAutoInput(false);
    input.addLine("server-name", dbServer.getName());
    input.addLine("server-id", dbServer.getId());
    ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), "ad-detect-oracle", input);
    script.setOptionalDetection(true);

    return script;
  }

  @Override
  protected void changeScriptResults(Script script) throws PssInternalException
  {
    // Must run before the loop, so an appended fixed result is pruned like any script output.
    debug(script);
    for (ScriptResult result : script.getScriptResults())
    {
      if (result instanceof ScriptResultXml)
      {
        ScriptResultXml xml = (ScriptResultXml) result;
        // Only XML results are pruned; other result kinds reach the inherited handling unchanged.
        handleResultFromScript(xml.getXmlResult());
      }
    }

    // The inherited handling runs on the same result objects, whose instance lists were pruned in
    // place.
    super.changeScriptResults(script);
  }

  /**
   * Adds a fixed detection result when the script is not required to run.
   */
  private void debug(Script script) throws PssInternalException
  {
	  // A result is added only when the script need not run; otherwise the script's own output is
	  // used.
	  if (script.isRunScriptRequired())
	  {
		  return;
	  }
	  
      // The collector server name is required here and becomes the server name in the fixed
      // response.
      String server = getParameters().getParameterValue("collector-server-machine-name",true);
      // Fixed response with two instances, ORCL on port 1521 and +ORCL on port 1111. After pruning
      // only +ORCL remains, so it becomes the default, with ports [1111].
      String result = "<detectResponse><error><code>0</code><description>No error</description><parameters /></error>" + 
      				  "<servers><server name=\""+server+"\"> <instances>" +
		              "<instance technology=\"AD\"><adDetectedVersion>10.x</adDetectedVersion><homeDir>C:\\oracle\\product\\10.1.0\\db_1</homeDir>" + 
		              "<instanceName>ORCL</instanceName><listenersVersions>10.1.0.2.0</listenersVersions><ports>1521</ports><productName>oracle</productName>" +  
		              "<services>orcl orclXDB</services><version>100</version><versionBitsNum>32</versionBitsNum></instance> " +
		              "<instance technology=\"AD\"><adDetectedVersion>10.x</adDetectedVersion><homeDir>C:\\oracle\\product\\10.1.0\\db_1</homeDir>" + 
		              "<instanceName>+ORCL</instanceName><listenersVersions>10.1.0.2.0</listenersVersions><ports>1111</ports><productName>oracle</productName>" +  
		              "<services>orcl orclXDB</services><version>100</version><versionBitsNum>32</versionBitsNum></instance> " +
		              "</instances></server></servers> </detectResponse>";
      ScriptResultXml xml = new ScriptResultXml();
      // Parsed and added to the script's result list, so the loop in changeScriptResults handles
      // it next.
      xml.setResult(XmlBuilder.loadString(result).getRoot());
      script.getScriptResults().add(xml);
  }
    
  private void handleResultFromScript(Element xml) throws PssInternalException
  {
    // A response without a servers/server/instances element leaves nothing to prune or record.
    xml = new XmlFlat(xml).getElement("servers/server/instances");
    if (xml == null)
    {
      return;
    }

    @SuppressWarnings("unchecked")
    Iterator<Element> children = (Iterator<Element>) xml.getChildren().iterator();
    while (children.hasNext())
    {
      Element child = children.next();
      if (!saveResultFromScript(child))
      {
        children.remove();
      }
    }
  }

  /**
   * Keeps only ASM instances (names starting with "+") and records their ports.
   */
  private boolean saveResultFromScript(Element instanceXml) throws PssInternalException
  {
    String instanceName = instanceXml.getChildText("instanceName");
    
    // Names without a leading "+" are dropped; e.g. ORCL is removed while +ORCL is kept.
    if (!instanceName.startsWith("+")){
      return false;
    }
    // Each kept instance overwrites the default, so with several ASM instances the last one in
    // document order wins.
    getDefaults().setDefaultValue(getRequiredField(), instanceName);
    String ports = instanceXml.getChildText("ports");
    if (ports != null){
    	LinkedList<String> portsList = new LinkedList<String>();
    	// Splits on spaces, e.g. "1521 1522" becomes [1521, 1522].
    	StringTokenizer st = new StringTokenizer(ports," ");
    	while (st.hasMoreTokens())
    	{
        	String port = st.nextToken();
        	portsList.add(port);
    	}
    	// A later instance with the same name replaces the earlier port list.
    	m_ports.put(instanceName, portsList);
    }
    return true;
  }
  
  public LinkedList<String> getPorts(String instanceName){
	  // Returns null for a name with no recorded ports, including any lookup made before results
	  // were handled.
	  return m_ports.get(instanceName);
  }
}
