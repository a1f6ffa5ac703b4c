/*
 * Builds the package list for DB2 Focal: JRE files, the "resources" archive, the "fp" archive for
 * all servers and per flavor, the per-flavor "shared" archive, and a DDML file. Unlike the
 * Collector list, there is no per-platform entry.
 */
package com.sydalia.db2.setup.components.files;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Component for transferring packages for DB2 Focal.
 */
public class PackagesSpecifierDb2Focal extends PackagesSpecifier
{
  /**
   * {@inheritDoc}
   */
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException
  {
    TransferredFiles files = new TransferredFiles();

    // addFiles takes a whole group rather than one entry, and JreFiles needs the setup process as
    // well as the target server.
    files.addFiles(new JreFiles(process, server));
    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "resources"));

    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "fp"));
    files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "fp"));

    files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "shared"));

    // The DDML entry is built from the process and product code only; it gets no server, unlike
    // every zip entry above it.
    files.addFile(new TransferredFileDdml(process, RegisteredProductDb2.PRODUCT_CODE));

    return files;
  }
}
