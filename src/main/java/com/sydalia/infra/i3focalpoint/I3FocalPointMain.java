package com.sydalia.infra.i3focalpoint;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.retriever.FocalPoint.ISLogger;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.loggerimp.I3LoggerWrapper;
import com.sydalia.autodiscovery.client.ADSessionFactory;
import com.sydalia.infra.agents.core.tasks.AgentsTaskStatus;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.communication.core.streams.crypt.install.KeyDistribution;
import com.sydalia.infra.communication.relay.i3fp.I3FPProxiesSelector;
import com.sydalia.infra.communication.relay.i3fp.I3FPServersSelector;
import com.sydalia.infra.communication.relay.remote.RemoteController;
import com.sydalia.infra.communication.relay.remote.RemoteRelay;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.SetDbParameters;
import com.sydalia.infra.db.manage.ShutdownDB;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.time.core.CheckTimeLeap;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogContext;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.logger.ProductJavaLog;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.JVMUtil;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.scheduler.SchedulerManager;
import com.sydalia.shared.util.sentry.SentryIndication;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.File;

public class I3FocalPointMain
{
	public static final String MY_AGENT_NAME = "i3 FocalPoint";

	public static Logger m_logger = null;

	/**
	 * The order matters. handleCommunicationEncryption runs before any logger exists.
	 * checkDatabase runs before m_logger is loaded at the line below. Steps that exit on failure
	 * run before the shutdown hook is installed, so they shut the DB down themselves.
	 */
	public static void main(String[] args) throws Exception
	{
		ProductJavaLog.setOutLogPath("logs/infra.i3fp.out");
		
		// force communication crypt type aes on client side in i3fp
		handleCommunicationEncryption();
		
		CommunicationForI3FP.inI3FP = true;

		// load logger
		loadLogger();

		// create the i3fp simulator for the sites, if not exist
		SiteConfiguration.createI3fpXml();

		// need to see if the brand is correct
		updateBrand();

		// start the DB module
		checkDatabase(false);

		// get i3fp main logger
		String readserverAaddress = new SiteConfigParms().getI3FPServerAddress();
		// This replaces the logger from loadLogger, adding the i3fp server address. Every later
		// step logs through this instance.
		m_logger = LogService.loadLogger("com.sydalia.i3fp.load", readserverAaddress, "IN", "FP", null, null, false, null);

		// fail if missing pre_upgrade_script indication
		preUpgradeValidation();

		// handle encryption
		handleEncryption();

		// handle listener
		startListener();

		// check if need to set DB configuration
		handleDBConfiguration();

		// set the queries and cleanup parameters of in/main DB in setup file
		SetDbParameters.invoke();

		// start Controller
		startController();

		// open scheduler
		SchedulerManager.startScheduler(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
		// One scheduler is started per product code: the infrastructure code and the installation
		// code.
		SchedulerManager.startScheduler(RegisteredProductInfrastructure.INSTALLATION_BA.getCode());
		
		// initiate proxy and server connectivity
		I3FPServersSelector.invoke();

		// install shut hook
		Runtime.getRuntime().addShutdownHook(new I3FocalPointShut());

		// check for broken indication file
		handleBrokenIndication("FP");

		// start Sentry
		sentry(true);

		// announce JVM up
		JVMUtil.announceJVMUp(MY_AGENT_NAME);
		// make all sub treads run as main treat (for registry change for servers selections)
		MainStartup.start();

		// initiate proxies selections
		I3FPProxiesSelector.invoke();

		// start auto discovery
		startAutoDiscovery();

		// start the API Retriever
		initializeAPIRetriever();

		// start agents task status thread
		new Thread(new AgentsTaskStatus()).start();
		
		// delete files from update/temp
		deleteUpdatesTemp();
		
		// The time-leap thread starts last, after everything else is up.
		CheckTimeLeap.startThread();
	}

	/**
	 * Fails only when the pre-upgrade start marker exists and the success marker does not. If
	 * neither file exists, startup continues. The exception is caught below, so it becomes a DB
	 * shutdown and exit 1.
	 */
	private static void preUpgradeValidation() throws PssInternalException
	{
		try
		{
			if(new File("infra/patch-scripts/v900_pre_upgrade_started.out").exists()
					&& !new File("infra/patch-scripts/infra.upgrade_to_9.0_success.out").exists())
			{
				throw new InfraException(17793,
							"The Pre upgrade script wasn't ran or wasn't finished successfuly");
			}
		}
		catch (InfraException e)
		{
			m_logger.log(Level.SEVERE, "1002800", null, null, e);
			new ShutdownDB().run();
			// remove sentry
			sentry(false);
			// The shutdown hook is not registered yet, so nothing else runs ShutdownDB on this
			// exit.
			System.exit(1);
		}
	}

	/**
	 * Runs once. The marker is written only after switching to aes, so if the update throws, the
	 * switch is retried on the next start. If the type is already aes, no marker is written and
	 * the check repeats on each start.
	 */
	private static void handleCommunicationEncryption() throws PssInternalException
	{
		if(new File("./products/i3fp/security/etc/first_start_communication").exists())
		{
			return;
		}

		String type = CryptStreamFactory.getInstance().getType();

		// if the type is aes - do nothing
		if(type.equals("aes"))
			return;

		KeyDistribution.updateLocalCryptFolder("aes", true);
		new EnhancedFile("./products/i3fp/security/etc/first_start_communication").createWithTimestampData();
	}

	private static void deleteUpdatesTemp() throws PssInternalException
	{
		new LocalFilesUtility().deleteFileRecursive("./products/i3fp/update/temp", true);
	}

	private static void initializeAPIRetriever() throws Exception
	{
		try
		{
			// The path must end with a separator.
			String separator = System.getProperty("file.separator");
			FocalPointConfig.initialize("." + separator + "products" + separator +
					"i3fp" + separator + "apiretriever" + separator);
			// to make sure that the log and trace files will be created
			ISLogger.initialize();
		}
		catch(Exception e)
		{
			// Failure is logged only, and startup continues without the retriever.
			m_logger.severe("1000119", e);
		}
	}

	/**
	 * The default log context is bound before loading, and the logger is created without a server
	 * address. The controller util logger is handed the logger object created here.
	 */
	public static void loadLogger()
	{
		LogContext.bindDefaultLogContext("infra.i3fp", "IN", "FP", null, null);
		m_logger = LogService.loadLogger("com.sydalia.i3fp.load", null, "IN", "FP", null, null, false, "infra.i3fp");
		
		// do same for the controller util logger
		com.sydalia.api.sharedutil.utilities.Logger.init("infra.i3fp.controller", new I3LoggerWrapper(m_logger));
	}

	/**
	 * Keeps the caller's main-thread flag. The worker sets it to true and then false, and could
	 * throw in between. Without the finally, the caller could be left with a flag it did not set.
	 */
	public static synchronized void updateBrand() throws PssInternalException
	{
		boolean isMain = MainThread.isMainThread();
		try
		{
			updateBrandWorker();
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
	}

	private static void updateBrandWorker() throws PssInternalException
	{
		// Cleared so the BRAND lookup reflects the current registry, not a cached value.
		UiMessageConstants.clearCache();
		UiMessageConstants mess = new UiMessageConstants();
		// If the brand is already set, nothing is written. If it is missing from setup.xml,
		// startup fails.
		if(mess.getConstant("BRAND") != null)
			return;

		SetupFileI3fp setup = new SetupFileI3fp(true);
		String brand = setup.getBrand();
		if(brand == null)
			throw new PssInternalException("missing brand in setup.xml");

		// The registry writes are done with the main-thread flag set to true.
		MainThread.setMainThread(true);
		QuickRegistry.setValue("/registry/products/infrastructure/logger/settings/consts//expand-string/BRAND", brand);
		QuickRegistry.setValue("/registry/products/infrastructure/logger/settings/consts//expand-string/company", brand);
		MainThread.setMainThread(false);

		for (UiLanguage language : UiLanguage.getLanguages())
		{
			// need to update on local proxy as we are in server
			UiMessageConstants messageConstants = new UiMessageConstants(language);
			messageConstants.setConstantOnLocalProxy("IN", "BRAND", brand);
		}
	}

	private static void handleEncryption() throws PssInternalException
	{
		try
		{
			// The key is created only on the first start. The marker is created only after the key
			// succeeds, so a failed attempt is repeated on the next start.
			File firstStartIndication = new File("./products/i3fp/security/etc/first_start");
			if(firstStartIndication.exists())
			{
				m_logger.fine(firstStartIndication.getPath() + " exists");
				return;
			}

			// create i3 internal password encryption in registry
			createPasswordEncryptionKey();

			m_logger.fine("Creating " + firstStartIndication.getPath());
			File firstStartIndocationPath = new File("products" + File.separator + "i3fp" + File.separator
					+ "security" + File.separator + "etc" + File.separator);
			// createNewFile throws if the parent folder is missing, so the folders are created
			// first.
			firstStartIndocationPath.mkdirs();
			firstStartIndication.createNewFile();
		}
		catch(Exception e)
		{
			// Any failure here, including a failure to create the marker, stops the JVM.
			m_logger.log(Level.SEVERE, "1002023", null, null, e);
			new ShutdownDB().run();
			// remove sentry
			sentry(false);
			System.exit(1);
		}
	}

	/**
	 * Only i3Internal encryption gets a new key. Any other type returns without changing anything.
	 */
	private static void createPasswordEncryptionKey() throws PssInternalException
	{
		try
		{
			// get current encryption
			EncryptionSettings service = new EncryptionSettings();
			String encryptionType = service.getCurrentEncryption();

			// produce an encryption handler
			FactoryEncryptionHandler factoryEncryptionHandler = new FactoryEncryptionHandler();
			EncryptionHandler encryptionHandler = factoryEncryptionHandler.produceHandler(encryptionType);

			// check if the current encryption is i3Internal, if is not quit
			if(!(encryptionHandler instanceof EncryptionHandlerI3Internal))
				return;

			DriverEncryptUpdate driverEncryptUpdate = new DriverEncryptUpdate();
			driverEncryptUpdate.setInternalUse(true);

			String[] arguments = new String[] {"-type", "aes-key"};
			Arguments arg = new Arguments(arguments);
			driverEncryptUpdate.setArguments(arg);
			driverEncryptUpdate.doWorkOnMainJvm();
		}
		catch(InfraException e)
		{
			throw new PssInternalException(e, "failed updating encryption settings");
		}
	}

	private static void startListener() throws PssInternalException
	{
		try
		{
			// When the relay is active, the remote relay runs instead of the listeners, and there
			// is no wait for listener startup.
			if(QuickRegistry.getValueBoolean("/registry/products/infrastructure/relay/settings/active"))
			{
				// start Remote Relay server
				RemoteRelay server = new RemoteRelay();
				RemoteController cont = new RemoteController();
				cont.startRemoteController();
				server.start();
			}
			else
			{
				// in regular case start precise server
				PreciseServer server = new PreciseServer(CommunicationConsts.PRODUCTCODE_INFRA);
				server.startListeners();

				// wait for all listeners to start listening
				new ListenerStartupWait(null, true).waitForStartup();
			}
		}
		catch(Exception ex)
		{
			m_logger.log(Level.SEVERE, "1000101", null, null, ex);
			new ShutdownDB().run();
			// remove sentry
			sentry(false);
			System.exit(1);
		}
	}

	private static void handleDBConfiguration() throws PssInternalException
	{
		// The focal point server and installation are added to the DB only if no focal
		// installation is recorded anywhere in it.
		if(RegisteredProductInfrastructure.TYPE_FOCAL.isInstalledAnywhereInDb())
			return;

		// get server address an port from setup.xml
		SiteConfigParms parms = new SiteConfigParms();

		// add the current (focal point) server to DB as a focal
		// point server
		EntityServer entityServer = new EntityServer(new DbProxy(0, false), parms.getLocalName(), parms.getI3FPServerAddress());
		entityServer.setMainThreadOnly(false);
		entityServer.addByGetOs(parms.getI3FPServerPort(), true);

		// add installation to DB with specific product
		EntityInstallation installation = new EntityInstallation(entityServer.getDbServer(false, true), RegisteredProductInfrastructure.TYPE_FOCAL);
		installation.setMainThreadOnly(false);
		installation.add();
	}

	/**
	 * Retries only while the DB is in use by another process, for about 10 seconds. Every other
	 * error is thrown. The DB is backed up only when i3fp.xml exists: the main DB on the main
	 * thread, the proxy DB otherwise.
	 */
	public static void checkDatabase(boolean handleRestart) throws PssInternalException
	{
		long endTime = System.currentTimeMillis() + 10000;
		while(true)
		{
			try
			{
				runCheckDbQueries();

				// back up the DB only when the i3fp site configuration exists
				if(new File("./infra/listener/etc/i3fp.xml").exists())
				{
					if(MainThread.isMainThread())
						new BackupService().backupDbMain();
					else
						new BackupService().backupDbProxy();
					break;
				}
				break;
			}
			catch(Exception e)
			{
				handleDatabaseError(handleRestart, endTime, e);
			}
		}
	}

	/**
	 * Returns normally only to ask the caller to retry, after sleeping 2 s. The deadline is
	 * checked before the sleep. For example, a check at 9.9 s sleeps and retries at about 11.9 s,
	 * so about five or six attempts fit in the window.
	 */
	private static void handleDatabaseError(boolean handleRestart, long endTime, Exception e) throws PssInternalException
	{
		// retry while the database is locked by another process, until endTime
		if(e instanceof RetrieverException) {
			RetrieverException retrieverException = (RetrieverException)e;
			// Stays empty if reading the trace fails, so indexOf below still works and the error
			// is thrown.
			String messageStackTrace = "";
			try {
				messageStackTrace = retrieverException.getMessageStackTrace();
			} catch (Exception e2) {
				// because this is only for processing of error message
			}
			
			if((messageStackTrace.indexOf("The database is already in use by another process") != -1) && (System.currentTimeMillis() < endTime))
			{
				EnhancedTime.sleep(2000);
				return;
			}
		}

		throw new InfraException(e, "database error");
	}

	public static void runCheckDbQueries() throws PssInternalException
	{
		I3DbQuery.runAndCheck("CheckInfraScript", "in_in_predefined_queries.xml");
		I3DbQuery.runAndCheck("CheckInfraData", "in_in_predefined_queries.xml");
	}

	/**
	 * The same indication settings are used for both create and remove.
	 */
	public static void sentry(boolean start)
	{
		SentryIndication ind = new SentryIndication("i3fp", "IN", "FP");
		ind.useStuckRecovery("psin_i3fp");
		ind.stopOnFault(false);
		ind.sendSentryIndication(true);
		if(start)
			ind.create();
		else
			ind.remove();
	}

	/**
	 * If the started-by-sentry indication exists, it is consumed and the broken file is kept.
	 * Otherwise the broken file is deleted, for example IN_FP.xml for "FP". Delete results are
	 * ignored.
	 */
	public static void handleBrokenIndication(String installationCode)
	{
		File indicationNotToRemoveBroken = new File("./infra/sentry/broken/infra_started_by_sentry.ind");
		if(indicationNotToRemoveBroken.exists())
		{
			indicationNotToRemoveBroken.delete();
		}
		else
		{
			File broken = new File("./infra/sentry/broken/IN_" + installationCode + ".xml");
			if(broken.exists())
			{
				broken.delete();
			}
		}
	}

	public static void startAutoDiscovery()
	{
		try
		{
			// Auto discovery starts only in the main JVM. Failures are logged and do not stop
			// startup.
			if(!MainThread.isMainJvm())
				return;

			// start AD
			ADSessionFactory.startAD();
		}
		catch(Exception ex)
		{
			m_logger.log(Level.SEVERE, "1001942", "Unable to start Auto discovery", null, ex);
		}
	}

	public static void startController()
	{

		try
		{
			// A controller failure is logged only, and startup continues.
			Conf controllerConfiguration = ConfFactory.createI3RegistryConf("/registry/products/infrastructure/controller/settings");
			Controller.getInstance().init(controllerConfiguration);
			// its cycle runs the rule sets that have a run-period
			Thread controllerThread = new Thread(Controller.getInstance(), "controller");
			controllerThread.setDaemon(true);
			controllerThread.start();
		}
		catch(Exception ex)
		{
			m_logger.log(Level.SEVERE, "11900", "", null, ex);
		}
	}

}
