/*
 * Lists the OA instances that the "is-oa-detect" auto-discovery script finds under the instance
 * server's installation folder. It caches the parsed instances in m_instances, which the default,
 * verify and J2EE entries read through getDetectedInstance and getDetectedInstancesNames. When
 * install-insight is false, or the script returns nothing and is not required to run, a single
 * default OaDetectedInstance is used instead. A null m_instances means detection has not produced
 * data yet, and the lookup methods rerun detection on null. getList reruns it on every call.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class EntryInsightOaRealInstance extends CollectionEntryDetectList {

  /**
   * Stays null until detection yields data, and can stay null after detection too; readers must
   * handle both.
   */
  private LinkedList<OaDetectedInstance> m_instances;

  public static final String DEFAULT_INSTANCE_NAME_NO_INSIGHT = "Other";

  public EntryInsightOaRealInstance(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    m_instances = null;
    addScope("detected-proxy-id");
    addScope("install-insight");
    addScope("instance-server-machine-name");
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "oa-real-instance-name";
  }

  @Override
  protected List<String> getList() throws PssInternalException {
    detect();
    return getDetectedInstancesNames();
  }

  private void addDefaultInstance() throws PssInternalException {
    m_instances = new LinkedList<OaDetectedInstance>();
    m_instances.add(new OaDetectedInstance());
  }

  protected void detect() throws PssInternalException {
    if (!getParameters().getParameterValueAsBoolean("install-insight", true)) {
      addDefaultInstance();
      return;
    }
    // The cast assumes the process is a SetupProcessAppTierOa.
    SetupProcessAppTierOa process = (SetupProcessAppTierOa) getSetupProcess();
    ScriptInput input = new ScriptInput();
    input.setAutoInput(false);
    // The script's only input line is the instance server's installation folder.
    input.addLineWithoutValue(process.getInstanceDbServer().getInstallationFolder());
    ScriptAutoDiscovery script =
        new ScriptAutoDiscovery(process, "is-oa-detect", input, process.getInstanceDbServer());
    script.setOptionalDetection(true);
    script.setExpectedTimeSeconds(0);
    script.invoke();
    if (script.getScriptResults().size() == 0) {
      // With no results and a required run, m_instances is left unchanged, possibly null, so
      // callers see no instances.
      if (!script.isRunScriptRequired()) {
        addDefaultInstance();
      }
      return;
    }
    // only the first result is analyzed
    ScriptResultXml result = (ScriptResultXml) script.getScriptResults().getFirst();
    // Only the first script result is used, and it must be an XML result.
    analyzeResult(result.getXmlResult());
  }

  /**
   * Expects the path servers/server/instances. If any level is missing, m_instances keeps its
   * previous value, and only the first server element is read.
   */
  private void analyzeResult(Element xml) throws PssInternalException {
    Element servers = xml.getChild("servers");
    if (servers == null) {
      return;
    }
    Element server = servers.getChild("server");
    if (server == null) {
      return;
    }
    Element instances = server.getChild("instances");
    if (instances == null) {
      return;
    }
    // An instances element with no children leaves an empty, non-null list, which stops later
    // lookups from rerunning detection.
    m_instances = new LinkedList<OaDetectedInstance>();
    for (Object instance : instances.getChildren()) {
      Element instanceXml = (Element) instance;
      OaDetectedInstance detectedInstance = new OaDetectedInstance(instanceXml);
      m_instances.add(detectedInstance);
    }

  }

  public OaDetectedInstance getDetectedInstance(String name) throws PssInternalException {
    if (m_instances == null) {
      detect();
    }
    // Detection can still leave null, as when the script is required but returned nothing.
    if (m_instances == null) {
      return null;
    }
    for (OaDetectedInstance instance : m_instances) {
      // Names are matched exactly, and the first match wins if names repeat.
      if (instance.getName().equals(name)) {
        return instance;
      }
    }
    return null;
  }

  public LinkedList<String> getDetectedInstancesNames() throws PssInternalException {
    if (m_instances == null) {
      detect();
    }
    LinkedList<String> result = new LinkedList<String>();
    if (m_instances != null) {
      for (OaDetectedInstance instance : m_instances) {
        result.add(instance.getName());
      }
    }
    return result;
  }

  @Override
  protected void handleDefaults() throws PssInternalException {
    // The default is always "Other", whatever detection found.
    getDefaults().setDefaultValue(getRequiredField(), DEFAULT_INSTANCE_NAME_NO_INSIGHT);
  }

  @Override
  protected boolean isEnabled() throws PssInternalException {
    // A null list counts as no choice, since isEnabled never starts detection itself.
    if ((m_instances == null) || (m_instances.size() < 2)) {
      // a single choice is not shown
      return false;
    }
    return super.isEnabled();
  }
}
