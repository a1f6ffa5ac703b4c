/*
 * Builds the list of packages sent to a server for the DB2 Collector component, all keyed by the
 * DB2 product code: a "resources" archive for all servers, the "collector" archive in three
 * variants, and a per-flavor "shared" archive. A new list is built on every call and handed to the
 * caller.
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
 * Component for transferring packages for DB2 Collector.
 */
public class PackagesSpecifierDb2Collector extends PackagesSpecifier
{
  /**
   * {@inheritDoc}
   */
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException
  {
    TransferredFiles files = new TransferredFiles();
    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "resources"));

    // The collector package is added as three separate entries, one of each transferred-file type
    // (for all, per platform, per flavor), each created from the same server and name.
    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "collector"));
    files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductDb2.PRODUCT_CODE, "collector"));
    files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "collector"));

    // Focal's specifier adds this same per-flavor "shared" entry.
    files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "shared"));

    return files;
  }
}
