package com.sydalia.infra.upgrade.servers;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierI3fp;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.files.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwForI3fp;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.sync.core.SyncRunner;
import com.sydalia.shared.sync.core.SyncSemaphore;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.ui.setup.components.files.PackagesSpecifierUiForI3fp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * UpdateFocalServer updates Infrastructure agent. <br/>
 */
public class UpdateFocalServer implements InterfaceUpdateClass {

	/** 'Pre upgrade started' phase file. */
	public static final String PRE_UPGRADE_STARTED_FILE= "infra/patch-scripts/v900_pre_upgrade_started.out";
	/** 'Pre upgrade succeeded' phase file. */
	public static final String PRE_UPGRADE_SUCCESS_FILE= "infra/patch-scripts/infra.upgrade_to_9.0_success.out";
	/**
	 * Upgrades the server. Before running this upgrade the agents on the current server are stopped. On the main
	 * server only the registry is handled; on other servers the patch and i3fp packages are extracted.
	 *
	 * @param iupdateUtilities an InterfaceUpdateClassUtilities object.
	 * @throws PssInternalException For Internal Errors
	 */
	@Override
	public void install(InterfaceUpdateClassUtilities iupdateUtilities) throws PssInternalException {

		// A run that wrote the started marker but not the success marker aborts here with 17793,
		// before the database or the agents are touched. If neither file exists, the upgrade goes
		// on. Both paths are relative to the working directory.
		if (new File(PRE_UPGRADE_STARTED_FILE).exists() && !new File(PRE_UPGRADE_SUCCESS_FILE).exists()) {
			throw new InfraException(17793,"The Pre upgrade script wasn't ran or wasn't finished successfuly");
		}

		// The JRE flag is set on every run, before the agents stop and before the main check. Main
		// servers and already-completed servers are marked too.
		DbServer dbServer = DbServer.loadById(iupdateUtilities.getCurrentServerId(), true);

		// Mark the JRE as installed
		dbServer.setJre(true);
		dbServer.update();

		// Stop all agents on the current server
		iupdateUtilities.agentsStopAllOnCurrentServer(true, true);

		OsAuthenticationUpdate osAuthenticationUpdate = new OsAuthenticationUpdate(dbServer);
		osAuthenticationUpdate.doWork(iupdateUtilities, true);

		// If we are the main, we need to handle the files first.
		if (RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().equals(dbServer)) {
			// The main server only handles registry files, the sync template and a local sync. It
			// then returns without checking or writing the "_success" marker, so each run on main
			// repeats these steps.
			handleRegistrySpecificFiles(iupdateUtilities);

			updateSyncTemplate(dbServer);

			// Update registry
			new SyncRunner(true, true, true, true).startLocalSync();

			// Main complete.
			return;
		}

		// Update sync template
		updateSyncTemplate(dbServer);

		// Verify upgrade did not completed successfully before
		if (iupdateUtilities.commitCheckOnCurrentServer(iupdateUtilities.getUpdateId() + "_success")) {
			// This check comes after updateSyncTemplate, so the template postfix is cleared again
			// even when this server already completed.
			return;
		}

		//delete the relevant registry tree
		QuickRegistry.delete("/registry/products/infrastructure/setup/distribution", dbServer.getProxy());

		//create the relevant registry tree
		QuickRegistry.createDir("/registry/products/infrastructure/setup/distribution", dbServer.getProxy());

		//push the relevant part of the registry to the cache
		CacheUpdate.updateMain();

		// Extract the upgrade patch package in order to get upgrade scripts.
		iupdateUtilities.packageExtractOnCurrentServer("psin_upgrade_"+ iupdateUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true,
				FileExtractEventType.UPDATE, false);

		// extract patch
		iupdateUtilities.packageExtractOnCurrentServer("psin_ba_"+ iupdateUtilities.getServerDetailsCurrent().getOsType() + dbServer.getOsType().getPackageSelfExtractSuffix(), true, FileExtractEventType.UPDATE, false);

		// Restart listener agent
		try {
		try {
			// The proxy stays on the ignore list across the first restart, the i3fp extraction,
			// the package copy and the second restart. The outer finally block removes it.
			SyncSemaphore.addProxyToIgnoreSync(dbServer.getProxy().getId());
			iupdateUtilities.restartBaOnCurrentServer("stdin", "01", 0L, "./infra/patch-scripts/" + iupdateUtilities.getUpdateId() + "_01_result.out");
		} catch (PssInternalException e) {
			InfraException ex = new InfraException(e, "Unable to upgrade listener agent.");
			if (iupdateUtilities.getServerDetailsCurrent().getOsType().equals(WINDOWS_OS_TYPE)) {
				ex.setErrorNumber(UPGRADE_LISTENER_WINDOWS_RECOVERY_ERROR);
			} else {
				ex.setErrorNumber(UPGRADE_LISTENER_UNIX_RECOVERY_ERROR);
			}
			throw ex;
		}

		// Extract all the files
		extractI3fpFiles(iupdateUtilities, dbServer);
		// The ALL package is copied after the extraction. It is deleted again only after the
		// second restart and the postfix sync.
		copyI3fpAllFileToProxy(iupdateUtilities, dbServer);

		try {
			// Restart listener agent
			iupdateUtilities.restartBaOnCurrentServer("stdin", "02", 0L, "./infra/patch-scripts/" + iupdateUtilities.getUpdateId() + "_02_result.out");
		} catch (PssInternalException e) {
			InfraException ex = new InfraException(e, "Unable to upgrade listener agent.");
			if (iupdateUtilities.getServerDetailsCurrent().getOsType().equals(WINDOWS_OS_TYPE)) {
				ex.setErrorNumber(UPGRADE_LISTENER_WINDOWS_RECOVERY_ERROR);
			} else {
				ex.setErrorNumber(UPGRADE_LISTENER_UNIX_RECOVERY_ERROR);
			}
			throw ex;
		}
		} finally {
			// This runs whether the steps from the first restart on succeed or fail.
			SyncSemaphore.removeProxyToIgnoreSync(dbServer.getProxy().getId());
		}

		// Sync the cleared template postfix to the proxy.
		QuickRegistryFileSync.syncFileToProxyByPath("/registry/products/infrastructure/sync/settings/proxy-template-postfix", dbServer.getProxy().getId(), false);

		//now, we can remove the i3fp_ALL package since its contents were extracted.
		removeI3fpAllFileFromProxy(iupdateUtilities, dbServer);

		// Handle syncing
		handleSync(iupdateUtilities, dbServer);

		// Set successful commit
		iupdateUtilities.commitCreateForCurrentServer(iupdateUtilities.getUpdateId() + "_success");

		// activate script to delete previous insight j2ee if exists on the server
		UpdateBAServer.removeInsightJ2ee(iupdateUtilities, dbServer, "FP");
	}

