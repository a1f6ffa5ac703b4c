/*
 * Base class for choosing the files to transfer for a server's installation component; subclasses
 * must supply the two-argument form.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public abstract class PackagesSpecifier
{

    public abstract TransferredFiles getFilesForInstallationComponent(
            SetupProcess process,
            DbServer server )
            throws PssInternalException;

    /**
     * The typed form returns null unless a subclass overrides it, so callers must handle null.
     */
    public TransferredFiles getFilesForInstallationComponent(
            SetupProcess process,
            DbServer server,
            String type )
            throws PssInternalException
    {
        return null;
    }

}
