/*
 * Rejects a j2ee-instance-name that is not in the list built by
 * EntryInsightOaJ2eeInstance.getJ2eeInstances for the current parameters. The rejection is an
 * InfraException with error number 17645. The entry is mandatory only when oa-form-mode is present
 * and matches the servlet mode.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightOaJ2eeInstanceVerify extends CollectionEntryNoResponse {

  public EntryInsightOaJ2eeInstanceVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("install-insight");
    addScope("instance-server-machine-name");
    addScope("oa-real-instance-name");
    addScope("j2ee-instance-name");
  }

  @Override
  public boolean isMandatory() throws PssInternalException {
    String formMode = getParameters().getParameterValue("oa-form-mode", false);
    // A missing form mode makes the entry optional; the value is read as not required, so it can
    // be null.
    if (formMode == null) {
      return false;
    }
    if (!(new OaFormModeServlet().equals(formMode))) {
      return false;
    }
    return true;
  }

  @Override
  protected void execute() throws PssInternalException {
    if (!getParameters().getParameterValueAsBoolean("install-insight", true)) {
      return;
    }
    String instanceName =
        getParameters().getParameterValue("j2ee-instance-name", true);
    // getJ2eeInstances returns an empty list when the form mode is not servlet, so in that case
    // any name fails here.
    if (EntryInsightOaJ2eeInstance.getJ2eeInstances(getSetupProcess()).contains(instanceName)) {
      return;
    }
    // The exception carries the J2EE technology code, the rejected name and the raw server
    // parameter value.
    InfraException exception = new InfraException(null, "instance unknown");
    exception.setErrorNumber(17645);
    exception.setParameter("technology-code", RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    exception.setParameter("name", instanceName);
    exception.setParameter("server",
        getParameters().getParameterValue("instance-server-machine-name", true));
    throw exception;
  }
}
