/*
 * Moves a product's focal installation from an old server to a new one by running setup. It
 * uninstalls on the old server, installs on the new one, writes the old registry settings onto the
 * new server and sends an informer notice. While the old installation still exists, move() saves
 * four kinds of state from it: setup parameters, configuration files, registry settings and
 * instance connection ids. Each goes into a file under ./infra/rename_move, and when the old
 * installation is gone each is read back from that file instead. Subclasses supply the setup
 * process name and may adapt runSetup. The static sanityCheck is shared with the manual mode.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.files.InstallationConfigurationFilesSettings;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;

public abstract class MoveFocalIncludingSetup extends MoveFocal
{
    /**
     * Ids of the instances attached to the focal installation. move() sets them before install,
     * and runSetup hands them to InstallerFixConnections when fixConnections is true, so runSetup
     * with true relies on move() having filled this first.
     */
    private HashSet<Integer> m_instancesConnections;

    /**
     * Goes into the "setup-process" parameter so the factory builds the matching process when the
     * uninstall parameters are loaded.
     */
    protected abstract String getSetupProcessName() throws PssInternalException;

    public void move() throws PssInternalException
    {
        // Passes false so a run where the focal is installed nowhere is still accepted; the saved
        // files then supply the old state.
        sanityCheck(this, false);

        // Runs first, so a missing installation with no parameters file throws 17946 before any
        // configuration is pushed or any file is written.
        SetupParameters parameters = getParametersForUninstall();
        // handleConfiguration, getConnections and loadRegistry each capture the old installation
        // to a file. They must run before uninstall, because afterwards
        // isInstalled(getOldServer()) is false and they read those files instead.
        handleConfiguration();
        m_instancesConnections = getConnections();
        RegistrySettings registry = loadRegistry();
        // The action item stays in place if any later step throws, and is deleted only after
        // install and the registry save succeed.
        produceActionItem();
        handleOsAuthentication();
        // Skipped when the old server no longer holds the installation, so a later run after a
        // failed install goes straight to installing.
        uninstall(parameters);
        install(parameters);
        // Applies the registry settings taken from the old server to the new server.
        registry.saveToRegistry(null, null, null, getProductCode(), InstallationCode.FOCAL, getNewServer());
        removeActionItem();
        CacheUpdate.updateMain();

        inform();
        
        // The snapshot files are deleted only after every earlier step has succeeded; if one
        // throws, they remain for the next run.
        new File(getFileNameConfiguration()).delete();
        new File(getFileNameParameters()).delete();
        new File(getFileNameRegistry()).delete();
    }

    private void handleOsAuthentication() throws PssInternalException
    {
        // Updates service authentication for the new server before either setup run.
        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        InstallerFocalStandard.updateServiceAuthentication(newServer);
    }

    private String getFileNameConnections() throws PssInternalException
    {
        return getFileName("connections");
    }

    private String getFileNameConfiguration() throws PssInternalException
    {
        return getFileName("configuration");
    }

    private String getFileNameRegistry() throws PssInternalException
    {
        return getFileName("registry");
    }

    private String getFileNameParameters() throws PssInternalException
    {
        return getFileName("parameters");
    }

    /**
     * Paths are relative to the working directory, e.g. type "registry" with product code abc
     * gives ./infra/rename_move/focal_registry_abc.xml.
     */
    private String getFileName(String type) throws PssInternalException
    {
        return "./infra/rename_move/focal_" + type + "_" + getProductCode().getCode() + ".xml";
    }

    /**
     * When the old server holds the installation, builds settings for the old server's name and
     * saves them as XML. Otherwise it rebuilds them from that saved XML, which must then exist.
     */
    private RegistrySettings loadRegistry() throws PssInternalException
    {
        RegistrySettings registry;
        if (isInstalled(getOldServer()))
        {
            DbServer oldServer = DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true);
            registry = new RegistrySettings(null, null, null, getProductCode(), InstallationCode.FOCAL, oldServer.getName());
            new XmlPrinter(registry.toXml()).print(getFileNameRegistry());
        }
        else
        {
            registry = new RegistrySettings(new XmlBuilder(getFileNameRegistry()).getRoot());
        }
        return registry;
    }

    /**
     * Same pattern as loadRegistry: take the ids from the database while installed, otherwise read
     * the ids saved earlier.
     */
    private HashSet<Integer> getConnections() throws PssInternalException
    {
        if (isInstalled(getOldServer()))
        {
            return getConnectionsFromInstalled();
        }
        else
        {
            return getConnectionsFromFile();
        }
    }

    /**
     * Collects the instance id of every instance installation of the product's focal. Duplicate
     * ids collapse in the set, which is saved before it is returned.
     */
    private HashSet<Integer> getConnectionsFromInstalled() throws PssInternalException
    {
        HashSet<Integer> instancesConnections = new HashSet<Integer>();

        DbInstallation focal = DbInstallation.loadByProductAndType(getProxy(), getProductCode(), InstallationCode.FOCAL, false, true);
        for (DbInstanceInstallation dbInstanceInstallation : focal.getInstallationInstances(true))
        {
            instancesConnections.add(dbInstanceInstallation.getInstance().getId());
        }

        saveConnectionsToFile(instancesConnections);
        return instancesConnections;
    }

    @SuppressWarnings("unchecked")
    private HashSet<Integer> getConnectionsFromFile() throws PssInternalException
    {
        // Deserializes the object written by saveConnectionsToFile, hence the unchecked cast; this
        // file holds an object stream even though its name ends in .xml.
        FileInputStream in = new EnhancedFile(getFileNameConnections()).getInputStream();
        return (HashSet<Integer>) EnhancedObjectStream.getObjectFromStream(in);
    }

    private void saveConnectionsToFile(HashSet<Integer> instancesConnections) throws PssInternalException
    {
        FileOutputStream out = new EnhancedFile(getFileNameConnections()).getOuputStream();
        EnhancedObjectStream.writeObjectToStream(instancesConnections, out);
    }

    /**
     * Pulls the configuration files from the old server into XML only while it still holds the
     * installation.
     */
    private void handleConfiguration() throws PssInternalException
    {
        if (isInstalled(getOldServer()))
        {
            DbServer oldServer = DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true);

            InstallationConfigurationFilesSettings files = new InstallationConfigurationFilesSettings(getProductCode(), InstallationCode.FOCAL);
            new XmlPrinter(files.pullToXml(oldServer, null)).print(getFileNameConfiguration());
        }

        // Runs in both cases, pushing either the file just written or one left by an earlier run
        // to the new server.
        InstallationConfigurationFilesSettings files = new InstallationConfigurationFilesSettings(getProductCode(), InstallationCode.FOCAL);
        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        files.pushFromXml(new XmlBuilder(getFileNameConfiguration()).getRoot(), newServer, null);
    }

    /**
     * Sent after install and the registry save, carrying both server names under the
     * MOVE-FOCALPOINT event.
     */
    private void inform() throws PssInternalException
    {
        DbServer newServer = DbServer.loadByProxyAndName(getProxy(), getNewServer(), false, true);
        InformerParameters informerParameters = new InformerParameters(getProductCode().getCode(), InstallationCode.FOCAL.getCode(), null, newServer.getProxy().getId(), "MOVE-FOCALPOINT");
        informerParameters.addFreeParameter("old-server",getOldServer());
        informerParameters.addFreeParameter("new-server",getNewServer());
        
        informerParameters.setSynchronized(true);
        informerParameters.setSuppressError(true);
        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(informerParameters);
        requestor.send();
    }

    /**
     * Sets the requested mode, builds the process for the current user and, when fixConnections is
     * true, adds an ad hoc installer that receives m_instancesConnections before the process is
     * invoked.
     */
    protected void runSetup(SetupParameters parameters, SetupMode mode, boolean fixConnections) throws PssInternalException
    {
        parameters.setParameter("setup-mode", mode);
        SetupProcess process = SetupProcess.produce(parameters, null, getUserId(), false);
        if (fixConnections)
        {
            Installers installers = new Installers();
            installers.addInstaller(new InstallerFixConnections(process, getProductCode(), m_instancesConnections));
            process.setAdhocInstallers(installers);
        }
        process.invoke();
    }

    /**
     * Describes a move of the focal running on the old server, with the component still active and
     * the proxy taken from the old server's record. The factory then builds the named process and
     * loads the full parameter set from it.
     */
    private SetupParameters getParametersForUninstallFromInstalled() throws PssInternalException
    {
        SetupParameters parameters = new SetupParameters();
        parameters.setParameter("setup-process", getSetupProcessName());
        parameters.setParameter("move-rename-old-server-machine-name", getOldServer());
        parameters.setParameter("move-rename-new-server-machine-name", getNewServer());
        parameters.setParameter("component-still-active", true);
        parameters.setParameter("focal-admin-mode", FocalAdminMode.MOVE);
        parameters.setParameter("detected-proxy-id", DbServer.loadByProxyAndName(getProxy(), getOldServer(), false, true).getProxy().getId());
        parameters.setParameter("focal-server-machine-name", getOldServer());

        SetupProcess process = new FactorySetupProcess().produce(parameters, null);
        // LoadPasswords.FULL loads the stored passwords too, so the set returned, and later saved
        // to the parameters file, carries them.
        process.loadParameters(LoadPasswords.FULL, true);

        return process.getParameters();
    }

    /**
     * Built the same way on every call, so removeActionItem deletes an item made from the same
     * product and server names that produceActionItem added.
     */
    private ActionItem getActionItem() throws PssInternalException
    {
        UiMessage message = new UiMessage(17924, "you need to complete the move focal");
        message.setParameter("product", getProductCode());
        message.setParameter("cli-product", getProductCode());
        message.setParameter("cli-old-server", getOldServer());
        message.setParameter("cli-new-server", getNewServer());

        return new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(getProxy()), null, ActionItemOrigin.INSTALL, null, message, null);
    }

    private void produceActionItem() throws PssInternalException
    {
        getActionItem().add();
    }

    private void removeActionItem() throws PssInternalException
    {
        getActionItem().delete();
    }

    /**
     * Checks, in order, that the focal sits on the old server or nowhere, that the new server has
     * a listener, that both servers are up to date, and that the product's focal type accepts the
     * new server.
     */
    public static void sanityCheck(MoveFocal moveFocal, boolean mustBeInstalled) throws PssInternalException
    {
        verifyInstalledOnOld(moveFocal, mustBeInstalled);
        verifyServerExistingWithListener(moveFocal.getProxy(), moveFocal.getNewServer());
        verifyServerVersionOk(moveFocal.getProxy(), moveFocal.getOldServer());
        verifyServerVersionOk(moveFocal.getProxy(), moveFocal.getNewServer());
        verifyNewServerSupported(moveFocal);
    }

    private static void verifyNewServerSupported(MoveFocal moveFocal) throws PssInternalException
    {
        // The new server must exist here; the listener check before this one already loaded it
        // with the same flags.
        DbServer dbServer = DbServer.loadByProxyAndName(moveFocal.getProxy(), moveFocal.getNewServer(), false, true);
        ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(moveFocal.getProductCode(), InstallationCode.FOCAL, true);
        if (type.isServerValid(dbServer))
        {
            return;
        }

        InfraException e = new InfraException(null, "server not supported");
        e.setErrorNumber(17925);
        e.setParameter("server", dbServer.getName());
        e.setParameter("product", moveFocal.getProductCode().getCode());
        throw e;
    }

    public static void verifyServerVersionOk(DbProxy dbProxy, String serverName) throws PssInternalException
    {
        // A server that does not load (null) passes the check; only an existing server that is out
        // of date throws 17923, with its version and the main server version.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, false);
        if (dbServer == null)
        {
            return;
        }

        ServersVersions servers = new ServersVersions();
        if (servers.isServerUptoDate(dbServer))
        {
            return;
        }

        InfraException e = new InfraException(null, "server version too low");
        e.setErrorNumber(17923);
        e.setParameter("server", serverName);
        e.setParameter("version", servers.getServerVersion(dbServer).toString());
        e.setParameter("i3fp-version", servers.getMainServerVersion().toString());
        throw e;
    }

    private static void verifyInstalledOnOld(MoveFocal moveFocal, boolean mustBeInstalled) throws PssInternalException
    {
        // A null result means the focal is installed nowhere and passes; an installation on the
        // old server also passes, and any other server throws 17922.
        DbInstallation installed = DbInstallation.loadByProductAndType(moveFocal.getProxy(), moveFocal.getProductCode(), InstallationCode.FOCAL, false, mustBeInstalled);
        if (installed == null)
        {
            return;
        }
        if (installed.getServer().getName().equals(moveFocal.getOldServer()))
        {
            return;
        }

        InfraException e = new InfraException(null, "already installed on another server");
        e.setErrorNumber(17922);
        e.setParameter("product", moveFocal.getProductCode());
        e.setParameter("old-server", moveFocal.getOldServer());
        e.setParameter("installed-server", installed.getServer().getName());
        throw e;
    }

    private void uninstall(SetupParameters parameters) throws PssInternalException
    {
        if (!isInstalled(getOldServer()))
        {
            return;
        }
        runSetup(parameters, FactorySetupMode.UNINSTALL, false);
    }

    private void install(SetupParameters parameters) throws PssInternalException
    {
        runSetup(parameters, FactorySetupMode.INSTALL, true);
    }

    /**
     * While the old server holds the installation, loads the parameters from it and saves them to
     * file. Otherwise it reads the saved file, throwing 17946 when there is none.
     */
    private SetupParameters getParametersForUninstall() throws PssInternalException
    {
        SetupParameters parameters;
        if (isInstalled(getOldServer()))
        {
            parameters = getParametersForUninstallFromInstalled();
            parameters.saveToFile(getFileNameParameters());
        }
        else
        {
            if (!new File(getFileNameParameters()).exists())
            {
                InfraException e = new InfraException(null, "FocalPoint is not installed");
                e.setErrorNumber(17946);
                e.setParameter("product", getProductCode());
                throw e;
            }

            parameters = new SetupParameters(getFileNameParameters());
        }

        // Set after saving, so the CD path is never written to the parameters file and has to be
        // supplied on each run.
        if (getCdPath() != null)
        {
            parameters.setParameter("installation-cd-path", getCdPath());
        }

        return parameters;
    }

    /**
     * True only when the server exists and has a focal installation of this product; either lookup
     * returning null gives false.
     */
    private boolean isInstalled(String server) throws PssInternalException
    {
        DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), server, false, false);
        if (dbServer == null)
        {
            return false;
        }
        DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(dbServer, getProductCode(), InstallationCode.FOCAL, false, false);
        if (dbInstallation == null)
        {
            return false;
        }
        return true;
    }

    private static void verifyServerExistingWithListener(DbProxy dbProxy, String serverName) throws PssInternalException
    {
        // The new server must exist, and it must contain a listener or 17921 is thrown.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);

        if (RegisteredProductInfrastructure.containsListener(dbServer, false))
        {
            return;
        }

        InfraException e = new InfraException(null, "must have listener installed");
        e.setErrorNumber(17921);
        e.setParameter("server", serverName);
        throw e;
    }
}
