/*
 * Attaches a proxy server to this main server, or registers the local installation as its own
 * proxy, and reports progress to a GUI callback along the way. The remote constructor resolves an
 * alias, runs every precondition check and loads the proxy's data before any database change. The
 * no-argument constructor reads the local site settings instead. invoke() then runs three phases
 * in order: preSetMainActions creates or updates the DbProxy row and copies encryption,
 * distribution, registry and resources; setProxyMain tells the proxy which main it belongs to;
 * postSetMainActions syncs, attaches alerts, sends informer events and finally enables the proxy.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.alerts.settings.attach.AttachManager;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.RegistryAttachProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.roles.core.predefined.PredefinedRoles;
import com.sydalia.infra.sdk.core.SdkPlugOutCore;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.login.ExternalLogin;
import com.sydalia.shared.util.ui.ProductsResources;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Constructor fields hold the connection details, m_proxy is filled only by addProxy during
 * invoke, and m_items collects the action items that invoke returns.
 */
public class Attach{
	/**
	 * The ten step weights of 30 add up to 300, one below PROGRESS_ALL.
	 */
	private static final int PROGRESS_DB_LOAD = 30;
	public static final int PROGRESS_DB_SAVE = 30;
	public static final int PROGRESS_DB_SAVE_ROLES = 30;
	private static final int PROGRESS_UPDATE_COMMUNICATION_ENCRYPTION = 30;
	private static final int PROGRESS_REGISTRY_LOAD = 30;
	private static final int PROGRESS_UPDATE_PASSWORD_ENCRYPTION = 30;
	private static final int PROGRESS_DB_SYNC = 30;
	private static final int PROGRESS_REGISTRY_SYNC = 30;
	private static final int PROGRESS_DISTRIBUTION = 30;
	private static final int PROGRESS_ALERTS = 30;
	public static final int PROGRESS_ALL = 301;
	/**
	 * Either passed in or chosen by getAlias; every DbProxy lookup by alias uses it.
	 */
	private String m_proxyAlias;
	private String m_proxyFullName;
	private int m_proxyPort;
	private boolean m_isLocal;
	/**
	 * The folder the user gave, which may differ from m_encryptionFolderUsedForProxy, the one
	 * ServerEncryptionCheck found working and later remote requests use.
	 */
	private String m_encryptionFolderSuppliedByUser;
	private String m_encryptionFolderUsedForProxy;
	private GuiApi m_guiApi;
	private boolean m_relayToMain;
	/**
	 * Tri-state: null keeps the false written by addProxy, true or false is stored on the proxy
	 * after its data is saved, and true also skips the listener check in
	 * verifyProxyServerAccessible.
	 */
	private Boolean m_relayToServers;
	private ActionItems m_items;
	private DbProxy m_proxy;
	private ProxyDbInformation m_proxyDbInformation;
	/**
	 * Created lazily by getServersVersions and reused for each version check of this attach.
	 */
	private ServersVersions m_serversVersions;
	
	/**
	 * All checks run here, before invoke touches the database, so a failing proxy throws without
	 * leaving rows behind. The alias is resolved first because the two alias-based checks need it.
	 * verifyProxyAccessible must come before verifyLogin and loadProxyInformationRemote, since it
	 * sets the encryption folder both use.
	 */
	public Attach(GuiApi guiApi, String proxyServer, int proxyPort, String proxyAlias, 
			String encryptionFolder, String user, String encryptedPassword,
			boolean showCopyMessage, boolean relayToMain, Boolean relayToServers) throws PssInternalException {		
		m_proxyAlias = proxyAlias;
		m_proxyFullName = proxyServer; 
		m_proxyPort = proxyPort;
		m_encryptionFolderSuppliedByUser = encryptionFolder;
		m_guiApi = guiApi;
		if (m_proxyAlias == null){
			getAlias();
		}
		m_isLocal = false;
		m_relayToMain = relayToMain;
		m_relayToServers = relayToServers;
		GuiApiProgress.updateProgress(m_guiApi, 0, PROGRESS_ALL, "start attach");
		verifyNotLocalProxy();
		verifyNotAlreadyComplete();		
		verifyProxyAccessible(showCopyMessage);
		verifyLogin(user, encryptedPassword);
		GuiApiProgress.updateProgressMessage(
				m_guiApi, 
				new UiMessage(11729, "db load"));		
		loadProxyInformationRemote();
		// Needs m_proxyDbInformation, so it can only run after the remote load.
		verifyProxyServerAccessible();
		GuiApiProgress.updateProgress(m_guiApi, PROGRESS_DB_LOAD, "db load");
	}
	
