/*
 * Warns when J2EE tracing is left at a debug level. It checks the shared J2CTrace.xml and one
 * Trace.xml per instance named in the agent's display instance name. A file counts when its
 * subsystem-config level is DEBUG or VERBOSE, or when it references the J2CDebugLog handler, and
 * each such file gets its own message.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;

import org.jdom.Element;

public class AnalyzerJ2eeDebug extends AbstractRemoteIvpAnalyzer {
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    checkTrace("products/j2ee/config/J2CTrace.xml");
    String instances = getAgent().getDisplayInstanceName();
    // The display name is parsed as a list, and each entry gives its own config folder.
    for (String instance : EnhancedList.fromNiceString(instances).getRaw()) {
      checkTrace("products/j2ee/config/" + instance + "/Trace.xml");
    }
  }

  private void checkTrace(String path) throws PssInternalException {
    // Missing files are skipped without a message. Paths are relative to the process working
    // directory.
    if (!new File(path).exists()) {
      return;
    }

    XmlBuilder traceXml = new XmlBuilder(path);
    Element root = traceXml.getRoot();
    if (!isDebugOn(root)) {
      return;
    }

    UiMessage message = new UiMessage(11236, "debug is on");
    message.setParameter("file", path);
    addMessage(message);
  }

  private boolean isDebugOn(Element root) throws PssInternalException {
    Element subSystem = root.getChild("subsystem-config");
    // A file without subsystem-config is not treated as debug.
    if (subSystem == null) {
      return false;
    }

    // The level is trimmed and matched ignoring case, so " debug " counts. A missing level falls
    // through to the handler check.
    String level = subSystem.getChildText("level");
    if (level != null) {
      level = level.trim();
      if (level.equalsIgnoreCase("DEBUG")) {
        return true;
      }
      if (level.equalsIgnoreCase("VERBOSE")) {
        return true;
      }
    }

    // Handler names are trimmed and compared ignoring case. Entries without a name are skipped.
    for (Element handler : XmlUtility.getChildren(subSystem, "handler-ref")) {
      String name = handler.getChildText("name");
      if (name == null) {
        continue;
      }
      name = name.trim();
      if (name.equalsIgnoreCase("J2CDebugLog")) {
        return true;
      }
    }

    return false;
  }
}
