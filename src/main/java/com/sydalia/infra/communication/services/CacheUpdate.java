/*
 * Service handler and helpers that clear this JVM's infrastructure caches and settings, and pass
 * the refresh on to other servers. serverClassFunction reads include-listeners from the request
 * XML, runs the full refresh and replies with an OK element. The full refresh handles
 * communication first, then agents, registry files, loggers, connection pools, queries, resources,
 * setup, updates, users, tree, action items, main settings, LDAP and STS. Unless localOnly is set,
 * the communication step also sends this service to proxies from the main JVM and, inside I3FP, to
 * listener installations. Static helpers build a ClientRequestor for a host, alias, focal product
 * or the main server, and the send step logs failures instead of throwing them.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.dependency.cluster.ClusterActionItemsDependency;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.agents.core.CachedAgents;
import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.RelayAliasTranslator;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.registry.MainRegistrySettings;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.i3fp.InsightFocalServerPullTask;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.TargetRouter;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LoggerUpdate;
import com.sydalia.shared.retriever.PredefinedQueriesLoader;
import com.sydalia.shared.util.db.tables.InfraTables;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Document;
import org.jdom.Element;

public class CacheUpdate implements ServerClassInterface {
	/**
	 * Service id for every request this class sends; updateMain and updateFocal use the same value
	 * as a literal.
	 */
	public static final String	 SERVICE_ID	= "in-update-all";

	/**
	 * Element name written by the static update into each request and read back by
	 * serverClassFunction.
	 */
	private static final String	INCLUDE_LISTENERS	= "include-listeners";

	public void serverClassFunction(ServerClassDataInterface data) throws Exception {
		Element root = data.getXml().getRootElement();
		// A request without the element is treated as false.
		boolean includeListeners = XMLUtility.getChildTextAsBooleanWithDefault(root, INCLUDE_LISTENERS, false);
		update(includeListeners);
		
		Document doc = new Document(new Element("OK"));
		data.putXml(doc);
	}

	/**
	 * Full refresh, including proxies, but without listeners.
	 */
	public void update() throws PssInternalException {
		update(false);
	}
	
	public void update(boolean includeListeners) throws PssInternalException {
		update(false, includeListeners);
	}

	/**
	 * Refreshes the caches of this JVM only; the proxies and listeners are not told.
	 */
	public void updateLocalOnly() throws PssInternalException {
		update(true, false);
	}

	private void update(boolean localOnly, boolean includeListeners) throws PssInternalException {

		// Steps run in this order, and an exception from any step stops the ones after it.
		updateCommunication(localOnly, includeListeners);
		updateAgents();
		updateRegistryProxySpecificFiles();
		updateLogger();
		updateConnections();
		updateQueries();
		updateResources();
		updateSetup();
		updateUpdate();
		updateUsers();
		updateTree();
		updateActionItems();
		updateMainSettings();
		updateLdapConfiguration();
		updateSts();
		
		// Logged only when every step above has finished without an exception.
		new CommunicationLogger(null).logFine("1000197", "infra cache updated", null, null);
	}

	private void updateSts() throws PssInternalException {
		StsLogger.getLoader().finer("1001347", "Handling request for Updating STS task pools.", null);
		StsRegistrySettings.refresh();
		ServersPullTask.clearCache();
		InsightFocalServerPullTask.clearCache();
		InfraTables.clear();
	}

	private void updateConnections() throws PssInternalException {
		ConnectionManager.getInstance().refreshPools(null, true);
	}

	private void updateMainSettings() throws PssInternalException {
		MainRegistrySettings.refresh();
		MainRegistryDetails.clearCache();
		MainInformation.clearCache();
	}

	private void updateActionItems() throws PssInternalException {
		ActionItemRegistry.refresh();
		ClusterActionItemsDependency.clearCache();
	}

	private void updateSetup() throws PssInternalException {
		SetupRegistrySettings.refresh();
		DistributionSource.clearCache();
		RegisteredProducts.clearCache();
	}

	public void updateUpdate() throws PssInternalException {
		KnownUpdates.clearCache();
		UpdateRegistrySettings.refresh();
		UpdatesCache.clearCache();
	}
	
	private void updateRegistryProxySpecificFiles() throws PssInternalException {
		RegistryProxySpecificFiles.refresh();
	}
	
	private void updateResources() throws PssInternalException {
		UiMessageConstants.clearCache();
	}

	private void updateLdapConfiguration() throws PssInternalException {
		LDAPServices.clearCache();
	}
	
	private void updateLogger() throws PssInternalException {
		new LoggerUpdate().updateLoggers(true);
	}

	public void updateAgents() throws PssInternalException {
		CachedAgents.clearCache();
	}

	public void updateCommunication(boolean localOnly) throws PssInternalException {
		updateCommunication(localOnly, false);
	}

	private void updateCommunication(boolean localOnly, boolean includeListeners) throws PssInternalException {
		MessageParms.clearCache();
		TargetRouter.clearCache();
		RelayAliasTranslator.clearCache();
		CachedParameters.clearCache();
		AliasTranslator.clearCache();
		SiteConfigParms.clearCache();
		CryptStreamFactory.clearCache();

		if (!localOnly) {
			// updateProxies sets the main-thread flag to true and updateListeners sets it to
			// false, so the caller's value is saved here and restored in finally, even after an
			// exception.
			boolean main = MainThread.isMainThread();
			try {
				updateProxies(includeListeners);
				
				if (includeListeners)
					updateListeners();
			}
			finally {
				MainThread.setMainThread(main);
			}
		}
	}
	
	/**
	 * This method is not done for I3FP Listener!!!
	 *
	 */
	private void updateProxies(boolean includeListeners) throws PssInternalException {
		// Only the main JVM contacts proxies; elsewhere this returns without sending anything.
		if (!MainThread.isMainJvm())
			return;
		
		MainThread.setMainThread(true);
		
		DbInstallation mainInstallation = DbInstallation.loadByProductAndTypeUnique(RegisteredProductInfrastructure.PRODUCT_CODE, RegisteredProductInfrastructure.INSTALLATION_MAIN, 
		        								 false, false);
		// With no unique main infrastructure installation, no proxy is contacted.
		if (mainInstallation == null)
			return;
		
		Iterable<DbProxy> iterator = DbProxies.loadAll(false);
		for (DbProxy dbProxy : iterator) {
			// Skips the proxy of the main installation's server.
			if (dbProxy.equals(mainInstallation.getServer().getProxy()))
				continue;

			try {
				// includeListeners is passed on so that the proxy can go on to update its own
				// listeners; a failure for one proxy is logged and the loop continues.
				CacheUpdate.updateListener(dbProxy.getFullName(), dbProxy.getPort(), null, includeListeners);
			} catch (Exception e) {
				new CommunicationLogger("local-run").logFine("error updating proxy"+dbProxy.getAlias(), e);
			}
		}
	}

	private void updateListeners() throws PssInternalException {
		// No listener to I3FP - skip
		if (!CommunicationForI3FP.inI3FP)
			return;

		MainThread.setMainThread(false);
		
		DbServer i3fpServer = new SiteConfigParms().getLocalDbServer();
		// The BA, FOCAL and alerts point installations under the local server's proxy are each
		// contacted.
		updateListeners(i3fpServer.getProxy(), RegisteredProductInfrastructure.INSTALLATION_BA);
		updateListeners(i3fpServer.getProxy(), InstallationCode.FOCAL);
		updateListeners(i3fpServer.getProxy(), RegisteredProductAlertsPoint.INSTALLATION_POINT);
	}

	private void updateListeners(DbProxy dbProxy, InstallationCode installationCode) throws PssInternalException {
		for (DbInstallation listener : DbInstallations.loadByProxyAndType(dbProxy, installationCode, false)) {
			// Skips focal installations of the infrastructure product itself, so the FOCAL pass
			// reaches only focal installations of other products.
			if (listener.getProduct().getCode().equals(CommunicationConsts.PRODUCTCODE_INFRA) && 
					InstallationCode.FOCAL.equals(listener.getType().getCode()))
				continue;
			
			try {
				// Addresses the listener by its installation id.
				ClientRequestor requestor = new ClientRequestor(CacheUpdate.SERVICE_ID, "/install_id/"+listener.getId());
				// Passes false so that listeners do not pass the refresh on further, and the
				// 30-second timeout applies.
				update(requestor, false);
			} catch (PssInternalException e) {
				new CommunicationLogger("local-run").logFine("Unable to update "+listener.getNiceDescription()+" communication cache.", e);
			}
		}			
	}

	/**
	 * The user cache is cleared only when running inside I3FP.
	 */
	private void updateUsers() throws PssInternalException {
		// When being run on server with user cache, make sure to refresh only on I3FP listener
		if (CommunicationForI3FP.inI3FP)
			CacheManager.clearCache(false,true,null);
	}

	private void updateQueries() throws PssInternalException {
		PredefinedQueriesLoader.getInstance().refresh();
	}

	public void updateTree() throws PssInternalException {
		InstancesAdditionalParameters.clearCache();
	}
	
	/**
	 * static helper method to update a server
	 *
	 */
	public static void updateListener(String host, int port, String alternativeEncryptionFolder) throws PssInternalException {
		// No listeners are included, so the request gets the 30-second timeout.
		CacheUpdate.updateListener(host, port, alternativeEncryptionFolder, false);
	}

	private static void updateListener(String host, int port, String alternativeEncryptionFolder, boolean includeListeners) throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor(SERVICE_ID, host, port);
		// The folder may be null; updateProxies always passes null.
		requestor.setEncryptionFolder(alternativeEncryptionFolder);

		update(requestor, includeListeners);
	}

	public static void updateAlias(String alias) throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor(SERVICE_ID, alias);
		CacheUpdate.update(requestor, false);
	}

	public static void updateFocal(ProductCode productCode) throws PssInternalException {
		CacheUpdate.updateFocal(productCode, false);
	}

	public static void updateMain() throws PssInternalException {
		CacheUpdate.updateMain(false);
	}

	public static void updateMain(boolean includeListeners) throws PssInternalException {
		
		// Outside the main JVM, update the main server remotely and then the local cache.
		if (MainThread.isMainJvm()) {
			(new CacheUpdate()).update(includeListeners);
		} else {
			// Outside the main JVM, the main server is refreshed remotely first, then this JVM
			// locally; the local update skips proxies, because updateProxies returns at once
			// outside the main JVM.
			ClientRequestor clientRequestor = new ClientRequestor("in-update-all", "/main");
			CacheUpdate.update(clientRequestor, includeListeners);
			new CacheUpdate().update();
		}
	}

	private static void updateFocal(ProductCode productCode, boolean includeListeners) throws PssInternalException {
		ClientRequestor clientRequestor;
		// The infrastructure product is reached with the bare service id; any other product is
		// addressed by path, so code XY gives "/product_n_code/XY/FP".
		if (productCode instanceof ProductCodeInfrastructure)
			clientRequestor = new ClientRequestor("in-update-all");
		else
			clientRequestor = new ClientRequestor("in-update-all", "/product_n_code/" + productCode.getCode() + "/FP");

		CacheUpdate.update(clientRequestor, includeListeners);
	}
	
	private static void update(ClientRequestor requestor, boolean includeListeners) throws PssInternalException {
		try {
			// The request body is <root><include-listeners>true</include-listeners></root> or the
			// same with false.
			Element root = new Element("root");
			root.addContent(new Element(INCLUDE_LISTENERS).setText(Boolean.toString(includeListeners)));
			ClientData clientData = new ClientData(new Document(root));
			
			// use a timeout unless listeners are updated too
			if (!includeListeners)
				requestor.setTimeout(30000);
			// The request is sent unencrypted.
			requestor.setEncrypt(false);
			clientData = requestor.sendAndReceive(clientData);

			// read the reply
			clientData.getReturnedXml();
		} catch (Exception e) {
			// Connection failures are logged at fine level as a listener being down, and other
			// errors as warnings; neither is rethrown, so callers continue.
			if (CommunicationConnectException.isConnectError(e))
				new CommunicationLogger(null).logFine("listener is down "+requestor.getRoutingDetails(), e);
			else
				new CommunicationLogger(null).logWarning("1000015", "ignoring error update of server", null, e);
		}
	}
}