	private void verifyProxyServerAccessible() throws PssInternalException{
		if (m_relayToServers != null && m_relayToServers){
			return;
		}
		// The server name comes from the proxy's own reported data, not from the host the user
		// typed.
		String proxyServer = m_proxyDbInformation.getProxyServerName();
		Verifier verifier = new Verifier();
		verifier.verifyListener(proxyServer, m_proxyPort, true, false);
	}
	
	private void getAlias() throws PssInternalException{
		// A proxy already stored for the same host and port keeps its existing alias instead of
		// getting a new one.
		DbProxy dbProxy = DbProxy.loadByNameAndPort(m_proxyFullName, m_proxyPort, false);
		if (dbProxy != null){
			m_proxyAlias = dbProxy.getAlias();
			return;
		}
		// pick the first free alias: host, host_1, host_2, ...
		m_proxyAlias = m_proxyFullName;
		// Example: with aliases "srv" and "srv_1" already taken, the loop tries "srv", then
		// "srv_1", then settles on "srv_2".
		int sequence = 0;
		while (true){
			dbProxy = DbProxy.loadByAlias(m_proxyAlias, false);
			if (dbProxy == null){
				break;
			}
			sequence++;
			m_proxyAlias = m_proxyFullName + "_" + sequence;
		}
	}
	
	public DbProxy getAddedProxy(){
		return m_proxy;
	}
	
	/**
	 * Local attach: no GUI, no login or accessibility checks, alias equal to the configured host,
	 * and proxy data built from local settings. Sequences are raised to the table maxima before
	 * any rows are added.
	 */
	public Attach() throws PssInternalException{
		MainThread.setMainThread(false);
		SiteConfigParms parms = new SiteConfigParms();
		m_proxyFullName = parms.getI3FPServerAddress();
		m_proxyAlias = m_proxyFullName;
		m_proxyPort = parms.getI3FPServerPort();
		m_isLocal = true;
		HsqldbSequence.updateToMaxFromAllTables();
		m_proxyDbInformation = new ProxyDbInformation(m_proxyFullName, m_proxyPort, true);
		m_relayToMain = false;
		m_relayToServers = null;
	}
	
	/**
	 * Checked once by alias and once by host and port, each with its own error number, so the
	 * message shows which match caused the refusal.
	 */
	private void verifyNotAlreadyComplete() throws PssInternalException{
		DbProxy dbProxy = DbProxy.loadByAlias(m_proxyAlias, false);
		verifyNotAlreadyComplete(dbProxy, 11755);
		dbProxy = DbProxy.loadByNameAndPort(m_proxyFullName, m_proxyPort, false);
		verifyNotAlreadyComplete(dbProxy, 11756);
	}
	
	/**
	 * Refuses only a proxy that exists, is enabled and has at least one instance; a disabled proxy
	 * or one with no instances may be attached again.
	 */
	private void verifyNotAlreadyComplete(DbProxy dbProxy, int resource) 
			throws InfraException, PssInternalException{
		if (dbProxy == null){
			return;
		}
		if (dbProxy.getEnabled() == false){
			return;
		}
		DbInstances dbInstances = DbInstances.loadByProxy(dbProxy, true);
		if (dbInstances.size() == 0){
			return;
		}
		InfraException e = new InfraException(null, "proxy already attached");
		e.setErrorNumber(resource);
		e.setParameter("proxy", m_proxyAlias);
		e.setParameter("host", m_proxyFullName);
		e.setParameter("port", m_proxyPort);
		throw e;
	}
	
	/**
	 * Refuses only when the alias resolves to the main installation's own proxy row.
	 */
	private void verifyNotLocalProxy() throws PssInternalException{
		DbProxy dbProxy = DbProxy.loadByAlias(m_proxyAlias, false);
		if (dbProxy == null){
			return;
		}
		if (RegisteredProductInfrastructure.TYPE_MAIN.getProxy().equals(dbProxy) == false){
			return;
		}
		InfraException e = new InfraException(null, "cannot attach to local installation");
		e.setErrorNumber(11720);
		throw e;
	}
	
