package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry for Support Matrix of the SQL Server Focal server, based on the Focal server parameter.
 */
public class EntrySqlServerFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{
  /**
   * Constructor.
   *
   * @param setupProcess Setup process.
   * @throws PssInternalException On unexpected error.
   */
  public EntrySqlServerFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getServerParameterName() throws PssInternalException
  {
    // The support matrix is checked against the server named by this parameter, so the name must
    // match the one under which the Focal server is chosen.
    return "focal-server-machine-name";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
  {
    // Ties the support check to SQL Server Focal rather than to the Collector.
    return RegisteredProductSqlServer.TYPE_FOCAL;
  }
}
