/*
 * Reports an agent as broken when its marker XML file exists under ./infra/sentry/broken. The file
 * name is built from the product code, the installation code and, for per-instance installation
 * types, the instance name. The message carries the file's last-modified time.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class AnalyzerBroken extends AbstractRemoteIvpAnalyzer {
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    AgentVirtual agent = getAgent();
    String path = "./infra/sentry/broken/" + agent.getProductCode() + "_" + agent.getInstallationCode();
    DbInstallationType type = DbInstallationType.loadByCode(agent.getInstallationCode(), true);
    // Per-instance types use one marker per instance, so the name gains a suffix, for example
    // P_I_inst.xml instead of P_I.xml.
    if (type.getPerInstance()) {
      String instance = agent.getDisplayInstanceName();
      // Backslashes in the instance name are replaced with $, so the name fits in a single file
      // name.
      instance = new EnhancedString(instance).replaceAll("\\","$");
      path += "_" + instance;
    }
    path += ".xml";

    File file = new File(path);
    // No marker file means there is nothing to report.
    if (!file.exists()) {
      return;
    }

    String time = new EnhancedTime(file.lastModified()).getTimeForTextMessage();
    UiMessage message = new UiMessage(11582, "agent broken");
    message.setParameter("time", time);
    addMessage(message);
  }
}
