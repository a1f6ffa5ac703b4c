/*
 * Command-line driver, run through the main JVM, that switches the local communication encryption
 * type to aes, simple or none and then updates the local crypt folder; distributing the change to
 * the other servers is a separate command the user is told to run afterwards.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.core.streams.crypt.install.KeyDistribution;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;

public class DriverCommunicationEncryptionChange extends DriverRunThroughMainLocally
{
    @Override
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("type");
    }

    @Override
    protected void doWorkOnMainJvm() throws PssInternalException
    {
        // The type argument is required and is checked against the three accepted names before the
        // local crypt folder is updated.
        String type = getArguments().getArgument("type", true);
        EnhancedSet<String> valid = new EnhancedSet<String>();
        valid.add("aes");
        valid.add("simple");
        valid.add("none");
        valid.validateExists(type, true);
        KeyDistribution.updateLocalCryptFolder(type, false);
        CliLogger.infoToScreen("local crypt update done. Make sure to distribute the new encryption to all servers using communication-key-distribute within the next 24 hours");
    }
}
