/*
 * Verifies the logged-in user's permissions in every setup mode. An install needs install
 * permission on the technology, rights to add any missing environment or app tier, and install
 * permission on an existing environment. Other modes need install permission on the instance being
 * changed. Failures surface as exceptions from the permission checks or as error 17656.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryAppTierPermissionsCheck extends CollectionEntryVerifierNoResponse
{
  public EntryAppTierPermissionsCheck(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("detected-proxy-id");
    addScope("login-user-id");
    addScope("environment-name");
    addScope("apptier-name");
  }

  @Override
  protected boolean runInMode(SetupMode setupMode) throws PssInternalException
  {
    // No mode is excluded, so this check runs for installs and edits alike.
    return true;
  }
  
  @Override
  protected void execute() throws PssInternalException
  {
    String userId = getParameters().getParameterValue("login-user-id", true);
    User user = Users.getInstance().loadUserById(userId);
    
    SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
    
    // In every other mode the check is made against the process's existing database instance id
    // rather than the technology.
    if (setupProcessAppTier.getMode() instanceof SetupModeInstall)
    {
      // Here the technology resource is looked up by the instance technology object, while the add
      // check below uses the string id "IN".
      user.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance().getResourceById(setupProcessAppTier.getInstanceTechnology()));
      verifyPermittedInstallOnEnvironmentAndApptier(user);
    }
    else
    {
      int instanceId = setupProcessAppTier.getDbInstance().getId();
      
      user.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeInstance.getInstance().getResourceById(instanceId));
    }
  }

  private void verifyPermittedInstallOnEnvironmentAndApptier(User user) throws PssInternalException
  {
    String environmentName = getParameters().getParameterValue("environment-name", true);
    String apptierName = getParameters().getParameterValue("apptier-name", true);
    
    DbEnvironment dbEnvironment = DbEnvironment.loadSystemEnvironmentByName(environmentName, false);
    DbAppTier dbAppTier = null;
    // The app tier is looked up only inside a known environment, so a null environment always
    // leaves it null and routes isPermittedEnvironmentAppTierAdd to the environment case.
    if (dbEnvironment != null)
    {
      dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment, apptierName, false);
    }
    
    if (!isPermittedEnvironmentAppTierAdd(user, dbEnvironment, dbAppTier))
    {
      InfraException infraException = new InfraException(null, "cannot add/remove env/apptier");
      infraException.setErrorNumber(17656);
      throw infraException;
    }
    
    // The add check runs first. Install permission on the environment is then required only when
    // the environment already exists, since a new one has no id to check against.
    if (dbEnvironment != null)
    {
      user.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId()));
    }
  }
  
  /**
   * Outcomes: a missing environment needs execute permission on technology resource "IN". An
   * existing environment with no app tier needs execute permission on that environment. When both
   * exist nothing is being added, so the method returns true.
   */
  private boolean isPermittedEnvironmentAppTierAdd(User user, DbEnvironment dbEnvironment, DbAppTier dbAppTier)
      throws PssInternalException
  {
    if (dbEnvironment == null)
    {
      // to add environment you have to have admin_execute permission on "IN" resource
      if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN")))
      {
        return false;
      }
    }
    else if (dbAppTier == null)
    {
      // for new apptier, you have to have admin_execute permission of the environment
      // end up here if environment already exists
      if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId())))
      {
        return false;
      }
    }
    return true;
  }
}