	private void updateSyncTemplate(DbServer dbServer) throws PssInternalException {
		//Check if we actually have template version or shall be main's template
		Element settings = QuickRegistry.getTree("/registry/products/infrastructure/sync/settings", dbServer.getProxy(), false);

		//If proxy has his own settings, update with new version
		if (settings != null) {
			// Only a proxy with its own sync settings gets the postfix cleared. Without that tree,
			// nothing is written and the proxy keeps following main.
			QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", dbServer.getProxy());
		}
	}



	private void handleRegistrySpecificFiles(InterfaceUpdateClassUtilities iupdateUtilities) throws PssInternalException{
		// This step has its own marker. Once it has succeeded, a rerun on main skips both the
		// per-proxy file creation and the RegistrySync below.
		if(iupdateUtilities.commitCheckOnCurrentServer(iupdateUtilities.getUpdateId() + "_handle_registry_specific_files")){
			return; //step already completed
		}

		//get all existing proxies
		DbProxies proxies = DbProxies.loadAll(true);

		//get all files not to be synced
		HashSet<String> files = new RegistryProxySpecificFiles().getSpecificFiles();

		//filter out those files which do not need a specific update: files that were already proxy specific in
		//previous releases don't need special handling.
		files.removeAll(getPreviousSpecifyFiles());

		//handle files one by one
		for(String path : files){
			// The set is a HashSet, so the paths are handled in no fixed order.
			checkPath(path,proxies);
		}

		//Re-insert registry files which were sync'ed by default
		new RegistrySync().sync();

		//Set successful commit
		iupdateUtilities.commitCreateForCurrentServer(iupdateUtilities.getUpdateId() + "_handle_registry_specific_files");
	}

