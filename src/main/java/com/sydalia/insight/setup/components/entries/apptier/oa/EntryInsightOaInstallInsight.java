/*
 * Controls the install-insight add-on flag for the Insight OA installation type. It also hosts
 * static capability checks that the form-mode entry reuses. The checks come in two kinds:
 * proxy-wide, which scan every server or instance loaded through a proxy, and per-server, which
 * inspect one DbServer. Insight is offered only where a Unix server or a J2EE instance exists, so
 * these checks decide both enablement and whether edits are allowed.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightOaInstallInsight extends CollectionEntryDetectAddon {

  public EntryInsightOaInstallInsight(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Removes the server-name parameter from this entry's scope, using the same name the add-on
    // base class is given through getServerNameParameter.
    removeScope(getServerNameParameter());
  }

  @Override
  protected String getServerNameParameter() {
    return "instance-server-machine-name";
  }

  @Override
  protected String getAddonParameter() {
    return "install-insight";
  }

  @Override
  protected ComponentInstallationType getAddonType() {
    return RegisteredProductInsight.TYPE_OA;
  }

  /**
   * Returns at the first server whose OS flavor equals Unix; no servers, or none on Unix, gives
   * false.
   */
  public static boolean isUnixServerInstalled(DbProxy dbProxy) throws PssInternalException {
    DbServers dbServers = DbServers.loadByProxy(dbProxy, true, false);
    for (DbServer dbServer : dbServers) {
      if (FactoryOsFlavor.UNIX.equals(dbServer.getOsFlavor())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches on the technology code of each instance loaded through the proxy and stops at the
   * first J2EE one.
   */
  public static boolean isJ2eeInstalled(DbProxy dbProxy) throws PssInternalException {
    DbInstances dbInstances = DbInstances.loadByProxy(dbProxy, false);
    for (DbInstance dbInstance : dbInstances) {
      if (RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(dbInstance.getTechnology().getCode())) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean isEnabled() throws PssInternalException {
    if (getSetupProcess().getMode() instanceof SetupModeEdit) {
      DbServer instanceDbServer =
          ((SetupProcessAppTierOa) getSetupProcess()).getInstanceDbServer();
      return isServerValidForInsight(instanceDbServer);
    }
    DbProxy dbProxy = getSetupProcess().getProxy();
    // Outside edit mode it is enabled if either requirement holds anywhere under the proxy. For
    // example, one Windows server and no J2EE instances disables it.
    if (!isUnixServerInstalled(dbProxy) && !isJ2eeInstalled(dbProxy)) {
      return false;
    }
    return true;
  }

  /**
   * A server qualifies if it is Unix or has a J2EE instance, meaning at least one of the two form
   * modes could run on it.
   */
  public static boolean isServerValidForInsight(DbServer instanceDbServer)
      throws PssInternalException {
    if (!isServerUnix(instanceDbServer) && !isServerHasJ2ee(instanceDbServer)) {
      return false;
    }
    return true;
  }

  /**
   * Filters this server's instances by J2EE technology instead of scanning the whole proxy.
   */
  public static boolean isServerHasJ2ee(DbServer instanceDbServer) throws PssInternalException {
    DbInstances instances = instanceDbServer.getInstances(false);
    instances = instances.filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    if (instances.size() > 0) {
      return true;
    }
    return false;
  }

  public static boolean isServerUnix(DbServer instanceDbServer) throws PssInternalException {
    if (FactoryOsFlavor.UNIX.equals(instanceDbServer.getOsFlavor())) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException {
    // Editing is allowed exactly when the entry is enabled.
    return isEnabled();
  }

}
