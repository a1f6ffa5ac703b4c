/*
 * Sets up a new framework on a given machine as a proxy of this main server and reports progress
 * against a fixed total. The target machine and port are read first, because most helpers use the
 * two fields that hold them. The code then installs or reuses a server entity on the machine, puts
 * the focal point software on it and waits until it answers. It copies the login LDAP registry
 * branch to the machine and attaches the machine as a proxy. If the entity was new or had no focal
 * point, the entity is removed. After that the distribution source, installation versions and
 * update records are copied for the new proxy, and the framework setup process runs with the new
 * proxy id.
 */
package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.main.core.registry.MainRegistrySettings;
import com.sydalia.infra.renamemove.core.files.RemoteFolder;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Installs a new framework.
 */
public class RequestInstallNewFramework extends GuiApiProgress
{
 /**
  * The request.
  */
 public static final String REQUEST_TYPE = "install-new-framework";

 /**
  * Transferred files whose names start with this prefix are marked for extraction in
  * transferI3fpFiles.
  */
 public static final String I3_PACKAGE_PREFIX = "psin_i3fp";

 /**
  * Progress amounts.
  */
 private static final int PROGRESS_SERVER = 10;
 /**
  * Share of the progress total reported while the focal point files are transferred.
  */
 private static final int PROGRESS_FILES = 60;
 /**
  * Added once the focal point answers after the wait loop.
  */
 private static final int PROGRESS_I3FP = 10;
 /**
  * Share given to the framework setup process.
  */
 private static final int PROGRESS_FW = 100;
 /**
  * Share given to the attach step.
  */
 private static final int PROGRESS_ATTACH = 50;
 /**
  * Total passed once at the start; each step above reports its own share against it.
  */
 private static final int PROGRESS_ALL = 231;

 /**
  * True only after installServerSetup has run the server setup; it forces installI3fp to transfer
  * files even if the listener already reports as focal point.
  */
 private boolean m_serverInstalled;
 /**
  * Machine name read in loadInput, used by nearly every helper to reach the target.
  */
 private String m_i3fpServer;
 /**
  * Read from a parameter keyed by the machine name, for example "server-machine-port-hostA" when
  * the machine is hostA.
  */
 private int m_i3fpPort;
 /**
  * Collects the action items from attach and from the framework setup; they are saved to the
  * session and written into the response at the end.
  */
 private ActionItems m_items;

 /*-------------------- Methods ---------------------*/
 /*-------------------- Methods (1a) ---------------------*/

 /**
  * {@inheritDoc}
  */
 @Override
 public void performRequest(Element request, Element response) throws Throwable
  {
  GuiApiProgress.updateProgress(this, 0, PROGRESS_ALL, "initialize all");
  m_items = new ActionItems();

  String userId = XMLUtility.getChildTextMandatory(request, "login-user-id");
  SetupParameters fwParameters = new SetupParameters(request);
  loadInput(fwParameters);

  DbProxy dbProxyServer = null;
  // This must be decided before installServer, because installServer may create the server entity,
  // and getServer would then find it.
  boolean needToRemoveServer = isServerRemoveRequired();
  m_serverInstalled = false;
  DbServer dbServerI3fp = installServer(fwParameters, userId);
  // The finally block removes the server entity when required, even if the focal point install,
  // the LDAP copy or the attach throws.
  try
   {
   installI3fp(dbServerI3fp);
   copyLdapSettings();
   dbProxyServer = attach();
   }
  finally
   {
   if (needToRemoveServer)
    new EntityServer(dbServerI3fp).remove(true, true);
   }
  // Reached only when attach returned normally, and the proxy it added is used from here on.
  DistributionSource.getInstance().copyForNewFw(dbProxyServer);
  updateVersion();
  copyUpdates(dbProxyServer);
  // The cache is cleared after the update records are written, so later reads see the copied
  // records.
  UpdatesCache.clearCache();
  // The framework setup process is pointed at the proxy that was just attached.
  fwParameters.setParameter("detected-proxy-id", dbProxyServer.getId());
  installFw(fwParameters, userId);

  m_items.saveToSession(this);
  // store the new action items in the XML response
  EntryActionItems.addActionItemsForGuiInResponse(m_items, response);
  GuiApiProgress.updateProgressCompleted(this);
  }
 