	/**
	 * This method is here to generalize the use of a single method to handle both file-specific nodes as well as
	 * directory specific ones.
	 * The method check the path leads to an existing file, and create it in all proxies (main included).
	 *
	 * @param path - the path received is either to a directory, or to a specific file.
	 * @param proxies - all proxies
	 * @throws PssInternalException
	 */
	private void checkPath(String path, DbProxies proxies) throws PssInternalException {
		//The path must be to an existing file. When referring to a file_specific path, there will not be a file
		//extension, but if we refer to a folder, there may be .xml files inside
		if(path.endsWith(".xml")){
			// This strips a trailing .xml so one path can be tried as both file and folder.
			// "/a/b.xml" becomes "/a/b", which checks ./products/i3fp/a/b.xml and the folder
			// ./products/i3fp/a/b. Both checks always run.
			path=path.substring(0, path.lastIndexOf(".xml"));
		}
		File file = new File("./products/i3fp" + path+".xml");
		if (file.exists()) {
			//create the file in all proxies
			createRegistryFileInAllProxies(path, proxies);
		}

		//if the path refers to a folder, search the inner files.
		File folder = new File("./products/i3fp" + path);
		if (folder.exists() && folder.isDirectory()) {
			String[] subFiles = folder.list();
			for (String subfile : subFiles) {
				// Child names keep their .xml extension, and the nested call strips it again.
				checkPath(path+"/"+subfile,proxies);
			}
			return; //done with the nested files
		}
	}

	private void createRegistryFileInAllProxies(String path, DbProxies proxies) throws PssInternalException {
		Element fileContent = QuickRegistry.getTree(path);
		// This is the parent of the path, e.g. "/registry/x/y" gives "/registry/x". The content is
		// read once from the local registry and written to every proxy.
		String setPath = path.substring(0, path.lastIndexOf("/"));
		for (DbProxy proxy : proxies) {
			//create the registry directory for the path
			QuickRegistry.createDir(path, proxy);
			//write the registry file
			QuickRegistry.setTree(setPath, fileContent, proxy);
		}
	}

	/**
	 * Paths which were already proxy specific in previous versions.
	 *
	 * @return - List of paths, which are listed as proxy specific files for previous versions
	 */
	private Collection<String> getPreviousSpecifyFiles() {
		// These are removed from the specific-files set by exact string match only, so a path
		// nested below one of these entries is still handled.
		ArrayList<String> previousFiles = new ArrayList<>();
		previousFiles.add("/registry/connection-pools/jdbc/pools");
		previousFiles.add("/registry/products/pw/focalpoint");
		previousFiles.add("/registry/products/insight/focalpoint");
		previousFiles.add("/registry/products/j2ee/tomcat");
		previousFiles.add("/registry/products/infrastructure/relay/settings");
		previousFiles.add("/registry/products/alerts/pulsepoint");
		previousFiles.add("/registry/instances");
		previousFiles.add("/registry/products/j2ee/j2ee_passwords");
		previousFiles.add("/registry/products/j2ee/bitvector_mode");
		previousFiles.add("/registry/products/infrastructure/setup/distribution");
		previousFiles.add("/registry/products/indepth-web/collector");
		previousFiles.add("/registry/products/pw/upgrade/parameters");
		return previousFiles;
	}

	private void removeI3fpAllFileFromProxy(InterfaceUpdateClassUtilities iupdateUtilities, DbServer dbServer) throws PssInternalException {
		new FilesHandler(dbServer).deleteFile("distribution/" + I3FP_ALL_PACKAGE_FILE);
	}

	private void handleSync(InterfaceUpdateClassUtilities iupdateUtilities, DbServer dbServer) throws PssInternalException {
		// Create sync template on updated proxy.
		QuickRegistry.createDir("/registry/products/infrastructure/sync/settings", dbServer.getProxy());
		// This is written even when the settings tree did not exist before, so every upgraded
		// proxy ends up with its own template and an empty postfix.
		QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", dbServer.getProxy());

		// Register the proxy file for syncing with an empty value.
		SyncFilesHandler.addProxyFile(iupdateUtilities.getCurrentServerProxyId(), "");

		// Handle sync files on main
		SyncFilesHandler.handleSyncFiles();

		// Sync registry, check again as the format could have now changed
		new SyncRunner(true, true, true, true).startLocalSync();

		// Push the standard sync to the proxy.
		SyncProxy.syncToProxyStandard(dbServer.getProxy().getId());
	}

