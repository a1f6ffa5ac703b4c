/*
 * Produces the BA package list plus two archives for all servers, "i3fp" and "ini". It does this
 * by extending the BA specifier's result.
 */
package com.sydalia.db2.setup.components.files;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Component for transferring packages for DB2 for I3FP, in addition to the BA packages.
 */
public class PackagesSpecifierDb2ForI3fp extends PackagesSpecifierDb2ForBa
{
  /**
   * {@inheritDoc}
   */
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException
  {
    // The parent's list is reused as is, so its three "ba" entries come first and these two are
    // added after them.
    TransferredFiles files = super.getFilesForInstallationComponent(process, server);

    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "i3fp"));
    files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "ini"));

    return files;
  }
}
