/*
 * Command-line driver that runs only the shared crypt validation, a ping followed by an
 * encrypted-data check, against each selected remote server.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;

public class DriverCommunicationEncryptionValidate extends DriverCommunicationEncryptionScanServers
{
    @Override
    protected void handleServerWorker(DbServer dbServer) throws PssInternalException
    {
        // send encrypted data and verify its correctly encrypted
       validateServer(dbServer);
    }
}
