/*
 * Detects "apptier-name" from a list and supplies a default derived from the chosen environment
 * and the instance technology. The static helpers compute the same default either from a process
 * or directly from an environment name and a technology.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierName extends CollectionEntryDetectList
{
  public EntryAppTierName(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("login-user-id");
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "apptier-name";
  }
  
  @Override
  protected void handleDefaults() throws PssInternalException
  {
    if (getDefaults().getParameterValue(getRequiredField()) != null)
    {
      return;
    }
    
    SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
    String defaultName = getDefaultApptierName(setupProcessAppTier); 
    
    getDefaults().setDefaultValue(getRequiredField(), defaultName);
  }

  public static String getDefaultApptierName(SetupProcessAppTier setupProcess) throws PssInternalException
  {
    // The environment name is read as optional, so a missing value reaches the null branch below.
    return getDefaultApptierName(setupProcess.getParameters().getParameterValue("environment-name", false), setupProcess.getInstanceTechnology());
  }

  public static String getDefaultApptierName(String environmentName, TechnologyCode technology) throws PssInternalException
  {
    // Trace with resource text "T": return "T" when there is no environment name, no such
    // environment, or an app tier named "T" already exists there. Otherwise return the first of
    // that technology's app tiers in the environment, in sorted order, and fall back to "T" if
    // there are none.
    String defaultName = technology.getResourceTextSafe();
    
    if (environmentName == null)
    {
      return defaultName;
    }

    DbEnvironment dbEnvironment = DbEnvironment.loadSystemEnvironmentByName(environmentName, false);
    if (dbEnvironment == null)
    {
      return defaultName;
    }
    
    DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment, defaultName, false);
    if (dbAppTier != null)
    {
      return defaultName;
    }
    
    DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, technology);
    if (dbAppTiers.size() > 0)
    {
      return dbAppTiers.getFirst().getName();
    }
    
    return defaultName;
  }
}
