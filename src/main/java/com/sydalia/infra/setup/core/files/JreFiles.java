/*
 * Collects the transferred files of the JAVA type for a server's TYPE_BA component, and tells
 * whether a server's OS type supports the standard JRE agent.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunX86;
import com.sydalia.shared.exception.PssInternalException;

public class JreFiles extends TransferredFiles
{

    // Static members

    public static String JRE = "JAVA";

    // C'tor

    public JreFiles( SetupProcess process, DbServer server )
            throws PssInternalException
    {
        super();
        // The component is built for the given server, so the file list depends on that server.
        ComponentInstallation dataInstallation = new ComponentInstallation(
                RegisteredProductInfrastructure.TYPE_BA, server );
        addFiles( dataInstallation.getTransferredFiles( process,
                JreFiles.JRE ) );
    }

    /**
     * Returns false only for S390. The SunX86 test returns true, which the final line would return
     * anyway.
     */
    public static boolean isStandardJreAgentSupported( DbServer server )
            throws PssInternalException
    {
        if ( server.getOsType().equals( new OsTypeSunX86() ) ) { return true; }
        if ( server.getOsType().equals( new OsTypeS390() ) ) { return false; }
        return true;
    }
}
