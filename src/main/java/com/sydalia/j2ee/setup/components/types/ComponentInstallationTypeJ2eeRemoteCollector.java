/*
 * Defines the J2EE remote collector installation type: it accepts every server, does nothing in
 * its registry hooks and returns no installers, so its real work happens when the database record
 * is added. On that step it links each J2EE instance on the server, as kept by
 * RegisteredProductJ2ee.filterInstances, to the server's remote collector installation, and skips
 * links that already exist. In focal move mode, a server that already has a remote collector is
 * skipped completely.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeCollector;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installation type which only creates a remote collector and has no installers.
 */
public class ComponentInstallationTypeJ2eeRemoteCollector extends ComponentInstallationType
{
  public ComponentInstallationTypeJ2eeRemoteCollector()
  {
    super(RegisteredProductJ2ee.PRODUCT_CODE, RegisteredProductJ2ee.INSTALLATION_REMOTE_COLLECTOR);
  }

  @Override
  public boolean isServerValid(DbServer dbServer) throws PssInternalException
  {
    return true;
  }

  public void registryLoad(SetupProcess process) throws PssInternalException
  {
  }

  @Override
  public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
  {
  };

  @Override
  protected boolean dbAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
  {
    // Returning false before super.dbAdd means no record is added and no instances are linked for
    // this server.
    if (isMoveSpecial(process, dbServer)) return false;

    boolean added = super.dbAdd(process, dbServer);
    // Linking runs whatever super.dbAdd returned, and that result is still what the caller
    // receives.
    connectAllInstances(process, dbServer);

    return added;
  }

  /**
   * in move mode, a server that already has a remote collector installed is not added again.
   */
  private boolean isMoveSpecial(SetupProcess process, DbServer dbServer) throws PssInternalException
  {
    // A missing parameter falls back to FocalAdminMode.NONE, so only an explicit move mode can
    // trigger the skip.
    String adminMode = process.getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);

    if (!FocalAdminMode.MOVE.equals(adminMode)) return false;

    if (!RegisteredProductJ2ee.TYPE_REMOTE_COLLECTOR.isInstalled(dbServer, true)) return false;

    return true;
  }

  private void connectAllInstances(SetupProcess process, DbServer dbServer) throws PssInternalException
  {
    DbInstances instances = DbInstances.loadByTechnology(dbServer.getProxy(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, true);
    instances = RegisteredProductJ2ee.filterInstances(instances, true);

    // This lookup comes after super.dbAdd in dbAdd, so the installation record added there can be
    // found.
    DbInstallation remoteCollector = getDbInstallation(dbServer, false, true);

    for (DbInstance instance : instances)
    {
      connenct(instance, remoteCollector);
    }
  }

  private void connenct(DbInstance instance, DbInstallation remoteCollector) throws PssInternalException
  {
    // An existing link is left as is, so running this again creates no duplicate
    // DbInstanceInstallation.
    DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(instance, remoteCollector, false);
    if (dbInstanceInstallation != null) return;

    dbInstanceInstallation = new DbInstanceInstallation(instance, remoteCollector, true);
    dbInstanceInstallation.add();
  }

  @Override
  public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
  {
  }

  @Override
  public PackagesSpecifier getFilesHandler() throws PssInternalException
  {
    return new PackagesSpecifierJ2eeCollector();
  }

  @Override
  public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException
  {
    // Returns null rather than an installer list, which matches the class comment that this type
    // has no installers.
    return null;
  }
}
