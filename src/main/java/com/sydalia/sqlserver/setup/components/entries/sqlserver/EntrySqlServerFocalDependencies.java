package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry SQL Server Focal Dependencies allows selection of infrastructure components that SQL Server Focal depends on.
 */
public class EntrySqlServerFocalDependencies extends EntryFocalDependencies
{
  /**
   * Constructor.
   *
   * @param setupProcess Setup process.
   * @throws PssInternalException On unexpected error.
   */
  public EntrySqlServerFocalDependencies(SetupProcess setupProcess) throws PssInternalException
  {
    // The SQL Server Focal installation type tells the shared Focal dependencies entry which component's
    // infrastructure dependencies to offer.
    super(setupProcess, RegisteredProductSqlServer.TYPE_FOCAL);
  }
}
