/*
 * Builds the three "ba" archive entries, for all servers, per flavor and per platform, keyed by
 * the DB2 product code. The I3FP specifier inherits from this class and appends to the list this
 * method returns, so the BA entries form the base of that list.
 */
package com.sydalia.db2.setup.components.files;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Component for transferring packages for DB2 for BA.
 */
public class PackagesSpecifierDb2ForBa extends PackagesSpecifier
{
  /**
   * {@inheritDoc}
   */
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException
  {
    // A fresh list on each call lets a subclass add entries to the returned object without
    // affecting other calls.
    TransferredFiles files = new TransferredFiles();

    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "ba"));
    files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "ba"));
    files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductDb2.PRODUCT_CODE, "ba"));

    return files;
  }
}
