/*
 * Offers the OA form mode, listener or servlet, as a table choice limited to what the target
 * environment supports. In edit mode every check runs against the single instance server of the
 * app-tier process. Otherwise it runs across everything loaded through the detected proxy. The
 * capability tests are static helpers on EntryInsightOaInstallInsight, so the default, the rows
 * and the enabled state all come from the same tests. handleDefaults, buildTable and isEnabled
 * each repeat the edit-mode branch on their own rather than sharing a cached result.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryInsightOaFormMode extends CollectionEntryDetectTable {

  public EntryInsightOaFormMode(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Adds detected-proxy-id to the scope, matching the proxy read through getProxy outside edit
    // mode.
    addScope("detected-proxy-id");
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "oa-form-mode";
  }

  @Override
  protected void handleDefaults() throws PssInternalException {
    // Listener is tried before servlet, so it wins when both are supported. For example, a Unix
    // instance server that also hosts a J2EE instance defaults to listener.
    OaFormMode defaultMode = null;
    if (getSetupProcess().getMode() instanceof SetupModeEdit) {
      DbServer instanceDbServer =
          ((SetupProcessAppTierOa) getSetupProcess()).getInstanceDbServer();
      if (EntryInsightOaInstallInsight.isServerUnix(instanceDbServer)) {
        defaultMode = new OaFormModeListener();
      }
      if (defaultMode == null) {
        if (EntryInsightOaInstallInsight.isServerHasJ2ee(instanceDbServer)) {
          defaultMode = new OaFormModeServlet();
        }
      }
    } else {
      DbProxy dbProxy = getSetupProcess().getProxy();
      if (EntryInsightOaInstallInsight.isUnixServerInstalled(dbProxy)) {
        defaultMode = new OaFormModeListener();
      }
      if (defaultMode == null) {
        if (EntryInsightOaInstallInsight.isJ2eeInstalled(dbProxy)) {
          defaultMode = new OaFormModeServlet();
        }
      }
    }
    // When neither mode is supported, no default is written for either field.
    if (defaultMode == null) {
      return;
    }
    UiLanguage messageClient = new UiLanguage(getParameters());
    getDefaults().setDefaultValue(getRequiredField(), defaultMode.getCode());
    // The companion "-display" field gets the localized text of the same mode, so code and label
    // stay paired.
    getDefaults().setDefaultValue(getRequiredField() + "-display",
        defaultMode.getResourceTextSafe(messageClient));
  }

  @Override
  protected void buildTable() throws PssInternalException {
    UiLanguage messageClient = new UiLanguage(getParameters());
    // Column order is the code first, then the display text, which is the order each addRow call
    // below follows.
    setNames(getRequiredField(), getRequiredField() + "-display");
    if (getSetupProcess().getMode() instanceof SetupModeEdit) {
      DbServer instanceDbServer =
          ((SetupProcessAppTierOa) getSetupProcess()).getInstanceDbServer();
      // Each mode the factory offers is kept unless its requirement fails. A server with no J2EE
      // instance and a non-Unix flavor therefore yields no rows.
      for (OaFormMode mode : new FactoryOaFormMode().getAllTypes()) {
        if ((mode instanceof OaFormModeServlet)
            && !EntryInsightOaInstallInsight.isServerHasJ2ee(instanceDbServer)) {
          continue;
        }
        if ((mode instanceof OaFormModeListener)
            && !EntryInsightOaInstallInsight.isServerUnix(instanceDbServer)) {
          continue;
        }
        addRow(mode.getCode(), mode.getResourceTextSafe(messageClient));
      }
    } else {
      DbProxy dbProxy = getSetupProcess().getProxy();
      for (OaFormMode mode : new FactoryOaFormMode().getAllTypes()) {
        if ((mode instanceof OaFormModeServlet)
            && !EntryInsightOaInstallInsight.isJ2eeInstalled(dbProxy)) {
          continue;
        }
        if ((mode instanceof OaFormModeListener)
            && !EntryInsightOaInstallInsight.isUnixServerInstalled(dbProxy)) {
          continue;
        }
        addRow(mode.getCode(), mode.getResourceTextSafe(messageClient));
      }
    }
  }

  @Override
  protected boolean isEnabled() throws PssInternalException {
    if (getSetupProcess().getMode() instanceof SetupModeEdit) {
      DbServer instanceDbServer =
          ((SetupProcessAppTierOa) getSetupProcess()).getInstanceDbServer();
      return EntryInsightOaInstallInsight.isServerValidForInsight(instanceDbServer);
    }
    // Outside edit mode the server tests are not repeated here. Enablement depends only on size()
    // being greater than one.
    return size() > 1;
  }

  /**
   * Editing an existing value is allowed under exactly the same conditions as enablement.
   */
  @Override
  protected boolean isAllowEditChange() throws PssInternalException {
    return isEnabled();
  }
}
