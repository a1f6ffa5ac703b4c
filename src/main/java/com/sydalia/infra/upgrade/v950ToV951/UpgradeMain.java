package com.sydalia.infra.upgrade.v950ToV951;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.shared.util.backup.BackupParameters;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.io.File;
import java.util.List;

import org.jdom.Element;

/**
 * Upgrade step that backs up the data, retires the old distribution folder, extracts the upgrade
 * packages and stages the new packages.
 */
public class UpgradeMain implements InterfaceUpdateClassRestart
{
	/**
	 * flag to remember if this is gui mode.
	 */
	private static String IS_GUI_MODE_PROPERTY = "IS_GUI_MODE";
	
	@Override
	public void initialize(Element parameters) throws PssInternalException
	{
		
	}
	
	@Override
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		
	}
	
	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		
	}
	
	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// We need a lot of space for the upgrade, a minimum of 3G.
		return 3L * 1024 * 1024 * 1024;
	}
	
	@Override
	public void restart(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// run this upgrade script again, in the same GUI/CLI mode as before
		String stdin = "GUI";
		String isGuiMode = System.getProperty(IS_GUI_MODE_PROPERTY);
		// Boolean(String) is true only for "true", ignoring case. A null value (install not run in
		// this JVM) therefore selects CLI.
		if (!new Boolean(isGuiMode))
		{
			stdin = "CLI";
		}
		utilities.runAnotherUpdateScriptOnCurrentServerSetupApi("UpgradeMain", "01", stdin, stdin, "IN", "MN", 0);
	}
	
	
	/**
	 * In GUI mode, keep the session alive in a background thread while the upgrade runs
	 */
	@Override
	public void install(InterfaceUpdateClassUtilities interfaceUtilities) throws PssInternalException
	{
		UpdateClassUtilities utilities = (UpdateClassUtilities) interfaceUtilities;
		
		boolean isGuiMode = GuiApi.isGuiMode(utilities.getGuiApi());
		System.setProperty(IS_GUI_MODE_PROPERTY, String.valueOf(isGuiMode));
		
		KeepSession keepSession = null;
		if (isGuiMode)
		{
			keepSession = new KeepSession(utilities);
			// Stopped in the finally block, so the thread ends even if installWorker throws.
			new Thread(keepSession).start();
		}
		
		try
		{
			installWorker(utilities);
		}
		finally
		{
			if (keepSession != null)
			{
				keepSession.stop();
			}
		}
	}
	
	private void installWorker(UpdateClassUtilities utilities) throws PssInternalException
	{
		// Runs first, so nothing is changed when the marker is absent. The backup follows, before
		// any change is made.
		checkVerifierRun();
		
		backup();
		
		renameDistributionSource(utilities);
		utilities.agentsStopAllOnCurrentServer(true, true);
		
		// extract psin_upgrade_ALL and proper psin_upgrade package.
		utilities.packageExtractOnCurrentServer("psin_upgrade_ALL.zip", true);
		utilities.packageExtractOnCurrentServer("psin_upgrade_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
		
		// Must follow the rename and precede copyToStaging: UpgradeFileExtract(true) reads the
		// file this step writes.
		saveDistributionSource(utilities);
		copyToStaging(utilities);
	}
	
	/**
	 * verifier must be run
	 * 
	 * @throws PssInternalException
	 */
	private void checkVerifierRun() throws PssInternalException
	{
		// The upgrade proceeds only if this marker file exists.
		if (new File("./infra/verifer_951.ind").exists())
		{
			return;
		}
		InfraException e = new InfraException(11100, "verifier must be run");
		e.setParameter("details", "Unable to start upgrade. Before starting upgrade, you must run the upgrade verifier. Follow the instructions at http://portal.example/upgrade-verifier-v951, and then reapply the upgrade.");
		throw e;
	}
	
	/**
	 * get current distribution source, and put it on the infra\\patch-scripts\\distribution_source.txt
	 * 
	 * @throws PssInternalException
	 */
	private void saveDistributionSource(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		
		String distributionSource = DistributionSource.getFolderRootDirect();
		// For example, root "C:/dist" becomes "C:\dist\installer\". The trailing separator is
		// required because UpgradeFileExtract appends file names directly.
		if (utilities.getServerDetailsCurrent().getOsFlavor().equals("WIN"))
		{
			distributionSource = new EnhancedString(distributionSource).replaceAll("/", "\\");
			distributionSource = distributionSource + "\\installer\\";
		}
		else
		{
			
			distributionSource = new EnhancedString(distributionSource).replaceAll("\\", "/");
			distributionSource = distributionSource + "/installer/";
		}
		
		new LocalFilesUtility().createFileWithData(new File("./infra/patch-scripts/distribution_source.txt"), distributionSource);
		
	}
	
	/**
	 * write all action items, as seen by the admin user, to a file
	 */
	private void printAllActionItems() throws PssInternalException
	{
		ActionItems items = ActionItems.getAllItems();
		new File("./products/i3fp/upgrade").mkdirs();
		// Requires a user named admin; the listing is written with that user's permissions.
		int adminUserId = Users.loadUserByName("admin", true).getKeyAsInt();
		items.list("products/i3fp/upgrade/action_items_before_v951_upgrade.xml", new UserPermissionsManager(adminUserId));
	}
	
	/**
	 * rename folder to _v950 that contains the actual file distribution
	 * 
	 * @param utilities
	 *            update utilities
	 * @throws PssInternalException
	 */
	private void renameDistributionSource(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		String installerFolder = DistributionSource.getInstance().getFolderInstaller();
		
		// get da folder name witholt last / if there is one
		if (installerFolder.endsWith("/") || installerFolder.endsWith("\\"))
		{
			installerFolder = installerFolder.substring(0, installerFolder.length() - 1);
		}
		File installerOldVersion = new File(installerFolder + "_v950");
		// Makes a rerun skip the rename. It also skips the registry reset below, so that reset
		// happens once.
		if (installerOldVersion.exists())
		{
			// rename was done already
			return;
		}
		
		// renameTo reports failure by returning false rather than throwing.
		if (!new File(installerFolder).renameTo(installerOldVersion))
		{
			String errorMessage = "Unable to rename " + installerFolder + " to " + installerOldVersion;
			InfraException exception = new InfraException(11100, errorMessage);
			exception.setParameter("details", errorMessage);
			throw exception;
		}
		
		// delete dsitribution registry
		utilities.registryDelete("/registry/products/infrastructure/setup/distribution", true);
		utilities.registryCreateDir("/registry/products/infrastructure/setup/distribution");
		
		// refresh the local cache
		new CacheUpdate().updateLocalOnly();
	}
	
	private void backup() throws PssInternalException
	{
		// run the backup task
		BackupTask.backup();
		
		// back up registry data to the upgrade folder
		BackupService backup = new BackupService();
		// Registry backups are written here under the names "registry" and "registry_specific".
		String targetFolder = "./products/i3fp/upgrade/backup";
		new File(targetFolder).mkdirs();
		backup.backupData(BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH, targetFolder, "registry");
		backup.backupData(BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH, targetFolder, "registry_specific");
		
		printAllActionItems();
	}
	
	/**
	 * copy all files from distribution to staging
	 * 
	 * @throws PssInternalException
	 */
	private void copyToStaging(UpdateClassUtilities utilities) throws PssInternalException
	{
		List<String> filesToCopy;
		try
		{
			filesToCopy = new UpgradeFileExtract(true).getFiles();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error getting files");
		}
		// Appends to the list held by UpgradeFileExtract.
		addBaPackages(filesToCopy);
		doCopy(filesToCopy, utilities);
	}
	
	/**
	 * add the ba packages
	 * 
	 * @param filesToCopy
	 *            list of files to copy
	 */
	private void addBaPackages(List<String> filesToCopy) throws PssInternalException
	{
		// Each platform gets two entries: a bare name (.exe on Windows) and a .zip.
		filesToCopy.add("psin_ba_AIX");
		filesToCopy.add("psin_ba_AIX.zip");
		
		filesToCopy.add("psin_ba_Linux");
		filesToCopy.add("psin_ba_Linux.zip");
		
		filesToCopy.add("psin_ba_HP-UX");
		filesToCopy.add("psin_ba_HP-UX.zip");
		
		filesToCopy.add("psin_ba_SunOS_x86");
		filesToCopy.add("psin_ba_SunOS_x86.zip");
		
		filesToCopy.add("psin_ba_SunOS");
		filesToCopy.add("psin_ba_SunOS.zip");
		
		filesToCopy.add("psin_ba_WIN.exe");
		filesToCopy.add("psin_ba_WIN.zip");
	}
	
	/**
	 * perform the copy
	 * 
	 * @param filesToCopy
	 *            files to copy
	 * @throws PssInternalException
	 */
	private void doCopy(List<String> filesToCopy, UpdateClassUtilities utilities) throws PssInternalException
	{
		// CLI mode copies packages one at a time; GUI mode transfers them in one batch.
		if (!GuiApi.isGuiMode(utilities.getGuiApi()))
		{
			for (String file : filesToCopy)
			{
				utilities.packageCopyToStaging(file, true);
			}
			return;
		}
		
		doCopyGui(filesToCopy, utilities);
	}
	
	/**
	 * copy from the CD files that we need to do copy on
	 * 
	 * @param filesToCopy
	 *            files to copy
	 */
	private void doCopyGui(List<String> filesToCopy, UpdateClassUtilities utilities) throws PssInternalException
	{
		UpdateId updateId = new UpdateId(utilities.getUpdateId());
		DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
		TransferredFiles files = new TransferredFiles();
		
		for (String packageName : filesToCopy)
		{
			TransferredFile file = new TransferredFile(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), null, packageName);
			file.setUpdateId(updateId);
			// Taken from the 9.5.1 CD and left unextracted.
			file.setGetFromCdInsteadOfUpdate(true);
			file.setExtract(false);
			file.setCdVersion("9.5.1");
			files.addFile(file);
		}
		
		files.setHandleErrors(false);
		files.prepareAndTransfer(utilities.getGuiApi(), 0, FileExtractEventType.UPDATE, null, null, server.getProxy());
		
		// register the update in the distribution source
		DistributionSource.getInstance().addUpdate(server.getProxy(), updateId);
		
	}
}
