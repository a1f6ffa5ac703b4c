/*
 * Rejects a chosen form mode that the server named by instance-server-machine-name cannot run.
 * Servlet needs at least one J2EE instance on that server, and listener needs the Unix OS flavor.
 * A failure throws InfraException. The server comes from the parameter in every setup mode, not
 * from the edit-mode instance server used by the selection entry. Nothing is checked when
 * install-insight is false.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightOaFormModeVerify extends CollectionEntryNoResponse {

  public EntryInsightOaFormModeVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("install-insight");
    addScope("oa-form-mode");
    addScope("instance-server-machine-name");
  }

  @Override
  protected void execute() throws PssInternalException {
    if (!getParameters().getParameterValueAsBoolean("install-insight", true)) {
      return;
    }
    // A mode that is neither servlet nor listener passes without any check.
    OaFormMode insightMode = new FactoryOaFormMode().getByName(
        getParameters().getParameterValue("oa-form-mode", true));
    DbServer dbServer =
        getSetupProcess().getServers()
            .getServerByParameter("instance-server-machine-name", true)
            .getDbServer();
    // The J2EE requirement is tested first, so a servlet choice on a server with no J2EE instance
    // fails here before the OS flavor is looked at.
    if ((insightMode instanceof OaFormModeServlet) && !isJ2eeInstalledOnServer(dbServer)) {
      throw new InfraException(null, "j2ee instance must be installed on the server");
    }
    if ((insightMode instanceof OaFormModeListener)
        && !FactoryOsFlavor.UNIX.equals(dbServer.getOsFlavor())) {
      throw new InfraException(null,
          "server flavor must be " + FactoryOsFlavor.UNIX.getResourceTextSafe());
    }
  }

  /**
   * True when filtering the server's instances by the J2EE technology leaves at least one; an
   * empty list gives false.
   */
  private boolean isJ2eeInstalledOnServer(DbServer dbServer) throws PssInternalException {
    DbInstances instances = dbServer.getInstances(false);
    instances = instances.filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    if (instances.size() > 0) {
      return true;
    }
    return false;
  }
}
