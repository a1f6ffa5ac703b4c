/*
 * Installs, registers, rolls back and removes the listener component (the "BA") of one server. The
 * constructor resolves the Server and merges the setup parameters into its ServerParameters.
 * getTimeEstimationInstall must run before doInstall because it sets m_requireInstall and
 * m_requireUpdate. It does this by looking the server up in the database and pinging its listener.
 * doInstall then copies and runs the listener package over a ServerConnection, refreshes
 * encryption, the i3fp file and passwords, and writes the server record, keeping it in
 * m_addedServer. rollbackWorker uses that record to undo the addition, and doUninstall removes the
 * server entity when no product installation still needs it.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.security.core.ServerKeysExtricator;
import com.sydalia.infra.security.core.ServerSecurity;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileSelfExtract;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

public class InstallerServer extends InstallerComponent {

   /**
    * Registry setting: when true, the RSA public key is also copied into infra/rsa under the new
    * installation folder.
    */
   public static final String SETTING_COPY_RSA = "copy-rsa-public-key-to-new-ba";
   /**
    * Registry setting read as a long and passed as the timeout when transferring the listener
    * package to the server.
    */
   public static final String SETTING_TRANSFER_BA_TIMEOUT = "transfer-ba-timeout";

   /**
    * Progress units: an install that needs both steps estimates 60 + 22 = 82, and an update alone
    * estimates 2 + 20 = 22.
    */
   private final static int TIME_INSTALL = 60;
   private final static int TIME_UPDATE_DB = 2;
   private final static int TIME_UPDATE_CONFIG = 20;
   private final static int TIME_UPDATE = TIME_UPDATE_DB + TIME_UPDATE_CONFIG;

   private ServerParameters m_parameters;
   private Server m_server;
   /**
    * Set only by getTimeEstimationInstall. If that call is skipped, both flags stay false and
    * doInstall does nothing.
    */
   private boolean m_requireInstall;
   private boolean m_requireUpdate;

   /**
    * Non-null only after updateDb has succeeded in doInstall. rollbackWorker returns at once while
    * it is null.
    */
   private DbServer m_addedServer = null;

   public InstallerServer(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
      super(setupProcess, componentInstallation);

      String serverName = componentInstallation.getServer().getName();
      // In uninstall mode the Server is built from a parameter named
      // "<server>-server-machine-name", which is set to the server name first. Otherwise the
      // server is taken by name from the process's server list.
      if (setupProcess.getMode() instanceof SetupModeUninstall) {
         setupProcess.getParameters().setParameter(serverName + "-server-machine-name", serverName);
         m_server = new Server(setupProcess, serverName + "-server-machine-name", false);
      } else {
         m_server = setupProcess.getServers().getServerByName(serverName, true);
      }
      m_parameters = m_server.getParameters();
      // unite the setup parameters such as password in this case
      m_parameters.update(getSetupProcess().getParameters(), true);
   }

   @Override
   protected void doEdit() throws PssInternalException {}

   /**
    * Checks whether uninstall of the server is required.
    * @param setupProcess the setup process
    * @param dbServer the db server
    * @return whether uninstall is required
    * @throws PssInternalException
    */
   public static boolean isUninstallRequired(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
      if (RegisteredProductInfrastructure.containsProductInstallation(dbServer, false)) {
         // other product installations still exist on the server
         return false;
      }
      // The auto-remove-ba setting forces removal for any process type, but only after the check
      // above has found no other product installation.
      if (SetupRegistrySettings.getInstance().getSettingBoolean("auto-remove-ba")) {
         return true;
      }
      // only server and framework setup processes remove the BA
      if (setupProcess instanceof SetupProcessServer || setupProcess instanceof SetupProcessFramework) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected void doUninstall() throws PssInternalException {

      DbServer dbServer = getComponentInstallation().getServer();
      // The record is loaded before the checks below, so they work on its stored state.
      dbServer.load();

      if (!isUninstallRequired(getSetupProcess(), dbServer)) {
         return;
      }

      // really delete only when no product installation remains
      boolean realDelete = !RegisteredProductInfrastructure.containsProductInstallation(dbServer, true);
      // isUninstallRequired queried with false. The second query passes true, and its negation
      // decides whether the entity removal is a real delete.
      new EntityServer(dbServer).remove(realDelete, false);

      // For a relay server, a relay-disable request is also sent to the setup proxy after the
      // entity is removed.
      if (dbServer.getRelay()) {
         sendUpdateRelayDisableRequest(dbServer);
      }

      // Other components are informed of the uninstall with the id of the server's proxy.
      new ServerInformer(dbServer).syncAndinform("UNINSTALL", dbServer.getProxy().getId());

   }

   @Override
   protected InstallerPriority getPriority() {
      return InstallerPriority.INSTALL_SERVER;
   }

   @Override
   protected int getTimeEstimationEdit() throws PssInternalException {
      return 0;
   }

   @Override
   protected int getTimeEstimationUninstall() throws PssInternalException {
      return 5;
   }

   @Override
   protected int getTimeEstimationInstall() throws PssInternalException {
      // Worked cases: found in the database, so the running server is checked and 0 is returned.
      // Not found and ping fails, so the estimate is 22 + 60 = 82. Not found and ping succeeds, so
      // the estimate is 22.
      int time = 0;

      if (foundInDbWithBa()) {
         verifyExistingServerUp();
         // already installed
         m_requireUpdate = false;
         m_requireInstall = false;
      } else {
         m_requireUpdate = true;
         time += TIME_UPDATE;
         m_parameters.getPort(true);
         time += getTimeEstimationInstallReal();
      }
      return time;
   }

   private int getTimeEstimationInstallReal() throws PssInternalException {
      int time = 0;
      ServerCheck serverCheck = new ServerCheck(m_parameters.getFullName(), m_parameters.getPort(true));
      // A null result from checkPing is treated as a reachable listener. In that case only the
      // listener must be free, and no files are installed.
      if (serverCheck.checkPing() == null) {
         // already installed in this parameters set. Verify that the listener
         // port is free
         m_requireInstall = false;
         serverCheck.verifyListenerFree();
      } else {
         // listener not reachable. Verify that the port is free
         m_requireInstall = true;
         serverCheck.verifyPortFree();
         time += TIME_INSTALL;
         // The parameters needed for a fresh install are verified here, during estimation, before
         // any file is copied.
         m_parameters.verifyExistForInstall();
      }
      return time;
   }

   private boolean foundInDbWithBa() throws PssInternalException {
      // The port is read with false here, unlike elsewhere, and any server the locator returns
      // counts as found with a BA.
      ServerLocator serverLocator = new ServerLocator(m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(false), true, true, true, false, getSetupProcess().getProxy());
      DbServer dbServer = serverLocator.locate();
      if (dbServer != null) {
         return true;
      } else {
         return false;
      }
   }

   private void verifyExistingServerUp() throws PssInternalException {
      CheckServerUp checkServerUp = new CheckServerUp(getSetupProcess(), getSetupProcess().getProxy(),
            m_parameters.getName());
      checkServerUp.invoke();
   }

   @Override
   protected void doInstall() throws PssInternalException {
      // The listener is installed before the update steps because those steps contact it at its
      // full name and port.
      if (m_requireInstall) {
         installListener();
         getSetupProcess().progressReportCompleted(TIME_INSTALL, "listener installation");
      }

      if (m_requireUpdate) {
         updateEncryptionCommunication();
         updateI3fpFile();
         updateEncryptionPasswords();
         getSetupProcess().progressReportCompleted(TIME_UPDATE_CONFIG, "listener update");
         // The record returned by updateDb is kept so that rollbackWorker can undo it. The two
         // progress reports add up to TIME_UPDATE, which matches the estimate.
         m_addedServer = updateDb();
         new ServerInformer(m_server.getDbServer()).syncAndinform("INSTALL",
               m_server.getDbServer().getProxy().getId());
         getSetupProcess().progressReportCompleted(TIME_UPDATE_DB, "server add");
      }
   }

   /**
    * Asks the running listener for its installation folder through Verifier, and for its OS
    * details through GetOs. Both are written into the in-memory DbServer before updateDb persists
    * it.
    */
   private void updateCachedDbServer(DbServer dbServer) throws PssInternalException {
      Verifier verifier = new Verifier();
      verifier.verifyListener(m_parameters.getFullName(), m_parameters.getPort(true).intValue(), true, false);
      dbServer.setInstallationFolder(verifier.getFolder());

      GetOs getOs = new GetOs(m_parameters.getFullName(), m_parameters.getPort(true).intValue());
      getOs.invoke();
      getOs.fillDbServer(dbServer);
   }

   /**
    * Takes the in-memory record from the process's server list, refreshes it from the listener,
    * and sets its proxy and monitored flag. If no stored server exists for this proxy and name,
    * that object is added. Otherwise its properties are copied onto the stored record, which is
    * updated. Either way, the returned object is the persisted record.
    */
   private DbServer updateDb() throws PssInternalException {
      DbServer dbServer = getSetupProcess().getServers().getServerByName(m_parameters.getName(), true).getDbServer();
      updateCachedDbServer(dbServer);
      dbServer.setProxy(getSetupProcess().getProxy());
      dbServer.setMonitored(true);

      DbServer databaseDbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), m_parameters.getName(),
            true, false);
      if (databaseDbServer == null) {
         SetupLogger.trace("adding server " + m_parameters.getName());
         dbServer.add();
         return dbServer;
      } else {
         databaseDbServer.copyProperties(dbServer);
         SetupLogger.trace("updating server " + m_parameters.getName());
         databaseDbServer.update();
         return databaseDbServer;
      }
   }

   private void installListener() throws PssInternalException {

      // The setup file content is built from the server parameters and uploaded as setup.xml
      // before the package runs.
      SetupFile setupFile = new SetupFile(m_parameters);

      copyAndExtractInstallationFiles(setupFile);

      // Blocks until the newly started listener answers on the configured port.
      new ListenerStartupWait(m_parameters.getFullName(), m_parameters.getPort(true).intValue(), true,
            getSetupProcess().getGuiApi(), false).waitForStartup();
   }

   private void copyAndExtractInstallationFiles(SetupFile setupFile) throws PssInternalException {
      UiMessage message = new UiMessage(17685);
      message.setParameter("server", m_server.getName());
      GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), message);

      // The connection is freed in the finally block, even when copying or running the package
      // throws.
      ServerConnection serverConnection = m_server.getServerConnection();
      try {
         copyAndExtractInstallationFiles(setupFile, serverConnection);
      } finally {
         serverConnection.free();
      }
   }

   /**
    * The order matters. The folder is created, then setup.xml is written locally under
    * ./products/i3fp/tmp/<server>/ and transferred. Next the BA package is prepared into the
    * distribution source, fetched back, transferred with the timeout setting and run from the
    * folder. The RSA key is copied last, if the setting asks for it.
    */
   private void copyAndExtractInstallationFiles(SetupFile setupFile, ServerConnection serverConnection)
         throws PssInternalException {

      String folder = m_parameters.getInstallationFolder(true);
      UiMessage message = new UiMessage(17686);
      message.setParameter("server", m_server.getName());
      message.setParameter("folder", folder);
      GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), message);
      serverConnection.runCommandNoOutput("mkdir -p " + folder);

      message = new UiMessage(17687);
      message.setParameter("server", m_server.getName());
      GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), message);
      new File("./products/i3fp/tmp/" + m_server.getName()).mkdirs();
      String setupFileName = "./products/i3fp/tmp/" + m_server.getName() + "/" + "setup.xml";
      EnhancedFile file = new EnhancedFile(setupFileName);
      file.createWithData(setupFile.getContent());
      serverConnection.transferFile(setupFileName, folder);

      DbServer dbServer = getSetupProcess().getServers().getServerByName(m_parameters.getName(), true).getDbServer();

      // create transfer entity
      TransferredFile transferredFile = new TransferredFileSelfExtract(dbServer,
            RegisteredProductInfrastructure.PRODUCT_CODE, "ba");
      // Extraction is turned off for this transfer. The package is instead executed on the server
      // further below.
      transferredFile.setExtract(false);
      TransferredFiles transferredFiles = new TransferredFiles();
      transferredFiles.addFile(transferredFile);

      // transfer the file into the distribution source
      transferredFiles.prepareAndTransfer(getSetupProcess(), 0, null);

      // get it from the distribution source
      File fileInDistribution = DistributionSource.getInstance().getFile(getSetupProcess().getProxy(),
            transferredFile.getFileName(), null, true);

      // transfer to server
      serverConnection.transferFile(fileInDistribution.getAbsolutePath(), folder,
            SetupRegistrySettings.getInstance().getSettingLong(SETTING_TRANSFER_BA_TIMEOUT));

      message = new UiMessage(17688);
      message.setParameter("server", m_server.getName());
      GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), message);

      // The relative "./" path in the next command depends on this cd taking effect for the
      // connection's later commands.
      serverConnection.runCommandNoOutput("cd " + folder);

      // The package run has its own timeout, read from the listener-run-command-timeout registry
      // setting.
      serverConnection.runCommand("./" + transferredFile.getFileName(),
            SetupRegistrySettings.getInstance().getSettingLong("listener-run-command-timeout"));

      if (SetupRegistrySettings.getInstance().getSettingBoolean(SETTING_COPY_RSA)) {
         serverConnection.transferFile("infra/rsa/public_key.rsa", folder + "/infra/rsa");
      }

   }

   /**
    * Rewrites the listener's i3fp configuration on the server. When that file ended up using an IP
    * address for the focal point, an action item asks for a host name instead.
    */
   private void updateI3fpFile() throws PssInternalException {

      SetupLogger.getLogger().fine("updating i3fp configuration file");
      I3FocalPointFile i3fpFile = new I3FocalPointFile(m_parameters, getSetupProcess().getProxy());
      i3fpFile.updateFileOnServer();
      if (i3fpFile.getIpUsed()) {
         addIpActionItems(i3fpFile.getI3fpHost(), i3fpFile.getI3fpIp());
      }
   }

   private void addIpActionItems(String hostName, String ipAddress) throws PssInternalException {

      UiMessage actionMessage = new UiMessage(17739, "Change IP to Host name");
      actionMessage.setParameter("name", m_parameters.getName());
      actionMessage.setParameter("focal-name", hostName);
      actionMessage.setParameter("focal-ip", ipAddress);

      // The item is queued on the setup process's action item list rather than being added
      // directly as in rollbackWorker.
      ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), actionMessage);
      getSetupProcess().getActionItems().add(actionItem);

   }

   private void updateEncryptionCommunication() throws PssInternalException {

      // The block runs for a Unix flavor whose listener is not running, or for a Windows flavor
      // whose listener is running. A running Unix listener or a stopped Windows listener skips
      // every step, including the cache update.
      if (((m_parameters.getFlavor(true) instanceof OsFlavorUnix && !m_server.isListenerRunning()) || (m_parameters.getFlavor(true) instanceof OsFlavorWindows && m_server
            .isListenerRunning()))) {
         boolean isInstallNode = isInstallMode();
         // Keys are extracted only when no security password is set but an install user and an
         // encrypted install password exist. The password is decrypted with I3Encrypt before it is
         // passed on.
         if (m_parameters.getSecurityPassword() == null && m_parameters.getInstallUser() != null
               && m_parameters.getInstallEncryptedPassword() != null) {


            // When remote crypt update is requested, the crypt parameters are produced as an
            // element and written into the server's setup file.
            if (m_parameters.getRemoteCryptUpdate()) {
               ServerCryptFileEncryption serverCryptFileEncryption = new ServerCryptFileEncryption(m_parameters.getName(), null);
               Element setupFileCrypt = serverCryptFileEncryption.produceCryptParametersToSetupFile();
               ServerSecurity serverSecurity = new ServerSecurity(m_server.getDbServer().getId(), m_parameters.getName(),
                     m_parameters.getFullName(), m_parameters.getPort(true), isInstallMode());
               serverSecurity.updateServerSetupFile(setupFileCrypt, isInstallMode());

            }

            ServerKeysExtricator serverRsaKeysExtricator = new ServerKeysExtricator(m_server.getDbServer().getId(),
                  m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(true), isInstallNode);
            serverRsaKeysExtricator.extricateRsaFilesOnServer(m_parameters.getInstallUser(),
                  new I3Encrypt().decrypt(m_parameters.getInstallEncryptedPassword()),
                  m_parameters.getInstallationFolder(true), m_parameters.getSecuredProtocols(),
                  m_parameters.getFlavor(true));

         }
         // The listener cache is updated whenever the outer condition holds, even if the key steps
         // above were skipped.
         CacheUpdate.updateListener(m_parameters.getFullName(), m_parameters.getPort(true), null);
      }
   }

   /**
    * Each call builds a new ServerCheck against the full name and port.
    * updateEncryptionCommunication calls it up to three times.
    */
   private boolean isInstallMode() throws PssInternalException {
      String serverFullName = m_parameters.getFullName();
      int serverPort = m_parameters.getPort(true);
      return new ServerCheck(serverFullName, serverPort).isInstallMode();
   }

   private void updateEncryptionPasswords() throws PssInternalException {
      // Pushes the password configuration from ./infra/passwords to the listener at the full name
      // and port.
      ConfigFilesUpdater updater =  new ConfigFilesUpdater("./infra/passwords");
      updater.setTarget(m_parameters.getFullName(), m_parameters.getPort(true).intValue());
      updater.handleServer("passwords");
   }

   @Override
   protected void rollbackWorker() throws PssInternalException {
      // remove the data of a server added by this installer unless it is still in use
      if (m_addedServer == null) {
         return;
      }
      if (RegisteredProductInfrastructure.containsProductInstallation(m_addedServer, true)) {
         return;
      }
      // A server that carries a focal installation is also left untouched.
      if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(m_addedServer, false)) {
         return;
      }

      // prepare action item message
      DbInstallation actionItemInstallation = DbInstallation.loadByServerAndComponentInstallationType(m_addedServer,
            RegisteredProductInfrastructure.TYPE_BA, true, false);
      // in case the ba installation was not assigned yet
      if (actionItemInstallation == null) {
         actionItemInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
      }

      // remove the installations of the server
      for (DbInstallation dbInstallation : m_addedServer.getInstallations(true)) {
         dbInstallation.delete();
      }
      // The folder and OS flavor are read before the two calls below update the record, and they
      // fill the cleanup message.
      String folder = m_addedServer.getInstallationFolder();
      OsFlavor flavor = m_addedServer.getOsFlavor();
      EntityRemoteServer.updateDbServer(m_addedServer);
      m_addedServer.update();

      SetupLogger.trace("server " + m_addedServer.getName() + " rolledback");

      UiMessage message;
      // Windows and other flavors use different message resources, both titled "remove server
      // leftovers".
      if (flavor instanceof OsFlavorWindows) {
         message = new UiMessage(17583, "remove server leftovers");
      } else {
         message = new UiMessage(17584, "remove server leftovers");
      }
      message.setParameter("server", m_addedServer.getName());
      message.setParameter("folder", folder);

      ActionItem actionItem = new ActionItem(actionItemInstallation, null, ActionItemOrigin.UNINSTALL, null, message,
            null);
      actionItem.add();

      // The process's server list is reset after the rollback.
      getSetupProcess().getServers().reset();
   }

   /**
    * Wraps the server id in an element, sends it as an "i3fp-relay-disable" request to this
    * setup's proxy, and uses the convert-listener-request-timeout setting as the timeout.
    */
   private void sendUpdateRelayDisableRequest(DbServer server) throws PssInternalException {
      Element element = new Element("dummy");

      element.addContent(new Element("server-id").setText(Integer.toString(server.getId())));

      Requestor requestor = new Requestor("in-setup-simple",
            "/proxy/" + getSetupProcess().getProxy().getId());

      requestor.addRequest("i3fp-relay-disable", element);
      requestor.setTimeout(SetupRegistrySettings.getInstance().getSettingInt("convert-listener-request-timeout"));

      requestor.sendRequests();
   }
}
