/*
 * Renames the physical name of one server on the main JVM. The target comes from the "server"
 * argument, resolved through a proxy if needed, and RenameServerFullName does the work with the
 * lower-cased new name.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.RenameServerFullName;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Rename the physical name of a server
 */
public class DriverRenameServerFullName extends DriverRunThroughMainLocally
{
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("server");
        getArguments().addValidArgument("server-physical-name");
        getArguments().addValidArgument("proxy-alias");
    } // end addValidArguments

    protected void doWorkOnMainJvm() throws PssInternalException
    {
        DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(false, false);
        // Only the new physical name is lower-cased; the server lookup uses the arguments as
        // given.
        String fullName = EnhancedString.lower(getArguments().getArgument("server-physical-name", true));

        RenameServerFullName renaming = new RenameServerFullName(dbServer, fullName);
        renaming.invoke();
    } // end doWorkOnMainJvm
} // end class DriverRenameServerFullName
