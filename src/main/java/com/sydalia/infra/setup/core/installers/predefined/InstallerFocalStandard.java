/*
 * Installs and uninstalls a product's focal component by running setup scripts on the component's
 * server. Each run first ends the services console on Windows, then does the product's schema
 * work, then runs install or uninstall scripts whose service ids are built from the product code.
 * Install also switches the focal server's services to the user credentials held in the
 * infrastructure focal server's setup.xml, when isAuthenticationChangeRequire calls for it.
 * Subclasses can change the service ids or limit scripts to Windows. A null id skips that script,
 * and the time estimates count a script only when needToRun allows it.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class InstallerFocalStandard extends InstallerComponent
{

    private ComponentInstallationTypeFocal m_type;
    private SchemaInstallScript m_schemaScript;

    public InstallerFocalStandard(ComponentInstallationTypeFocal type, SetupProcess process,
            ComponentInstallation installation) throws PssInternalException
    {
        super(process, installation);
        m_type = type;
        // Built once per installer and shared by install, uninstall and both non-zero time
        // estimates.
        m_schemaScript = new SchemaInstallScript(getSetupProcess(), m_type.getProductCode(), installation);
    }

    protected String getInstallServiceId()
    {
        // Lower-cases the product code and appends a suffix: a product code ABC gives
        // abc-fp-install. The two uninstall ids below follow the same pattern.
        return EnhancedString.lower(m_type.getProductCode().toString()) + "-fp-install";
    }

    protected String getInstallActionItemsServiceId()
    {
        // Null by default, so doInstall skips the action-items script unless a subclass returns an
        // id.
        return null;
    }

    protected String getUninstallServiceId()
    {
        return EnhancedString.lower(m_type.getProductCode().toString()) + "-fp-uninstall";
    }

    protected String getUninstallActionItemsServiceId()
    {
        return EnhancedString.lower(m_type.getProductCode().toString()) + "-fp-uninstall-action-items";
    }

    protected boolean runScriptOnlyOnWindows()
    {
        // Subclasses return true to skip every script run through runScript on servers whose
        // flavor is not Windows.
        return false;
    }

    private boolean needToRun(String serviceId) throws PssInternalException
    {
        if (serviceId == null)
        {
            return false;
        }
        // Either a null id, or a non-Windows server when the override asks for Windows only, means
        // the script is skipped. The time estimates use the same test, so they track what actually
        // runs.
        if (runScriptOnlyOnWindows() && !getComponentInstallation().getServer().getOsFlavor()
                .equals(FactoryOsFlavor.WINDOWS))
        {
            return false;
        }
        return true;
    }

    private void runScript(String serviceId, boolean oldFormat, boolean simulateEnd) throws PssInternalException
    {
        if (needToRun(serviceId))
        {
            // Each script gets a new, empty ScriptInput; oldFormat and simulateEnd are passed on
            // to runScriptOnComponentServer unchanged.
            ScriptInput input = new ScriptInput();
            runScriptOnComponentServer(serviceId, input, oldFormat, simulateEnd);
        }
    }

    private void killServicesConsole() throws PssInternalException
    {
        if (getComponentInstallation().getServer().getOsFlavor() instanceof OsFlavorWindows)
        {
            runScript("in-kill-services-manager", false, false);
        }
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        // The order is: end the services console, do the schema work, update the service
        // credentials, then run the install script in old format and the action-items script in
        // new format.
        killServicesConsole();
        m_schemaScript.doWork();
        updateServiceAuthentication(this.getComponentInstallation().getServer());
        runScript(getInstallServiceId(), true, false);
        runScript(getInstallActionItemsServiceId(), false, false);
    }

    /**
     * Updates the services on the given focal server to run with the user credentials
     * taken from the setup file of the infrastructure focal server, when required.
     */
    public static void updateServiceAuthentication(DbServer focalServer) throws PssInternalException
    {
        if (!isAuthenticationChangeRequire(focalServer))
        {
            return;
        }
        // The credentials come from the setup.xml of the server that hosts the infrastructure
        // focal installation, found through the given server's proxy. They are not read from the
        // given server itself.
        Element setupFile = getServerSetupFile(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(focalServer.getProxy()).getServer());
        Element setupAuthentication = setupFile.getChild("authentication");
        ServicesManager manager = new ServicesManager(focalServer);
        // Updates the services in user mode, using the user, password and domain texts of the
        // authentication element.
        manager.update("user",
                setupAuthentication.getChildText("user"),
                setupAuthentication.getChildText("password"),
                setupAuthentication.getChildText("domain"));
    }

    /**
     * Returns true only when three things hold: the PW focal type is installed, the DBMS
     * parameters use Windows authentication, and the focal server's own setup.xml does not already
     * set authentication mode to user. If any check fails, it returns false.
     */
    private static boolean isAuthenticationChangeRequire(DbServer focalServer) throws PssInternalException
    {
        DbProxy dbProxy = focalServer.getProxy();
        if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy))
        {
            return false;
        }
        if (!new DbmsParameters(dbProxy).isUsingWindowsAuthentication())
        {
            return false;
        }
        Element setupFile = getServerSetupFile(focalServer);
        if (setupFile.getChild("authentication").getChildText("mode").equals("user"))
        {
            return false;
        }
        return true;
    }

    private static Element getServerSetupFile(DbServer server) throws PssInternalException
    {
        FilesHandler handler = new FilesHandler(server);
        // Reads infra/setup.xml from the given server through a FilesHandler and returns its root
        // element.
        return new XmlBuilder(handler.getFileInputStream("infra/setup.xml")).getRoot();
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        //kill services console actions
        killServicesConsole();

        // Uninstall also does the schema work before its scripts. It then runs the uninstall
        // script and the action-items script, both in old format; only the latter has simulateEnd
        // set.
        m_schemaScript.doWork();
        runScript(getUninstallServiceId(), true, false);
        runScript(getUninstallActionItemsServiceId(), true, true);
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
    }

    @Override
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        // Base of 5, plus the schema estimate, plus 5 when the install script will run. A schema
        // estimate of 10 gives 20. The action-items script is not counted.
        int time = 5 + m_schemaScript.getTimeEstimation();
        if (needToRun(getInstallServiceId()))
        {
            time += 5;
        }
        return time;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        // Same base, plus 5 for each of the two uninstall scripts that will run. A schema estimate
        // of 10 with both scripts running gives 25.
        int time = 5 + m_schemaScript.getTimeEstimation();
        if (needToRun(getUninstallActionItemsServiceId()))
        {
            time += 5;
        }
        if (needToRun(getUninstallServiceId()))
        {
            time += 5;
        }
        return time;
    }

}