 /**
  * Returns true if the server entity is to be removed after attaching: when the server
  * does not exist yet or has no focal point installed.
  * 
  * @return boolean
  */ 
 private boolean isServerRemoveRequired() throws PssInternalException
	 {
	 // A missing server counts as new and is always removed; an existing one is kept only when it
	 // already has a focal point installed.
	 DbServer oldServer = getServer(false);
	 if (oldServer == null) //new server
		 return true;
	 if(RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(oldServer, false))
		 return false;
	return true;
	 }

	/**
	 * Gives the new focal point server a completed update record for each update id recorded on
	 * the main server.
	 */
	private void copyUpdates(DbProxy dbProxy) throws PssInternalException
		{
		DbServer newI3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);
		DbServer oldI3fp = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		for (DbUpdate dbUpdateMain : DbUpdates.loadByServerSortedByTimeStartingFromNewest(oldI3fp))
			{
			DbUpdate dbUpdateNewI3fp = new DbUpdate(newI3fp, dbUpdateMain.getUpdateId(), true);
			dbUpdateNewI3fp.setCompleted(true);
			dbUpdateNewI3fp.addOrUpdate();
			}
		}

	/**
	 * Takes the ldap subtree of the local registry and sends it as a set request to the target
	 * machine's registry under the login branch.
	 */
	private void copyLdapSettings() throws PssInternalException
		{
		RegistryRequestBuilder requestBuilder = new RegistryRequestBuilder();
		requestBuilder.addSetBranch(1, "/registry/products/infrastructure/login/", QuickRegistry.getTree("/registry/products/infrastructure/login/ldap/"));
		requestBuilder.sendRequestToServer(m_i3fpServer, m_i3fpPort);
		}

	private void loadInput(SetupParameters fwParameters) throws PssInternalException
		{
		m_i3fpServer = fwParameters.getParameterValue("i3fp-server-machine-name", true);
		// Example: for i3fp-server-machine-name hostA, the port comes from the parameter
		// server-machine-port-hostA, and both parameters are mandatory.
		String physicalNameParameter = "server-machine-port-" + m_i3fpServer;
		m_i3fpPort = fwParameters.getParameterValueAsInteger(physicalNameParameter, true);
		}

	private DbProxy attach() throws PssInternalException
		{
		GuiApiProgressSubComponent attachPogress = new GuiApiProgressSubComponent(this, PROGRESS_ATTACH, "attach");
		// The attach logs in with the admin user and an encrypted admin password, and reports its
		// progress through the attach share.
		Attach attach = new Attach(attachPogress, m_i3fpServer, m_i3fpPort, null, null, "admin", new I3Encrypt().encrypt("admin"),
				false, false, null);
		m_items.add(attach.invoke(false));
		// Removes the TYPE_BA installation entry for this machine under the added proxy before the
		// proxy is returned.
		new EntityInstallation(attach.getAddedProxy(), m_i3fpServer, RegisteredProductInfrastructure.TYPE_BA).remove(true);
		return attach.getAddedProxy();

		}

	private void updateVersion() throws PssInternalException
		{
		// Every installation of the target server is stamped with the main server's version, and
		// the server must exist at this point.
		UpdateVersion version = new ServersVersions().getMainServerVersion();
		DbServer dbServer = getServer(true);
		for (DbInstallation dbInstallation : dbServer.getInstallations(false))
			{
			dbInstallation.setVersion(version.toString());
			dbInstallation.update();
			}
		}

	private void installFw(SetupParameters fwParameters, String userId) throws PssInternalException
		{
		GuiApiProgressSubComponent componentProgress = new GuiApiProgressSubComponent(this, PROGRESS_FW, "fw process");
		// Package cleaning is turned off for the framework setup, as it is for the server setup.
		fwParameters.setParameter("packages-clean", false);
		SetupProcess fwProcess = SetupProcess.produceAndRun(fwParameters, componentProgress, userId, false);
		m_items.add(fwProcess.getActionItems());

		}

	/**
	 * When bMandatory is false a missing server gives null, which isServerRemoveRequired and
	 * installServer test for.
	 */
	private DbServer getServer(boolean bMandatory) throws PssInternalException
		{
		return DbServer.loadByFullNameAndPort(m_i3fpServer, m_i3fpPort, false, bMandatory);
		}

	/**
	 * There are three paths. An existing server with a listener is returned as it is. An existing
	 * server without a listener is set up again under its own name. With no server at all, a fresh
	 * unused name is picked.
	 */
	private DbServer installServer(SetupParameters fwParameters, String userId) throws Throwable
		{
		String newServerName;
		DbServer dbServer = getServer(false);
		if (dbServer != null) // check if exists, check if i3 or ba
			{
			verifyServerOkForFwInstallation(dbServer);
			if (RegisteredProductInfrastructure.containsListener(dbServer, false))
				return dbServer;
			else
				newServerName = dbServer.getName();
			}
		else
			{
			// does not exist, so need new name
			do
				{
				// Names look like fwserver-123456789; the loop repeats until no server anywhere
				// has the chosen name.
				newServerName = "fwserver-" + Math.abs(new java.util.Random().nextInt());
				}
			while (DbServer.loadByNameGlobal(newServerName, true, false) != null);
			}
		// remove i3fp.xml
		deleteI3fpXml();
		installServerSetup(fwParameters, userId, newServerName);
		// Reloads the entity created by the server setup, and fails if it is still missing.
		return getServer(true);
		}

	private void installServerSetup(SetupParameters fwParameters, String userId, String newServerName) throws PssInternalException
		{
		SetupParameters serverParameters = new SetupParameters();
		serverParameters.setParameter("setup-process", "server");
		serverParameters.setParameter("handle-server-machine-name", newServerName);
		// The new entity name is tied to the real machine; for example fwserver-42 maps to hostA
		// on the same port.
		serverParameters.setParameter("server-machine-physical-name-" + newServerName, m_i3fpServer);
		serverParameters.setParameter("server-machine-port-" + newServerName, m_i3fpPort);
		serverParameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
		serverParameters.setParameter("server-machine-remote-crypt-update-" + newServerName, true);
		// The OS flavor is read under the machine name and written under the new entity name.
		String osFlavor = fwParameters.getParameterValue("server-machine-flavor-" + m_i3fpServer, true);
		serverParameters.setParameter("server-machine-flavor-" + newServerName, osFlavor);
		// The server entity is created under the main server's proxy, because the new proxy does
		// not exist yet.
		serverParameters.setParameter("detected-proxy-id", RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId());
		serverParameters.setParameter("packages-clean", false);

		GuiApiProgressSubComponent componentProgress = new GuiApiProgressSubComponent(this, PROGRESS_SERVER, "server process");
		SetupProcess.produceAndRun(serverParameters, componentProgress, userId, false);
		// If the setup throws, this stays false and the exception leaves the request.
		m_serverInstalled = true;
		}

	private void verifyServerOkForFwInstallation(DbServer dbServer) throws PssInternalException
		{
		// cannot contain instances
		if (DbInstances.loadByServer(dbServer, true).size() > 0)
			errorServerNotForFwInstallation();

		// if no listener, then acceptable
		if (!RegisteredProductInfrastructure.containsListener(dbServer, false))
			return;

		// only i3fp/psin allowed
		DbInstallations dbInstallations = dbServer.getInstallations(true);
		// Only a server holding exactly one installation from the infrastructure product, of BA or
		// focal type, is accepted; any instances or other installations reach the error.
		if (dbInstallations.size() == 1)
			{
			DbInstallation dbInstallation = dbInstallations.getFirst();
			// check if i3 or ba
			if (dbInstallation.getProduct().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				{
				// if BA, accept.
				if (dbInstallation.getType().getInstallationCode().equals(RegisteredProductInfrastructure.INSTALLATION_BA))
					return;
				// if focal point, accept
				if (dbInstallation.getType().getInstallationCode().equals(InstallationCode.FOCAL))
					return;
				}
			}
		// otherwise, if here, not allowed
		errorServerNotForFwInstallation();
		}

	private void errorServerNotForFwInstallation() throws PssInternalException
		{
		InfraException ip = new InfraException(null, "server not valid");
		ip.setErrorNumber(17525);
		ip.setParameter("server", m_i3fpServer);
		throw ip;
		}

	/**
	 * Files are transferred and the switch is sent only for a server set up just now or one whose
	 * listener is not focal point; the readiness wait always runs.
	 */
	private void installI3fp(DbServer dbServer) throws Throwable
		{
		ListenerIdCheck listenerIdCheck = new ListenerIdCheck(m_i3fpServer, m_i3fpPort);
		if (m_serverInstalled || !listenerIdCheck.isI3fp())
			{
			createCommunicationFirstStart(dbServer);
			// remove i3fp.xml
			deleteI3fpXml();
			transferI3fpFiles(dbServer);
			installI3fpSwitch();
			}
		installI3fpWait();
		GuiApiProgress.updateProgress(this, PROGRESS_I3FP, "i3fp install");
		}

	/**
	 * Makes sure the first_start_communication marker exists on the server. When it is missing,
	 * the remote folder is pulled, the file is created locally and the folder is pushed back.
	 */
	private void createCommunicationFirstStart(DbServer dbServer) throws PssInternalException
		{
		FilesHandler filesHandler = new FilesHandler(dbServer);
		String filePath = "./products/i3fp/security/etc/first_start_communication";
		if (filesHandler.fileExists(filePath))
			return;
		RemoteFolder remoteFolder = new RemoteFolder(dbServer, "./products/i3fp/security/etc");
		String localFolder = remoteFolder.pull();
		new EnhancedFile(localFolder + "/" + filePath).createWithTimestampData();
		remoteFolder.pushToServer(dbServer, true);
		}

	/**
	 * The file is removed only when the listener verification succeeds; a failed verification is
	 * logged at fine level and the method returns without deleting anything.
	 */
	private void deleteI3fpXml() throws PssInternalException
		{
		Verifier verifier = new Verifier();
		try
			{
			verifier.verifyListener(m_i3fpServer, m_i3fpPort, true, true);
			}
		catch (Exception e)
			{
			MainLogger.getLogger().fine("assuming simple encryption used, so remove i3fp.xml not required", e);
			return;
			}
		String i3fpFileName = "infra/listener/etc/i3fp.xml";
		FilesHandler fileHandler = new FilesHandler(m_i3fpServer, m_i3fpPort);
		if (fileHandler.fileExists(i3fpFileName))
			fileHandler.deleteFile(i3fpFileName);
		}

	private void transferI3fpFiles(DbServer dbServer) throws PssInternalException
		{

		ComponentInstallation ba = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_FOCAL, dbServer);
		TransferredFiles transferredFiles = ba.getTransferredFiles(new SetupProcessDummy(null));
		for (TransferredFile transferredFile : transferredFiles.getList())
			{
			// Only files with the package prefix are marked for extraction, and the rest keep
			// their default setting.
			if (transferredFile.getFileName().startsWith(I3_PACKAGE_PREFIX))
				transferredFile.setExtract(true);
			}
		// The transfer goes through the main server's proxy and reports against the files share.
		transferredFiles.prepareAndTransfer(this, PROGRESS_FILES, FileExtractEventType.INSTALL, RegisteredProductInfrastructure.TYPE_MAIN.getProxy());
		}

	private void installI3fpSwitch() throws PssInternalException
		{
		// Errors from the switch request are logged and ignored; installI3fpWait then decides
		// whether the focal point came up.
		ClientRequestor requestor = new com.sydalia.shared.communication.ClientRequestor("in-switch-to-i3fp", m_i3fpServer, m_i3fpPort);
		Document document = new Document(new Element("dummy"));
		ClientData clientData = new ClientData(document);
		try
			{
			clientData = requestor.sendAndReceive(clientData);
			}
		catch (Exception e)
			{
			MainLogger.getLogger().fine("ignoring error", e);
			}
		}

	/**
	 * Tries the readiness request about once a second until it succeeds or the registry timeout in
	 * milliseconds runs out. For example, with a 60000 setting, a failure at 59 s still retries,
	 * while a failure at 60 s or later throws with the last error as cause.
	 */
	private void installI3fpWait() throws PssInternalException
		{
		long start = System.currentTimeMillis();
		long milliSecMax = MainRegistrySettings.getInstance().getSettingLong("i3fp-startup-timeout");
		while (true)
			{
			try
				{
				installI3fpWaitOnce();
				return;
				}
			catch (Exception e)
				{
				if (System.currentTimeMillis() - start < milliSecMax)
					{
					MainLogger.getLogger().fine("ignoring error and waiting", e);
					EnhancedTime.sleep(1000);
					continue;
					}
				throw new InfraException(e, "i3fp not started");
				}
			}
		}

	private void installI3fpWaitOnce() throws PssInternalException
		{
		// A single verify-main-ready request; any failure it throws is what the wait loop catches
		// and retries.
		Requestor requestor = new Requestor("in-main-simple-handler", m_i3fpServer,m_i3fpPort);
		requestor.addRequest("verify-main-ready");
		requestor.sendRequests();
		}
	}
