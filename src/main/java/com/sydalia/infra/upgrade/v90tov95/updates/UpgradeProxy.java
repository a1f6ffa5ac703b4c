/*
 * Runs one server's step of an upgrade: it removes outdated files and registry entries and stops
 * all agents. On a server without the main infrastructure installation, it then moves the proxy to
 * a new id derived from the server's full name and port and upgrades the proxy schema. It then
 * reloads the server record, creates the J2EE dynamic-types registry tree if it is absent, and
 * upgrades storage files. On the main server it finally leaves a GUI action item. A commit point
 * guards the proxy move, and every step that depends on the proxy id reads a freshly loaded
 * DbServer.
 */
package com.sydalia.infra.upgrade.v90tov95.updates;

import com.sydalia.api.setup.components.files.PackagesSpecifierApiFullIntegrated;
import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.upgrade.v90tov95.db.SchemaUpgrade;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

import org.jdom.Element;

public class UpgradeProxy implements InterfaceUpdateClass
{
	@Override
	public void initialize(Element parameters) throws PssInternalException
	{
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	@Override
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		utilities.fileDeleteOnCurrentServerIfExists("./products/dbms/files/predefined_queries/in_inventory.xml");
		utilities.agentsStopAllOnCurrentServer(true, true);
		
		//special handling for BA files
		UpgradeBa.deleteFiles(utilities);

		//delete old registry
		deleteOldRegistry(utilities);

		DbServer current = DbServer.loadById(utilities.getCurrentServerId(), true);
		// isMain is read once, from the record loaded before any proxy change, and it decides both
		// whether the proxy is moved and whether the action item is created at the end.
		boolean isMain = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(current, false);
		if(!isMain)
		{
			upgradeProxy(current, utilities);
		}

		//reload the server to get the upgraded proxy
		current = DbServer.loadById(utilities.getCurrentServerId(), true);
		// This must use the reloaded record because upgradeProxy may have given the proxy a new
		// id, and the earlier record would still carry the old one.
		handleJ2eeRegistry(current.getProxy());

		//upgrade storage files
		new StorageUpgrade(utilities).doWork();

		//if we need to signal for gui close
		if(isMain)
		{
			addCloseGuiActionItem(utilities);
		}
	}