	private void copyI3fpAllFileToProxy(InterfaceUpdateClassUtilities iupdateUtilities, DbServer dbServer)
			throws PssInternalException {
		FilesHandler filesHandler = new FilesHandler(dbServer);
		String localFile = DistributionSource.getInstance().getFile(dbServer.getProxy(), I3FP_ALL_PACKAGE_FILE, null, true).getPath();
			filesHandler.transferFile(localFile, I3FP_ALL_PACKAGE_FILE);
	}

	private void extractI3fpFiles(InterfaceUpdateClassUtilities iupdateUtilities,
			DbServer dbServer) throws PssInternalException {
		// Get Proxy ID
		DbProxy dbProxy = dbServer.getProxy();
		// get agent information
		SetupProcessDummy process = new SetupProcessDummy(null);
		process.getParameters().setParameter("detected-proxy-id", dbProxy.getId());
		// Get All the files transferred for installing a server
		TransferredFiles files;
		// The order built here is the extraction order used below.
		files = new PackagesSpecifierI3fp().getFilesForInstallationComponent(process, dbServer);
		// Add the focal point service packages
		files.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "i3fp"));
		// Add UI package
		files.addFiles(new PackagesSpecifierUiForI3fp().getFilesForInstallationComponent(process, dbServer));
		// Add PW back end package
		files.addFiles(new PackagesSpecifierPwForI3fp().getFilesForInstallationComponent(process, dbServer));
		// Add j2ee installtion packages
		files.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductJ2ee.PRODUCT_CODE, "ini"));

		// We want to extract the packages in order, and only extract what was set to be extractable.
		List<String> alreadyExtracted = new LinkedList<>();
		for (TransferredFile transferredFile : files.getList()) {
			// Only packages flagged for extraction, plus every psin_i3fp* package, are extracted.
			// They go in list order, and each file name is extracted once even if it was added
			// twice.
			if (transferredFile.getExtractWasSet() || transferredFile.getFileName().startsWith("psin_i3fp")) {
				if (!alreadyExtracted.contains(transferredFile.getFileName())) {
					// The i3fp package of this flavor is extracted as an installation
					if (transferredFile.getFileName().startsWith("psin_i3fp_" + iupdateUtilities.getServerDetailsCurrent().getOsFlavor())) {
						iupdateUtilities.packageExtractOnCurrentServer(transferredFile.getFileName(), true, FileExtractEventType.INSTALL);
					} else {
						iupdateUtilities.packageExtractOnCurrentServer(transferredFile.getFileName(), true);
					}
					alreadyExtracted.add(transferredFile.getFileName());
				}
			}
		}
	}

	/**
	 * A rollback method which is called in case of failure. No rollback is performed.
	 *
	 * @param iupdateUtilities an InterfaceUpdateClassUtilities object.
	 * @throws PssInternalException For Internal Errors
	 */
	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities iupdateUtilities) throws PssInternalException {
	}

	/**
	 * This method returns the disk space required for the updates for this server.
	 * Those values are set as hard coded estimates.
	 * @param iupdateUtilities InterfaceUpdateClassUtilities
	 * @return long
	 * @throws PssInternalException For Internal Errors
	 */
	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities iupdateUtilities)
			throws PssInternalException {
		// The cast makes the whole product long. 3 * 1024^3 = 3,221,225,472, which is above the
		// int maximum of 2,147,483,647, so int arithmetic would overflow.
		return (long) 3 * 1024 * 1024 * 1024; // Estimate of 3GB
	}

	/** {@inheritDoc} */
	@Override
	public void initialize(Element parameters) throws PssInternalException {
	}

	/** {@inheritDoc} */
	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities iupdateUtilities) throws PssInternalException {
	}

	/**
	 * The copy to the server and the later delete share this one name.
	 */
	private static final String I3FP_ALL_PACKAGE_FILE = "psin_i3fp_ALL.zip";

	/**
	 * UpdateBAServer uses the same three values as literals, so keep them in step.
	 */
	protected static final String WINDOWS_OS_TYPE = "WIN";
	protected static final int UPGRADE_LISTENER_WINDOWS_RECOVERY_ERROR = 17799;
	protected static final int UPGRADE_LISTENER_UNIX_RECOVERY_ERROR = 17800;

}
