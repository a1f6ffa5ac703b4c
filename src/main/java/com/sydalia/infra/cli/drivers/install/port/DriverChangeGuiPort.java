/*
 * Changes the GUI port on the i3 FocalPoint machine. It first writes the new GUI port, and the
 * shutdown port if given, into infra/setup.xml. It then sets the local proxy URL, either from the
 * url argument or by swapping the old port for the new one in the current URL. Finally it restarts
 * the local infra agent.
 */
package com.sydalia.infra.cli.drivers.install.port;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverChangeGuiPort extends ScriptDriver
{
    @Override
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("port");
        getArguments().addValidArgument("shutdown-port");
        getArguments().addValidArgument("url");
    }

    @Override
    public void doWork() throws PssInternalException
    {
        int guiPort = getArguments().getArgumentAsInteger("port", true);
        Integer shutdownPort = getArguments().getArgumentAsInteger("shutdown-port", false);
        String urlInput = getArguments().getArgument("url", false);

        // Checked before anything is written, so on other machines the setup file and proxy stay
        // untouched.
        if (!new SiteConfigParms().isI3fpMachine())
        {
            throw new InfraException(null, "must be invoked on i3 FocalPoint machine");
        }

        // create the i3 FocalPoint setup file object
        SetupFileI3fp siFile = new SetupFileI3fp(true);
        // Read before setGuiPort so the old value is still available to rewrite the URL.
        int originalPort = siFile.getGuiPort();
        siFile.setGuiPort(guiPort);
        if (shutdownPort != null)
        {
            siFile.setGuiControlPort(shutdownPort);
        }
        siFile.create("infra/setup.xml");

        DbServer localServer = new SiteConfigParms().getLocalDbServer();
        DbProxy localProxy = localServer.getProxy();
        String finalUrl = urlInput;
        if (finalUrl == null)
        {
            // derive the url from the current one by replacing the old port
            finalUrl = localProxy.getUrl();
            finalUrl = new EnhancedString(finalUrl).replaceAll(Integer.toString(originalPort),
                    Integer.toString(guiPort));
        }

        localProxy.setUrl(finalUrl);
        // The proxy URL is stored before the restart.
        localProxy.update();

        CliLogger.infoToScreen("Restarting i3 FocalPoint");
        new LocalInfraAgent().restart(0L, false);
    }
}
