/*
 * Ensures the names collected for the setup belong to the detected proxy. An existing environment
 * must be defined on it, and the collector server, plus the instance server for a
 * SetupProcessAppTierOa process, must exist on it. Each check runs only when its parameter is set,
 * and a mismatch throws an InfraException carrying the names involved.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierProxyValidate extends CollectionEntryNoResponse
{
  public EntryAppTierProxyValidate(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("detected-proxy-id");  
  }
  
  @Override
  protected void execute() throws PssInternalException
  {
    SetupParameters parameters = getParameters();
    Integer detectedProxyId = parameters.getParameterValueAsInteger("detected-proxy-id", true);
    String environmentName = parameters.getParameterValue("environment-name", false);
    String serverName = parameters.getParameterValue("collector-server-machine-name", false);
    String instanceServerName = parameters.getParameterValue("instance-server-machine-name", false);

    if (environmentName != null)
    {
      validateByEnvironment(detectedProxyId, environmentName);
    }
    
    if (serverName != null)
    {
      validateByServer(detectedProxyId, serverName);
    }
    
    if (instanceServerName != null && getSetupProcess() instanceof SetupProcessAppTierOa)
    {
      validateByServer(detectedProxyId, instanceServerName);
    }
  }

  private void validateByServer(Integer detectedProxyId, String serverName) throws PssInternalException
  {
    DbProxy dbProxy = DbProxy.loadById(detectedProxyId, true);
    
    // A match on the detected proxy ends the check before the global lookup.
    DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, true, false);
    if (dbServer != null)
    {
      return;
    }
    
    // Error choice: a server absent on every proxy gives 17707, and one that exists only on
    // another proxy gives 17582. For example, "srvA" defined only under another node yields 17582,
    // with detected-node set to this proxy's alias.
    dbServer = DbServer.loadByNameGlobal(serverName, true, false);
    
    int errorNumber;
    
    if (dbServer == null)
    {
      errorNumber = 17707;
    }
    else
    {
      errorNumber = 17582;
    }
    
    InfraException infraException = new InfraException(errorNumber, "server not found");
    infraException.setParameter("server-name", serverName);
    infraException.setParameter("detected-node", dbProxy.getAlias());

    throw infraException;
  }

  private void validateByEnvironment(Integer detectedProxyId, String environmentName) throws PssInternalException
  {
    DbEnvironment dbEnvironment = DbEnvironment.loadSystemEnvironmentByName(environmentName, false);
    if (dbEnvironment == null)
    {
      // An environment that does not exist yet cannot conflict, so it passes.
      return;
    }
    
    // The ids are compared as ints after unboxing the detected id. For example, an environment on
    // proxy 3 with detected proxy 5 throws 17581, and the exception gets both node aliases as
    // parameters.
    if (dbEnvironment.getProxy().getId() == detectedProxyId.intValue())
    {
      return;
    }

    InfraException infraException = new InfraException(17581, "environment is defined on a different node");
    infraException.setParameter("environment-name", environmentName);
    infraException.setParameter("detected-node", DbProxy.loadById(detectedProxyId.intValue(), true).getAlias());
    infraException.setParameter("environment-node", dbEnvironment.getProxy().getAlias());
    throw infraException;
  }
}
