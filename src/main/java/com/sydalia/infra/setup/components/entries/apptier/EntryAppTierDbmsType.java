/*
 * Detects the "dbms-type" field and seeds its default from the configuration of the setup
 * process's proxy, the one that the "detected-proxy-id" scope points at.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

public class EntryAppTierDbmsType extends CollectionEntryDetectOneField
{
  public EntryAppTierDbmsType(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("detected-proxy-id");
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "dbms-type";
  }
  
  @Override
  protected void handleDefaults() throws PssInternalException
  {
    ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
    // Oracle is tested first, so a proxy configuration that reports both environments gets the
    // Oracle default. When neither matches, no default is set here and the field keeps whatever
    // default it already had.
    if (proxyConfiguration.isOracleEnvironment())
    {
      getDefaults().setDefaultValue(getRequiredField(), new DbTypeOracle());
    }
    else if (proxyConfiguration.isSqlServerEnvironment())
    {
      getDefaults().setDefaultValue(getRequiredField(), new DbTypeSqlServer());
    }
  }
}
