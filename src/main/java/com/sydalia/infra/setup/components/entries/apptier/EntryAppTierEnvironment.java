/*
 * Detects the "environment-name" field from a list. When no default exists yet, it derives one
 * from the setup process's proxy, and creates a new environment on that proxy if none of its
 * environments fits.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryAppTierEnvironment extends CollectionEntryDetectList
{
  public EntryAppTierEnvironment(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("login-user-id");
    addScope("detected-proxy-id");
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "environment-name";
  }
  
  @Override
  protected void handleDefaults() throws PssInternalException
  {
    // An existing default is kept, so the proxy lookup and any environment creation happen only
    // when no default is set.
    if (getDefaults().getParameterValue(getRequiredField()) != null)
    {
      return;
    }
    
    String defaultName = getProxyDefaultEnvironment(getSetupProcess().getProxy());
    
    getDefaults().setDefaultValue(getRequiredField(), defaultName);
  }
  
  private String getProxyDefaultEnvironment(DbProxy dbProxy) throws PssInternalException
  {
    DbEnvironments environments = DbEnvironments.loadByProxy(dbProxy);
    
    for (DbEnvironment dbEnvironment : environments.getList())
    {
      // The first environment on the proxy whose name begins with "Default" is reused, e.g.
      // "Default_hq" as well as plain "Default".
      if (dbEnvironment.getName().startsWith("Default"))
      {
        return dbEnvironment.getName();
      }
    }
    
    String defaultName = "Default";
    int suffix = 0;
    String proxyAlias = new EnhancedString(dbProxy.getAlias()).replaceAll(".", "_");
    
    // find the first free name, then create the environment on this proxy
    while (true)
    {
      // Trace with proxy alias "hq": "Default" is tried first. If it is taken, "Default_hq"
      // follows (suffix is still 0, so no number), then "Default_hq_1", "Default_hq_2" and so on,
      // until no system environment with that name exists.
      if (DbEnvironment.loadSystemEnvironmentByName(defaultName, false) == null)
      {
        break;
      }
      
      defaultName = "Default" + "_" + proxyAlias;
      if (suffix > 0)
      {
        defaultName += "_" + suffix;
      }
      suffix++;
    }
    
    EntityEnvironment entityEnvironment = new EntityEnvironment(defaultName);
    entityEnvironment.add(dbProxy);
    
    return defaultName;
  }
}