	/**
	 * Sends this main's host and port to the proxy and reuses the single response three times:
	 * version check, login method check and the proxy database information. When the response
	 * carries a not-main element, the version information passed on is null.
	 */
	private void loadProxyInformationRemote() throws PssInternalException{
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", 
				m_proxyFullName, m_proxyPort);
		requestor.setEncryptionFolder(m_encryptionFolderUsedForProxy);
		SiteConfigParms parms = new SiteConfigParms();
		Parameters parameters = new Parameters();
		parameters.setParameter("host", parms.getI3FPServerAddress());
		parameters.setParameter("port", parms.getI3FPServerPort());
		requestor.addRequest("attach-get-proxy-data", parameters);
		requestor.sendRequests();
		ProxyVersionInformation proxyVersionInformation = 
				verifyVersion(requestor.getFirstResponse());
		verifyLoginMethod(requestor.getFirstResponse());
		m_proxyDbInformation = new ProxyDbInformation(requestor.getFirstResponse(), proxyVersionInformation);
	}

	public static void preAttachVerifications() throws PssInternalException{
		DistributionSource.verifyDistributionSourceOk();
	}
	
	/**
	 * Backup and communication cache refresh happen before any change. In local mode an already
	 * initialized main returns an empty item list without doing anything. setProxyMain must follow
	 * preSetMainActions because m_proxy is only set inside it.
	 */
	public ActionItems invoke(boolean detachMode) throws PssInternalException{
		m_items = new ActionItems();
		MainThread.setMainThread(true);
		preAttachVerifications();
		BackupTask.backup();
		new CacheUpdate().updateCommunication(true);
		if (m_isLocal){
			if (MainStartup.isMainInitialized()){
				return m_items;
			}
			setMainInMemory();
		}
		preSetMainActions(detachMode);
		setProxyMain(m_proxy, m_isLocal);
		postSetMainActions();
		return m_items;
	}
	
	/**
	 * handleDbObjects runs first because every later step uses m_proxy. proxyEncryption stays null
	 * in local mode; both of its uses sit behind the same m_isLocal check.
	 */
	private void preSetMainActions(boolean detachMode) throws PssInternalException{	
		handleDbObjects();
		ProxyEncryption proxyEncryption = null;
		if (m_isLocal == false){
			GuiApiProgress.updateProgressMessage(
					m_guiApi, 
					new UiMessage(11732, "update communication"));
			proxyEncryption = 
					new ProxyEncryption(m_proxy, m_encryptionFolderSuppliedByUser);
			proxyEncryption.updateCommunicatonEncryption(m_items);
			GuiApiProgress.updateProgress(m_guiApi, PROGRESS_UPDATE_COMMUNICATION_ENCRYPTION, "update communication");
			GuiApiProgress.updateProgressMessage(
					m_guiApi, 
					new UiMessage(11733, "copy distribution"));
			DistributionSource.getInstance().attach(m_proxy, m_items);
			GuiApiProgress.updateProgress(m_guiApi, PROGRESS_DISTRIBUTION, "copy distribution");
		}
		MainThread.setMainThread(true);
		m_proxyDbInformation.saveEnvironmentTranslation(m_proxy, detachMode, m_items);
		GuiApiProgress.updateProgressMessage(
				m_guiApi, 
				new UiMessage(11734, "registry load"));
		// Copies the proxy's registry into the main's registry, keyed by the proxy id just saved.
		new RegistryAttachProxy(m_proxy.getId()).copyProxyRegistryToMain();
		GuiApiProgress.updateProgress(m_guiApi, PROGRESS_REGISTRY_LOAD, "registry load");
		if (m_isLocal == false){
			GuiApiProgress.updateProgressMessage(
					m_guiApi, 
					new UiMessage(11735, "password encryption"));
			proxyEncryption.updatePasswordEncryption(m_items);
			GuiApiProgress.updateProgress(m_guiApi, PROGRESS_UPDATE_PASSWORD_ENCRYPTION, "password encryption");
		}		
		MainThread.setMainThread(true);
		if (m_isLocal){
			// Local mode also records the main installation itself against the proxy, under the
			// local name.
			new EntityInstallation(m_proxy, 
					new SiteConfigParms().getLocalName(),
					RegisteredProductInfrastructure.TYPE_MAIN).add();
		}
		m_proxyDbInformation.handleDormant(m_items);
		GuiApiProgress.updateProgressMessage(
				m_guiApi, 
				new UiMessage(11737, "sync registry"));
		if (m_isLocal == false){
			RegistrySync registrySync = new RegistrySync(m_proxy.getId());
			registrySync.setHandleDisabledProxies(true);
			registrySync.sync();
		}
		// The progress for this step advances in local mode too, although no sync runs.
		GuiApiProgress.updateProgress(m_guiApi, PROGRESS_REGISTRY_SYNC, "sync registry");
		updateSdkResources();
		// Proxies at 9.0.0 or above, and always the local one, get product resources attached;
		// older ones instead have installation versions corrected.
		if (isProxyVersion90OrHiger()){
			new ProductsResources().attach(m_proxy);
		} else{
			fixInstallationVersion();
		}
	}
	
	private void fixInstallationVersion() throws PssInternalException{
		// Marks every installation as 8.8.1 on servers that completed the
		// BU_I3_v881_UPGRADE patch or were installed after it.
		Collection<String> servers = getServersWith881();
		// Each returned name is looked up on the new proxy and every installation on that server
		// is saved with the new version.
		for(String server : servers){
			DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, server, false, true);
			for(DbInstallation dbInstallation : dbServer.getInstallations(false)){
				dbInstallation.setVersion("8.8.1");
				dbInstallation.update();
			}
		}
	}
	
	/**
	 * The query runs on the proxy's own database through the proxy-specific retrieve route. Its
	 * union returns servers with a successful, undeleted upgrade patch record, plus servers
	 * holding an undeleted 'IN' installation created after the earliest successful patch. Names go
	 * into a HashSet, so a server matched by both branches appears once.
	 */
	private Collection<String> getServersWith881() throws PssInternalException{
		QueriesBuilder query = new QueriesBuilder("hsql", true);
		query.addFreeQuery("free-query", 
				"select distinct INSM_ID as SERVER_ID , INSM_NAME as SERVER_NAME from PS_INPI_PATCH_INSTALLATION join PS_INSM_SERVER_MACHINE on INSM_ID = INPI_INSM_ID and INSM_DELETED = 'F' where INPI_STATUS = 'S' and INPI_DELETED = 'F'  and INPI_CODE = 'BU_I3_v881_UPGRADE' union  select distinct INSM_ID as SERVER_ID , INSM_NAME as SERVER_NAME from PS_INSM_SERVER_MACHINE  join PS_INLL_INSTALLATION on INLL_INSM_ID = INSM_ID  where INSM_DELETED = 'F' and INLL_DELETED = 'F' and INLL_INPR_CODE = 'IN'  and INLL_CREATE_TIME >  (   select min(INPI_CREATE_TIME)      from PS_INPI_PATCH_INSTALLATION      where INPI_CODE = 'BU_I3_v881_UPGRADE'      and INPI_STATUS = 'S' and INPI_DELETED = 'F' )", null);
		ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/proxy/" + m_proxy.getId());
		Document doc = query.sendRequest(requestor).getXml();
		Element result = doc.getRootElement();
		// Any error element anywhere in the answer throws before rows are read.
		XmlAnswer.checkNoErrorAllLevels(result);
		HashSet<String> servers = new HashSet<String>();
		result = result.getChild("rowset");
		for(Element row : XMLUtility.getChildren(result, "row")){
			String name = row.getChildText("SERVER_NAME");
			servers.add(name);
		}
		return servers;
	}
	
	private void updateSdkResources() throws PssInternalException{
		// Resources are taken from the server holding the FOCAL installation on the new proxy.
		DbServer newServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy);		
		FilesHandler sourceFilesHandler = new FilesHandler(newServer);
		updateSdkResources(sourceFilesHandler);
	}
	
	/**
	 * Copies only files named with the resSDK prefix that are missing locally at the same relative
	 * path; existing local files are never overwritten. Example: a remote resSDKx.properties
	 * absent locally is copied to the same path, while resMain.properties is skipped. The message
	 * cache is cleared afterwards so new texts are loaded.
	 */
	public static void updateSdkResources(FilesHandler sourceHandler) throws PssInternalException{
		String adminResources = "./products/gui/website/webapps/i3/Admin/language/" + 
				UiLanguage.DEFAULT + "/";
		HashSet<String> newResourceFiles = sourceHandler.getAllFilesList(adminResources, true);
		HashSet<String> localResourceFiles = 
				new FilesHandler().getAllFilesList(adminResources, true);
		for(String file : newResourceFiles){
			String fileName = new File(file).getName();
			if (fileName.startsWith("resSDK") == false){
				continue;
			}
			if (localResourceFiles.contains(file)){
				continue;
			}
			sourceHandler.getFile(file, file);
		}
		UiMessageConstants.clearCache();
	}
	
	/**
	 * The proxy stays disabled until the last steps: it is reloaded from the database so the
	 * enable flag is written onto its stored state, then caches are refreshed for the enabled
	 * proxy.
	 */
	private void postSetMainActions() throws PssInternalException{
		GuiApiProgress.updateProgressMessage(
				m_guiApi, 
				new UiMessage(11736, "sync"));
		SyncProxy.attach(m_proxy.getId());
		GuiApiProgress.updateProgress(m_guiApi, PROGRESS_DB_SYNC, "sync");
		DistributionSource.clearCache();
		new ServersVersions().handleActionItems();
		PredefinedRoles.invoke();
		CacheUpdate.updateMain(true);
		GuiApiProgress.updateProgressMessage(
				m_guiApi, 
				new UiMessage(11738, "alerts"));
		alertsAttach(m_proxy, m_guiApi, false);
		GuiApiProgress.updateProgress(m_guiApi, PROGRESS_ALERTS, "alerts");
		// Two events are sent: ATTACH for the new proxy and ATTACH-ON-MAIN for the main's own
		// proxy.
		inform(m_proxy, "ATTACH");
		inform(
				RegisteredProductInfrastructure.TYPE_MAIN.getProxy(), 
				"ATTACH-ON-MAIN");
		// A second backup captures the state after all attach changes.
		BackupTask.backup();
		QuickRegistry.setValue("/registry/products/infrastructure/main/details/main-initialized", true);
		handleRelayToMain();
		if (isProxyVersion90OrHiger()){
			new ProductsResources().updateProxySdkResources(m_proxy);
		}
		removePlugOutActionItems();	
		deleteIrrelevantSlaGrouping();
		m_proxy = DbProxy.loadById(m_proxy.getId(), true);
		m_proxy.setEnabled(true);
		m_proxy.update();
		CacheUpdate.updateMain();
		new CacheUpdate().updateCommunication(true);
	}
	
	/**
	 * Gathers the technology code of every instance on every proxy and passes that set on, so
	 * group definitions for technologies with no instance are deleted.
	 */
	public static void deleteIrrelevantSlaGrouping() throws PssInternalException{
		TechnologiesCodes installed = new TechnologiesCodes();
		for (DbInstance dbInstance : DbInstances.loadAllOnAllProxies(true)){
			installed.add(dbInstance.getTechnology().getTechnologyCode());
		}
		deleteIrrelevantSlaGrouping(installed);
	}
	
	private static void deleteIrrelevantSlaGrouping(TechnologiesCodes installedTechnologies)
			throws PssInternalException{
		for (DbGroupDefinition dbGroupDefinition : 
				DbGroupDefinitions.loadAll(false).getList()){
			// The definition's source is treated as a technology name and mapped to a code before
			// the membership test.
			String technology = dbGroupDefinition.getSource();
			TechnologyCode technologyCode = 
					RegisteredProducts.getInstance().produceTechnology(technology);
			if (installedTechnologies.getAll().contains(technologyCode) == false){
				dbGroupDefinition.deleteDefinition();
			}
		}
	}
	
	/**
	 * For each technology marked "SD" that now has at least one instance, its plug-out action item
	 * is deleted.
	 */
	public static void removePlugOutActionItems() throws PssInternalException{
		for (DbTechnology dbTechnology : DbTechnologies.loadAll().getList()){
			if (dbTechnology.getI3Based().equals("SD") == false){
				continue;
			}
			if (DbInstances.loadByTechnologyOnAllProxies(dbTechnology, true).size() > 0){
				SdkPlugOutCore.getPlugOutActionItem(dbTechnology.getTechnologyCode()).delete();
			}
		}
	}	
	
	/**
	 * Only runs when relaying to main was requested, so the relay-to-main text sent is always
	 * "true".
	 */
	private void handleRelayToMain() throws PssInternalException{
		if (m_relayToMain == false){
			return;
		}
		Element request = new Element("request");
		request.addContent(new Element("relay-to-main").setText(String.valueOf(m_relayToMain)));
		request.addContent(new Element("proxy-id").setText(String.valueOf(m_proxy.getId())));
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", "/main");
		requestor.addRequest("request-relay-to-main-update", request);
		requestor.sendRequests();
	}	
	
	/**
	 * If saving the proxy's data fails, its settings are cleaned and the new row deleted; a
	 * failure in that cleanup is only logged and the original error is rethrown.
	 */
	private void handleDbObjects() throws PssInternalException{
		addProxy();
		try{
			m_proxyDbInformation.saveDbObjects(m_proxy, m_guiApi, m_items);
		} catch(PssInternalException e){
			try{
				ProxyDbInformation.cleanProxySettings(m_proxy, true);
				m_proxy.delete();
			} catch(PssInternalException e1){
				MainLogger.getLogger().warning(e1);
			}
			throw e;
		}
		// Applied after the data save because addProxy always writes false first.
		if (m_relayToServers != null){
			m_proxy.setRelayToServers(m_relayToServers);
			m_proxy.update();
		}
	}

	/**
	 * Sent synchronously with errors suppressed, so a failed notification does not stop the
	 * attach.
	 */
	private void inform(DbProxy dbProxy, String event) 
			throws PssInternalException{
		InformerParameters parameters = new InformerParameters(
				RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				InstallationCode.FOCAL.getCode(), null, dbProxy.getId(), event);
		parameters.setSynchronized(true);
		parameters.setSuppressError(true);
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}
	
	/**
	 * Does nothing when alerts are not installed on the proxy. Otherwise it always detaches first,
	 * then attaches again unless onlyDetach is set, so an attach starts from a detached state.
	 */
	public static void alertsAttach(DbProxy dbProxy, GuiApi guiApi, boolean onlyDetach) 
			throws PssInternalException{
		if (RegisteredProductAlertsFocal.TYPE_FOCAL
				.isInstalled(dbProxy) == false){
			return;
		}
		new AttachManager(Integer.toString(dbProxy.getId()), guiApi).detach();
		if (onlyDetach){
			return;
		}
		new AttachManager(Integer.toString(dbProxy.getId()), guiApi).attach();
	}	
	
	private ProxyVersionInformation verifyVersion(Element response) throws PssInternalException{		
		if (response.getChild("not-main") != null){
			return null;
		}
		return new ProxyVersionInformation(response);
	}
	
	/**
	 * The login method read from the response must equal a default-constructed ProxyLoginMethod;
	 * any other value throws, naming the proxy alias and this main's host.
	 */
	private void verifyLoginMethod(Element response) throws PssInternalException{
		ProxyLoginMethod proxyLoginMethod = 
				ProxyLoginMethod.loadFromXml(response);
		if(proxyLoginMethod.equals(new ProxyLoginMethod())){
			return;
		}
		InfraException e = new InfraException(null, 
				"cannot perform attach, login methods must be the same");
		e.setErrorNumber(11714);
		e.setParameter("attached", m_proxyAlias);
		e.setParameter("main", new SiteConfigParms().getI3FPServerAddress());
		throw e;		
	}	
	
	/**
	 * Puts the local host and port into the main registry details before the attach steps run.
	 */
	private void setMainInMemory() throws PssInternalException{
		MainRegistryDetails registry = MainRegistryDetails.getInstance();
		registry.setSetting("host", m_proxyFullName);
		registry.setSetting("port", m_proxyPort);
	}	
	
	private void verifyProxyAccessible(boolean showCopyMessage) throws PssInternalException{
		ServerEncryptionCheck check = new ServerEncryptionCheck(m_guiApi, m_proxyFullName, 
				m_proxyPort, m_encryptionFolderSuppliedByUser, showCopyMessage);
		// Besides confirming the server is up, the check decides which encryption folder later
		// requests must use.
		check.verifyServerUp();
		m_encryptionFolderUsedForProxy = check.getUsedEncryption();
	}	
	
	private void verifyLogin(String user, String encryptedPassword) throws PssInternalException{
		// Constructing ExternalLogin against the proxy is itself the check; the object is not
		// kept.
		String clearPassword = new I3Encrypt().decrypt(encryptedPassword);
		new ExternalLogin(user, clearPassword, false, 
				m_encryptionFolderUsedForProxy, m_proxyFullName, m_proxyPort, true, true);
	}	
	
	/**
	 * Sends set-main to the proxy with this main's host, its port as a decimal string, and the
	 * local flag.
	 */
	public static void setProxyMain(DbProxy dbProxy, boolean isLocal) 
			throws PssInternalException{
		SiteConfigParms parms = new SiteConfigParms();
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", 
				dbProxy.getFullName(), dbProxy.getPort());
		Element data = new Element("data");
		data.addContent(new Element("host").setText(parms.getI3FPServerAddress()));
		data.addContent(new Element("port").setText(Integer.toString(parms.getI3FPServerPort())));
		data.addContent(new Element("is-local").setText(Boolean.toString(isLocal)));
		requestor.addRequest("set-main", data);
		requestor.sendRequests();
	}	
	
	/**
	 * Reuses a row found by alias, else by host and port, cleaning its old settings first;
	 * otherwise a new row is created. All connection fields are overwritten and the proxy is saved
	 * disabled. Settings are cleaned again after addOrUpdate so the saved row, including a newly
	 * created one, is covered.
	 */
	private void addProxy() throws PssInternalException{
		m_proxy = DbProxy.loadByAlias(m_proxyAlias, false);
		if (m_proxy == null){
			m_proxy = DbProxy.loadByNameAndPort(m_proxyFullName, m_proxyPort, false);
		}
		if (m_proxy != null){
			ProxyDbInformation.cleanProxySettings(m_proxy, true, m_isLocal);
		}
		if (m_proxy == null){
			m_proxy = new DbProxy();
		}
		m_proxy.setAlias(m_proxyAlias);
		m_proxy.setFullName(m_proxyFullName);
		m_proxy.setPort(m_proxyPort);
		m_proxy.setRelayToMain(false);
		m_proxy.setRelayToServers(false);
		m_proxy.setUrl("http://" + m_proxyFullName + ":" + getGuiPort());
		m_proxy.setEnabled(false);
		m_proxy.addOrUpdate();
		ProxyDbInformation.cleanProxySettings(m_proxy, true, m_isLocal);
	}	
	
	/**
	 * Local mode reads the setup file from disk; remote mode fetches infra/setup.xml from the
	 * proxy with the encryption folder found earlier.
	 */
	private int getGuiPort() throws PssInternalException{
		if (m_isLocal){
			return new SetupFileI3fp(true).getGuiPort();
		}
		FilesHandler handler = new FilesHandler(m_proxyFullName, m_proxyPort);
		handler.setEncryptionFolder(m_encryptionFolderUsedForProxy);
		String content = handler.getFileContent("infra/setup.xml");
		return new SetupFileI3fp(content).getGuiPort();
	}
	
	/**
	 * Local mode is always treated as new enough. Otherwise the server holding the FOCAL
	 * installation is compared with 9.0.0; for example 8.8.1 is lower, giving false.
	 */
	private boolean isProxyVersion90OrHiger() throws PssInternalException{
		if (m_isLocal){
			return true;
		}
		ServersVersions serversVersions = getServersVersions();
		DbServer dbServer = RegisteredProductInfrastructure.TYPE_FOCAL
				.getInstalledDbInstallation(m_proxy).getServer();
		if (serversVersions.getServerVersion(dbServer).isLowerThan(new UpdateVersion("9.0.0"))){
			return false;
		}
		return true;
	}
	
	private ServersVersions getServersVersions() throws PssInternalException{
		if (m_serversVersions == null){
			m_serversVersions = new ServersVersions();
		}
		return m_serversVersions;
	}
}
