/*
 * Runs one upgrade step as an update class. install records whether a GUI drives the update and
 * stops unless a verifier marker file exists. It then backs up the registry and databases, moves
 * the old installer folder aside, stops agents, extracts the upgrade packages, records the new
 * installer path and copies packages to staging. restart runs setup script "01" in GUI or CLI
 * mode, reading the mode that install stored in a JVM system property. Paths starting with ./
 * resolve against the process working directory.
 */
package com.sydalia.infra.upgrade.v901ToV950.updates;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.infra.upgrade.v901ToV950.extract.UpgradeFileExtract;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.backup.BackupParameters;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.update.InterfaceUpdateServer;

import java.io.File;
import java.util.List;

import org.jdom.Element;

/**
 * Instances keep no fields, so install and restart share the GUI mode only through the system
 * property below.
 */
public class UpgradeMain implements InterfaceUpdateClassRestart
{
//	---------------------------------------------------------------------------
	private static String IS_GUI_MODE_PROPERTY = "IS_GUI_MODE";

//	---------------------------------------------------------------------------
	public void initialize(Element parameters) throws PssInternalException
	{
	}

//	---------------------------------------------------------------------------
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}
//	---------------------------------------------------------------------------
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}
//	---------------------------------------------------------------------------
  public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
  {
    // The l suffix makes the product long: 3 * 1024^3 = 3,221,225,472 bytes, which would overflow
    // an int, whose maximum is 2,147,483,647.
    return 3l * 1024 * 1024 * 1024;
  }
//	---------------------------------------------------------------------------
	public void restart(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		String stdin = "GUI";
	  String isGuiMode = System.getProperty(IS_GUI_MODE_PROPERTY);
	  // Boolean(String) is true only for "true" in any letter case, so a missing property (null)
	  // or any other text selects CLI.
	  if (!new Boolean(isGuiMode))
	  	stdin = "CLI";
	  // The same mode string goes into both of the first two text arguments.
	  utilities.runUpdateScriptOnCurrentServerSetupApi("01", stdin, stdin, "IN", "MN", 0);
	}