	private void addCloseGuiActionItem(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// The action item is filed under the infrastructure product code and its main installation
		// code, and it carries message 23049 as given.
		UiMessage reopenUiAI = new UiMessage(23049);
		utilities.actionItemCreateForCurrentServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), RegisteredProductInfrastructure.INSTALLATION_MAIN.getCode(),
				reopenUiAI);
	}

	/**
	 * An existing dynamic-types tree is left untouched, so repeated runs never overwrite it; only
	 * when the proxy's registry lacks it is the tree fetched and written.
	 */
	private void handleJ2eeRegistry(DbProxy proxy) throws PssInternalException
	{
		String path = "/registry/products/j2ee/dynamic-types";
		Element exist = QuickRegistry.getTree(path, proxy, false);
		if(exist != null)
		{
			return;
		}
		createRegistrySpecific(proxy, path);
	}

	private void createRegistrySpecific(DbProxy proxy, String path) throws PssInternalException
	{
		// The tree is read from the proxy server over its host name and port before anything is
		// created locally.
		Element tree = getRegistryTreeFromProxy(proxy, path);

		//create the directory and copy the tree read from the proxy
		QuickRegistry.createDir(path, proxy);
		// The new directory is synced to the proxy's registry file as soon as it exists, and
		// synced again once the tree has been set.
		QuickRegistryFileSync.syncFileToProxyByPath(path, proxy.getId(), false);
		// The path is cut at its last '/': for /registry/products/j2ee/dynamic-types the fetched
		// tree is set under /registry/products/j2ee.
		String parentPath = path.substring(0, path.lastIndexOf("/"));
		QuickRegistry.setTree(parentPath, tree, proxy);
		QuickRegistryFileSync.syncFileToProxyByPath(path, tree, proxy.getId(), false);
	}

	private Element getRegistryTreeFromProxy(DbProxy proxy, String path) throws PssInternalException
	{
		RegistryRequestBuilder requestBuilder = new RegistryRequestBuilder();
		// This builds a single get request, tagged 1, for the path, and the answer is checked for
		// errors at every level before its content is used.
		requestBuilder.addGet(1, path);
		Element result = requestBuilder.sendRequestToServer(proxy.getFullName(), proxy.getPort()).getResponse();
		XmlAnswer.checkNoErrorAllLevels(result);
		Element get = result.getChild("get");
		// This returns the first child of the get element, so the answer must hold at least one;
		// an empty get makes get(0) throw.
		return (Element) get.getChildren().get(0);
	}

	/**
	 * Removes fourteen registry paths: five older settings, detector and sync entries, and nine
	 * per-product entries under setup/products.
	 */
	private void deleteOldRegistry(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		utilities.registryDelete("/registry/products/infrastructure/logger/settings/loggers/com.sydalia.insight.focal.DiscardedRecords", true);
		utilities.registryDelete("/registry/products/infrastructure/inventory/settings", true);

		utilities.registryDelete("/registry/products/auto-discovery/detectors/generic/ad-detect-i3fp_windows", true);
		utilities.registryDelete("/registry/products/auto-discovery/detectors/generic/ad-detect-i3fp_unix", true);

		utilities.registryDelete("/registry/products/infrastructure/roles/sitemap/sync/tables", true);

		utilities.registryDelete("/registry/products/infrastructure/setup/products/AD", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/AI", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/DN", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/FS", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/IN", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/PF", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/PU", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/PW", true);
		utilities.registryDelete("/registry/products/infrastructure/setup/products/UI", true);
	}

	private void upgradeProxy(DbServer current, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		String point = "ProxyUpgrade";
		// The worker runs only while the ProxyUpgrade commit point is missing. The point is
		// recorded only after the worker returns, so a failure leaves it unset and a rerun repeats
		// the whole move.
		if(!utilities.commitCheckOnCurrentServer(point))
		{
			upgradeProxyWorker(current, utilities);
		}
		utilities.commitCreateForCurrentServer(point);
		//upgrade schema
		current = DbServer.loadById(utilities.getCurrentServerId(), true);
		// The schema upgrade runs on every call, including reruns, against the proxy id of a
		// freshly reloaded server.
		new SchemaUpgrade(current.getProxy().getId()).doWork();
	}

	private void upgradeProxyWorker(DbServer current, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Steps run in this order: clear the distribution, transfer files, extract packages, and
		// write the new id into registry and schema. Then clear the template postfix, restart, and
		// finally run the sync and cache updates in updateProxyId.
		cleanSetupDistribution(utilities);
		transferFilesToServer(current, utilities);

		//unzip I3FP
		utilities.packageExtractOnCurrentServer("psin_upgrade_ALL.zip", true);
		// The shared package is extracted first, then the package named after the current server's
		// OS flavor.
		utilities.packageExtractOnCurrentServer("psin_upgrade_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);

		SiteConfiguration siteConfiguration = new SiteConfiguration();
		// The new proxy id is not read from storage. It is the hex hash of the server's full name
		// and port, set into a fresh SiteConfiguration and read back as an integer.
		String hash = siteConfiguration.getHexHash(current.getFullName(), current.getPort());
		siteConfiguration.setI3fpHash(hash);
		int newProxyId = siteConfiguration.getI3fpHashAsInteger();
		// The old id comes from the record loaded before the move, and ProxyIdUpdate carries both
		// ids into the registry, schema and sync-file updates.
		int oldProxyId = current.getProxy().getId();

		//prepare registry/schema update values
		ProxyIdUpdate proxyIdUpdate = new ProxyIdUpdate(oldProxyId, newProxyId);
		
		//registry specific
		proxyIdUpdate.updateRegistrySpecific();
		//schema
		proxyIdUpdate.updateSchema();

		//update proxy template postfix
		String value = QuickRegistry.getValueIgnoreNotFound("/registry/products/infrastructure/sync/settings/proxy-template-postfix", newProxyId);
		// The postfix is read and cleared under the new proxy id; a missing value is ignored, and
		// an empty one is left as it is.
		if(!new EnhancedString(value).isEmptyOrNull())
		{
			QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", newProxyId);
		}
		
		//run full restart
		String indicationFile = "./infra/patch-scripts/restart_i3fp_result.txt";
		// The same hash is passed to the restart along with the indication file path, and the sync
		// updates run only after this call returns.
		utilities.restartBaOnCurrentServer(hash, "01", 20 * 60 * 1000L, indicationFile);

		//sync update
		updateProxyId(proxyIdUpdate, current);
	}

	/**
	 * After the restart, the proxy's sync registry file receives the new id, a full registry sync
	 * runs, and then the main cache and this server's listener cache are refreshed, the listener
	 * being addressed by name and port.
	 */
	private void updateProxyId(ProxyIdUpdate proxyIdUpdate, DbServer current) throws PssInternalException
	{
		//should also update sync registry file
		proxyIdUpdate.updateSyncFile();

		new RegistrySync().sync();

		CacheUpdate.updateMain();
		CacheUpdate.updateListener(current.getFullName(), current.getPort(), null);
	}

	/**
	 * Empties the setup distribution directory by deleting and recreating it, then refreshes only
	 * the local cache so it drops the deleted entries.
	 */
	private void cleanSetupDistribution(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		utilities.registryDelete("/registry/products/infrastructure/setup/distribution", true);
		utilities.registryCreateDir("/registry/products/infrastructure/setup/distribution");
		//refresh the cache
		new CacheUpdate().updateLocalOnly();
	}

	private void transferFilesToServer(DbServer dest, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		FilesHandler filesHandler = new FilesHandler(dest);
		Collection<String> files = getFilesForI3fp(dest);

		for(String currentFile : files)
		{
			// Disabled files are skipped before any progress message is shown.
			if(TransferredFile.isFileDisabled(currentFile))
			{
				continue;
			}

			// display the message on the setup screen
			UiMessage message = new UiMessage(17750, "transferring");
			message.setParameter("file", currentFile);
			message.setParameter("server", dest.getName());
			utilities.guiUpdateDescription(message);

			// transfer the file
			utilities.packageCopyToStaging(currentFile, true);

			//get file
			File localFile = DistributionSource.getInstance().getFile(dest.getProxy(), currentFile, null, true);
			// Each file is first copied to staging, then resolved to a local file through the
			// distribution source for the destination's proxy, and sent to the destination under
			// its original name.
			filesHandler.transferFile(localFile.getPath(), currentFile);
		}
	}

	private Collection<String> getFilesForI3fp(DbServer dest) throws PssInternalException
	{
		SetupProcessFramework setup = new SetupProcessFramework();
		// The framework is initialised with default parameters and is used only to list the files
		// each component would transfer.
		setup.init(new SetupParameters(), null);

		// A set is used, so a file named by more than one component is transferred once.
		HashSet<String> files = new HashSet<String>();
		files.addAll(getFilesForType(setup, files, dest, RegisteredProductInfrastructure.TYPE_FOCAL));
		//PW
		files.addAll(getFilesForType(setup, files, dest, RegisteredProductPw.TYPE_FOCAL));
		//api docs for i3fp
		PackagesSpecifierApiFullIntegrated api = new PackagesSpecifierApiFullIntegrated();
		// Files of the integrated API package are added to the same set by name.
		for(TransferredFile currentFile : api.getFilesForInstallationComponent(setup, dest).getList())
		{
			files.add(currentFile.getFileName());
		}
		return files;
	}

	/**
	 * Adds the component's file names into the set passed in and returns that same set.
	 */
	private Collection<String> getFilesForType(SetupProcessFramework setup, HashSet<String> files, DbServer dest, ComponentInstallationType type) throws PssInternalException
	{
		ComponentInstallation component = new ComponentInstallation(type, dest);

		for(TransferredFile currentFile : component.getTransferredFiles(setup).getList())
		{
			files.add(currentFile.getFileName());
		}

		return files;
	}

	/**
	 * Nothing is undone here; a rerun relies on the ProxyUpgrade commit point to skip a completed
	 * proxy move.
	 */
	@Override
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// The requirement is a fixed byte count, 3 × 1024³, the same for every server.
		return 3221225472L;
	}
}
