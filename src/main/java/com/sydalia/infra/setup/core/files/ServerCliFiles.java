/*
 * Collects the transferred files of the SERVER_CLI type for a server's TYPE_BA component.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class ServerCliFiles extends TransferredFiles
{

    // Static members

    public static String SERVER_CLI = "SERVER_CLI";

    // C'tor

    public ServerCliFiles( SetupProcess process, DbServer server )
            throws PssInternalException
    {
        super();
        ComponentInstallation dataInstallation = new ComponentInstallation(
                RegisteredProductInfrastructure.TYPE_BA, server );
        addFiles( dataInstallation.getTransferredFiles( process, ServerCliFiles.SERVER_CLI ) );
    }

}
