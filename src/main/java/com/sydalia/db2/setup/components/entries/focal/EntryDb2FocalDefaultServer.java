package com.sydalia.db2.setup.components.entries.focal;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry DB2 Focal Default Server allows the selection of the server on which DB2 Focal will be installed.
 */
public class EntryDb2FocalDefaultServer extends EntryFocalDefaultServer
{
  /**
   * Constructor.
   *
   * @param setupProcess Setup process.
   * @throws PssInternalException On unexpected error.
   */
  public EntryDb2FocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
  {
    // Passing the DB2 Focal installation type makes the shared Focal default-server entry pick the
    // server for DB2 Focal rather than for another product.
    super(setupProcess, RegisteredProductDb2.TYPE_FOCAL);
  }
}
