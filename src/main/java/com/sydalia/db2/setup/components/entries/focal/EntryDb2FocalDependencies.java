package com.sydalia.db2.setup.components.entries.focal;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry DB2 Focal Dependencies allows selection of infrastructure components that DB2 Focal depends on.
 */
public class EntryDb2FocalDependencies extends EntryFocalDependencies
{
  /**
   * Constructor.
   *
   * @param setupProcess Setup process.
   * @throws PssInternalException On unexpected error.
   */
  public EntryDb2FocalDependencies(SetupProcess setupProcess) throws PssInternalException
  {
    // The DB2 Focal installation type tells the shared Focal dependencies entry which component's
    // infrastructure dependencies to offer.
    super(setupProcess, RegisteredProductDb2.TYPE_FOCAL);
  }
}