//	---------------------------------------------------------------------------
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	  // The cast requires the concrete UpdateClassUtilities; any other implementation fails here
	  // with a ClassCastException before anything has changed.
	  boolean isGuiMode = GuiApi.isGuiMode(((UpdateClassUtilities)utilities).getGuiApi());
	  System.setProperty(IS_GUI_MODE_PROPERTY, String.valueOf(isGuiMode));

	  // The verifier check comes first, so a missing verifier run stops the upgrade before any
	  // backup, rename or agent stop.
	  checkVerifierRun();
    
    // The backup is taken before the installer folder is renamed and the packages are extracted,
    // so it holds the pre-upgrade data.
    backup();
    renameDistributionSource(utilities);
	  utilities.agentsStopAllOnCurrentServer(true, true);

		// The common package is extracted first, then the one named after the OS flavor, e.g.
		// psin_upgrade_WIN.zip on a WIN server.
		utilities.packageExtractOnCurrentServer("psin_upgrade_ALL.zip", true);
		utilities.packageExtractOnCurrentServer("psin_upgrade_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
		
		saveDistributionSource(utilities);
		copyToStaging(utilities);
	}
	
	/**
	 * The marker is looked up relative to the working directory; its presence alone lets the
	 * upgrade continue.
	 */
	private void checkVerifierRun() throws PssInternalException
	{
	  File futureVersionMark = new File("./infra/verifer_95.ind");
	  if (futureVersionMark.exists())
	    return;
	  
	  // This throws error code 11100, and the user-facing instructions go in the details
	  // parameter.
	  InfraException e = new InfraException(11100, "verifier must be run");
	  e.setParameter("details", "Unable to start upgrade. Before starting upgrade, you must run the upgrade verifier. Follow the instructions at http://my.vendor.example/upgrade-verifier-v95, and then reapply the upgrade.");
	  throw e;
  }

  /**
   * Switches the distribution root to the server's separator style and appends an installer
   * subfolder, e.g. root "C:/dist" on WIN becomes "C:\dist\installer\", and elsewhere "\opt\dist"
   * becomes "/opt/dist/installer/".
   */
  private void saveDistributionSource(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	  String distributionSource = DistributionSource.getFolderRootDirect();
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
	 * Saves every action item, as visible to the admin user's permissions, to an XML file beside
	 * the backup folder.
	 */
	private void printAllActionItems() throws PssInternalException
	{
	  ActionItems items = ActionItems.getAllItems();
	  // mkdirs returns false without throwing when the folder already exists, so reruns are
	  // harmless here.
	  new File("./products/i3fp/upgrade").mkdirs();
	  String adminUserId = Users.loadUserByName("admin", true).getKey();
	  items.list("products/i3fp/upgrade/action_items_before_v95_upgrade.xml", new UserPermissionsManager(adminUserId));
  }

	private void renameDistributionSource(InterfaceUpdateClassUtilities utilities) throws PssInternalException
  {
    String installerFolder = DistributionSource.getInstance().getFolderInstaller();
    // A single trailing separator is stripped so the suffix lands on the folder name, e.g.
    // "/opt/x/installer/" becomes "/opt/x/installer_v90".
    if (installerFolder.endsWith("/") || installerFolder.endsWith("\\"))
      installerFolder = installerFolder.substring(0, installerFolder.length() - 1);
    File installerOldVersion = new File(installerFolder + "_v90");
    // If the _v90 folder already exists, the method returns before the registry reset, so a rerun
    // neither renames nor clears anything again.
    if (installerOldVersion.exists())
      return;

    // File.renameTo reports failure by returning false rather than throwing, so the result must be
    // checked here.
    if (!new File(installerFolder).renameTo(installerOldVersion))
    {
      String errorMessage = "Unable to rename " + installerFolder + " to " + installerOldVersion;
      InfraException exception = new InfraException(11100, errorMessage);
      exception.setParameter("details", errorMessage);
      throw exception;
    }
    
    // The distribution registry directory is emptied by deleting and recreating it, then
    // CacheUpdate refreshes cached data after the change.
    utilities.registryDelete("/registry/products/infrastructure/setup/distribution", true);
    utilities.registryCreateDir("/registry/products/infrastructure/setup/distribution");
    new CacheUpdate().update();
  }

  private void backup() throws PssInternalException
	{
	  // BackupTask runs first; the four BackupService calls then copy the two registries and the
	  // main and infra databases into one folder, each under its own name.
	  BackupTask.backup();
	  BackupService backup = new BackupService();
	  String targetFolder = "./products/i3fp/upgrade/backup";
	  new File(targetFolder).mkdirs();
	  backup.backupData(BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH, targetFolder, "registry");
	  backup.backupData(BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH, targetFolder, "registry_specific");
	  backup.backupData(BackupParameters.DEFAULT_MAIN_DB_SOURCE_PATH, targetFolder, "main_db");
	  backup.backupData(BackupParameters.DEFAULT_INFRA_DB_SOURCE_PATH, targetFolder, "i3fp_db");
	  
	  // Action items are saved last, after the data copies.
	  printAllActionItems();
  }

	private void copyToStaging(InterfaceUpdateClassUtilities utilities) throws PssInternalException
  {
	  List<String> fileToCopy;
    try
    {
      // Any exception from building the list, checked or unchecked, is wrapped, so the method
      // throws only PssInternalException.
      fileToCopy = new UpgradeFileExtract(true).getFiles();
    }
    catch (Exception e)
    {
      throw new PssInternalException(e, "error getting files");
    }
	  // Listed files are staged before the JRE, Windows DLL and BA packages.
	  for (String fileName : fileToCopy)
      utilities.packageCopyToStaging(fileName, true);
	  
	  copyJrePackage(utilities);
	  copyPwDllPackage(utilities);
	  copyBaPackages(utilities);
  }

  private void copyBaPackages(InterfaceUpdateClassUtilities utilities) throws PssInternalException
  {
    // All 14 BA entries are staged whatever the current server's OS: a plain entry and a zip for
    // each of six platforms, plus an exe and a zip for Windows.
    utilities.packageCopyToStaging("psin_ba_AIX", true);
    utilities.packageCopyToStaging("psin_ba_AIX.zip", true);
    utilities.packageCopyToStaging("psin_ba_s390", true);
    utilities.packageCopyToStaging("psin_ba_s390.zip", true);
    utilities.packageCopyToStaging("psin_ba_Linux", true);
    utilities.packageCopyToStaging("psin_ba_Linux.zip", true);
    utilities.packageCopyToStaging("psin_ba_HP-UX", true);
    utilities.packageCopyToStaging("psin_ba_HP-UX.zip", true);
    utilities.packageCopyToStaging("psin_ba_SunOS_x86", true);
    utilities.packageCopyToStaging("psin_ba_SunOS_x86.zip", true);
    utilities.packageCopyToStaging("psin_ba_SunOS", true);
    utilities.packageCopyToStaging("psin_ba_SunOS.zip", true);
    utilities.packageCopyToStaging("psin_ba_WIN.exe", true);
    utilities.packageCopyToStaging("psin_ba_WIN.zip", true);
  }

  /**
   * Picks at most one JRE package by OS type; an OS type matching no branch stages no JRE.
   */
  private void copyJrePackage(InterfaceUpdateClassUtilities utilities) throws PssInternalException
  {
    InterfaceUpdateServer serverDetails = utilities.getServerDetailsCurrent();
    String osType = serverDetails.getOsType();
    if (osType.equals("AIX"))
    {
      // The bit count goes into the name, e.g. 64 bits gives jre_64_AIX.zip.
      utilities.packageCopyToStaging("jre_" + serverDetails.getBits() + "_AIX.zip", true);
      return;
    }
    if (osType.equals("HP-UX"))
    {
      // Any HP-UX hardware model other than ia64 gets the PA-RISC package.
      if (serverDetails.getOsHardwareModel().equals("ia64"))
      {
        utilities.packageCopyToStaging("jre_IA64_HP-UX.zip", true);
        return;
      }
      utilities.packageCopyToStaging("jre_PA-RISC_HP-UX.zip", true);
      return;
    }
    if (osType.equals("s390"))
    {
      utilities.packageCopyToStaging("jre_s390.zip", true);
      return;
    }
    if (osType.equals("SunOS"))
    {
      utilities.packageCopyToStaging("jre_SunOS.zip", true);
      return;
    }
    if (osType.equals("SunOS_x86"))
    {
      utilities.packageCopyToStaging("jre_SunOS_x86.zip", true);
      return;
    }
    if (osType.equals("WIN"))
    {
      getWinPackageByBitAndOsModel(utilities, "jre_");
      return;
    }
    if (osType.equals("Linux"))
    {
      getLinuxPackageByBitAndOsModel(utilities, "jre_");
      return;
    }
  }

  private void getLinuxPackageByBitAndOsModel(InterfaceUpdateClassUtilities utilities, String filePrefix) throws PssInternalException
  {
    InterfaceUpdateServer serverDetails = utilities.getServerDetailsCurrent();
    // A 32-bit server takes precedence over the hardware model; for other bit counts, x86_64 maps
    // to AMD64 and any other model to IA64, e.g. jre_AMD64_Linux.zip.
    if (serverDetails.getBits() == 32)
    {
      utilities.packageCopyToStaging(filePrefix + "32_" + serverDetails.getOsType() + ".zip", true);
      return;
    }
    if (serverDetails.getOsHardwareModel().equals("x86_64"))
    {
      utilities.packageCopyToStaging(filePrefix + "AMD64_" + serverDetails.getOsType() + ".zip", true);
      return;
    }
    utilities.packageCopyToStaging(filePrefix + "IA64_" + serverDetails.getOsType() + ".zip", true);
  }

  private void copyPwDllPackage(InterfaceUpdateClassUtilities utilities) throws PssInternalException
  {
    InterfaceUpdateServer serverDetails = utilities.getServerDetailsCurrent();
    // Only servers whose OS flavor is WIN get the DLL package; the others return with nothing
    // staged.
    if (!serverDetails.getOsFlavor().equals("WIN"))
      return;
    
    String filePrefix = "pspw_dll_";
    getWinPackageByBitAndOsModel(utilities, filePrefix);
  }

  private void getWinPackageByBitAndOsModel(InterfaceUpdateClassUtilities utilities, String filePrefix) throws PssInternalException
  {
    InterfaceUpdateServer serverDetails = utilities.getServerDetailsCurrent();
    // On 32 bits the name is e.g. pspw_dll_32_WIN.zip; otherwise the hardware model is used as it
    // stands, so model M with OS type WIN gives pspw_dll_M_WIN.zip.
    if (serverDetails.getBits() == 32)
    {
      utilities.packageCopyToStaging(filePrefix + "32_" + serverDetails.getOsType() + ".zip", true);
      return;
    }
    utilities.packageCopyToStaging(filePrefix + serverDetails.getOsHardwareModel() + "_" + serverDetails.getOsType() + ".zip", true);
  }

}
