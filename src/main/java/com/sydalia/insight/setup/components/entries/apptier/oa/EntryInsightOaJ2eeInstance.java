/*
 * Offers the J2EE instances on the instance server as choices when Insight is installed in servlet
 * form mode. It defaults to the J2EE instance that detection reported for the chosen OA real
 * instance. The static getJ2eeInstances also backs the verify entry, so the offered list and the
 * validation always agree. The list is empty when Insight is off or the mode is not servlet.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryInsightOaJ2eeInstance extends CollectionEntryDetectList {

  public EntryInsightOaJ2eeInstance(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("instance-server-machine-name");
    addScope("oa-real-instance-name");
    addScope("install-insight");
    addScope("oa-form-mode");
    addScope("detected-proxy-id");
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException {
    // Unlike the other entries here, it always allows changing the value in edit mode.
    return true;
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "j2ee-instance-name";
  }

  @Override
  protected void handleDefaults() throws PssInternalException {
    EntryInsightOaRealInstance realInstanceEntry =
        getEntries().getFirstEntryByClass(
            EntryInsightOaRealInstance.class);
    String oaRealInstanceName =
        getParameters().getParameterValue("oa-real-instance-name", true);
    // Looks up the detected instance by name through the real-instance entry, which runs detection
    // if it has not run yet. An unknown name yields null and no default.
    OaDetectedInstance oaRealInstance = realInstanceEntry.getDetectedInstance(oaRealInstanceName);
    if (oaRealInstance == null) {
      return;
    }
    String j2eeInstanceName = oaRealInstance.getJ2eeInstanceName();
    if (j2eeInstanceName == null) {
      return;
    }
    // The detected J2EE name becomes the default only if it is still on the server. For example, a
    // detected "j2" with only "j1" present leaves no default.
    if (!getJ2eeInstances(getSetupProcess()).contains(j2eeInstanceName)) {
      return;
    }
    getDefaults().setDefaultValue("j2ee-instance-name", j2eeInstanceName);
  }

  @Override
  protected List<String> getList() throws PssInternalException {
    return getJ2eeInstances(getSetupProcess());
  }

  public static LinkedList<String> getJ2eeInstances(SetupProcess setupProcess)
      throws PssInternalException {
    LinkedList<String> instances = new LinkedList<String>();
    // When Insight is off, an empty list comes back before any server is touched.
    if (!setupProcess.getParameters().getParameterValueAsBoolean("install-insight", true)) {
      return instances;
    }
    OaFormMode mode =
        new FactoryOaFormMode().getByName(setupProcess.getParameters().getParameterValue(
            "oa-form-mode", true));
    // Modes other than servlet also give an empty list, since only servlet uses a J2EE instance.
    if (!(mode instanceof OaFormModeServlet)) {
      return instances;
    }
    DbServer dbServer =
        setupProcess.getServers().getServerByParameter(
            "instance-server-machine-name", true).getDbServer();
    DbInstances dbInstances = dbServer.getInstances(false);
    dbInstances = dbInstances.filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    for (DbInstance dbInstance : dbInstances) {
      instances.add(dbInstance.getName());
    }
    // Names are sorted in natural String order, so "B1" comes before "a1".
    Collections.sort(instances);
    return instances;
  }
}
