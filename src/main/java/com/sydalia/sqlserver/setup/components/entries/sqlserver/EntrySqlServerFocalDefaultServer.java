package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry SQL Server Focal Default Server allows the selection of the server on which SQL Server Focal will be installed.
 */
public class EntrySqlServerFocalDefaultServer extends EntryFocalDefaultServer
{
  /**
   * Constructor.
   *
   * @param setupProcess Setup process.
   * @throws PssInternalException On unexpected error.
   */
  public EntrySqlServerFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
  {
    // Passing the SQL Server Focal installation type makes the shared Focal default-server entry pick the
    // server for SQL Server Focal rather than for another product.
    super(setupProcess, RegisteredProductSqlServer.TYPE_FOCAL);
  }
}
