/*
 * Upgrades the BA agent on the current server as one update step. install stops all agents and
 * runs the upgrade only when no commit marker named after the update id plus "_success" exists. It
 * then always records that marker, so a rerun after success skips the work. The upgrade extracts
 * shared and OS-specific packages and stages and transfers self-extracting BA, JRE and Windows DLL
 * packages, each with an .rsa companion. It then rewrites the listener service init, removes
 * obsolete files, rewrites the i3fp file, restarts the BA and runs StorageUpgrade.
 */
package com.sydalia.infra.upgrade.v90tov95.updates;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * An implementation of the <TT>InterfaceUpdateClass</TT> interface for version <B>9.5 </B>.
 */
public class UpgradeBa implements InterfaceUpdateClass {
	/**
	 * Class path of the previous release, passed to serviceUpdateInit as the old value; entries
	 * are backslash paths joined by semicolons.
	 */
	private static final String PREVIOUS_BA_CLASS_PATH = "<class-path>java\\lib\\psin*.jar;java\\lib\\ps_detect_*.jar;java\\lib\\pspf_AdminSettings.jar;java\\lib\\psai*.jar;java\\3rd_party\\jsr173_1.0_api.jar;java\\3rd_party\\hsqldb.jar;java\\3rd_party\\hsqlExtension.jar;java\\3rd_party\\jakarta-common.jar;java\\3rd_party\\jakarta-regexp.jar;java\\3rd_party\\jasper.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\parser.jar;java\\3rd_party\\xml-apis.jar;java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\db2jcc.jar;java\\3rd_party\\db2jcc_license_cu.jar;java\\3rd_party\\jaxen-core.jar;java\\3rd_party\\jaxen-jdom.jar;java\\3rd_party\\saxpath.jar;java\\3rd_party\\axis.jar;java\\3rd_party\\commons-codec-1.3.jar;java\\3rd_party\\commons-discovery-0.2.jar;java\\3rd_party\\commons-httpclient-3.0.jar;java\\3rd_party\\jaxrpc.jar;java\\3rd_party\\jndi.jar;java\\3rd_party\\pu_mcf.jar;java\\3rd_party\\wsdl4j-1.5.1.jar;java\\3rd_party\\poi.jar;java\\3rd_party\\sqlserver.jar</class-path>";

    /**
     * JVM options of the previous release, a 256 MB heap cap, passed to serviceUpdateInit with the
     * class path.
     */
    private static final String PREVIOUS_BA_JVM_OPTIONS = "<jvm-options>-Xmx256m</jvm-options>";
	
    @Override
	public void initialize(Element xmlDetails) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		// Agents are stopped before any package replaces their files.
		utilities.agentsStopAllOnCurrentServer(true, true);
		// For update id "X" the marker is "X_success"; when it already exists, upgradeBa is
		// skipped entirely.
		if (!utilities.commitCheckOnCurrentServer(utilities.getUpdateId() + "_success")) {
            upgradeBa(utilities);
        }
		// Reached only when upgradeBa returned normally, since any exception propagates first; the
		// marker is written again even after a skip.
		utilities.commitCreateForCurrentServer(utilities.getUpdateId() + "_success");
	}

	private void upgradeBa(InterfaceUpdateClassUtilities utilities) throws PssInternalException{
		//Extract the upgrade package for the server's OS flavor
        String fileName = "psin_upgrade_" + utilities.getServerDetailsCurrent().getOsFlavor() +".zip";
        // The archive name is built from the OS flavor, unlike the BA package names below, which
        // use the OS type.
        utilities.packageExtractOnCurrentServer(fileName, true, FileExtractEventType.UPDATE, false);
        // Only when the OS type equals FLAVOR_WIN is setup-api script "02" run, with "dummy"
        // placeholders and the infrastructure product and BA installation codes.
        if (utilities.getServerDetailsCurrent().getOsType().equals(FLAVOR_WIN))
            utilities.runUpdateScriptOnCurrentServerSetupApi("02",
              "dummy",
              "dummy",
              RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
              RegisteredProductInfrastructure.INSTALLATION_BA.getCode(),0);
		// Extraction happens first, then transfers, then the service init update; deletions come
		// after the new files are in place.
		transferAndExtractFiles(utilities);
		transferWithoutExtractFiles(utilities);
        //update the ba agent service init with the previous class path and jvm options
        String baPackageName = "psin_ba_" + utilities.getServerDetailsCurrent().getOsType() + ".zip";
        // Rewrites infra/bin/psin_listener_java_init.xml from the BA package, giving the previous
        // class path and JVM options.
        utilities.serviceUpdateInit("infra/bin/psin_listener_java_init.xml",baPackageName,PREVIOUS_BA_CLASS_PATH,PREVIOUS_BA_JVM_OPTIONS);
		deleteFiles(utilities);
        //update i3fp xml
        updateI3fpXml(utilities);
        // If the restart throws, StorageUpgrade is not run and install writes no marker, so a
        // rerun repeats the whole upgrade.
        runRestartScript(utilities);
		new StorageUpgrade(utilities).doWork();
	}

    /**
     * Loads the server record by id. Only relay servers get the i3fp port from their site
     * configuration before the file is written back to the server.
     */
    private void updateI3fpXml(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
        DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
        I3FocalPointFile i3FocalPointFile = new I3FocalPointFile(server);
        if (server.getRelay()) {
            SiteConfiguration siteConfiguration = SiteConfiguration.getServerSiteConfiguration(server, true);
            i3FocalPointFile.setPortForRelay(siteConfiguration.getI3fpPort());
        }
        i3FocalPointFile.updateFileOnServer();
    }

    /**
     * Each delete is the IfExists form, so files already gone do not fail the step. Binary and
     * script names take their extensions from the server's OS flavor.
     */
    public static void deleteFiles(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
        deleteJar(utilities, "psadClient");
        deleteJar(utilities, "psadFocal");
       	deleteJar(utilities, "psadMonitor");
        deleteJar(utilities, "psadSharedTransport");
        deleteJar(utilities, "psadSharedUtils");
        deleteJar(utilities, "psad_IVP");
        deleteJar(utilities, "psadClient");
    	// delete psin_ivp
    	DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
    	OsFlavor os = server.getOsFlavor();
    	utilities.fileDeleteOnCurrentServerIfExists("infra/bin/psin_ivp" + os.getBinaryExtension());
        utilities.fileDeleteOnCurrentServerIfExists("infra/bin/psin_start_agents_on_server" + os.getScriptExtension());
       	utilities.fileDeleteOnCurrentServerIfExists("infra/logger/logger.backup");
        deleteSts(utilities);
        utilities.folderDeleteOnCurrentServerIfExists("products/auto-discovery/resources");
    }

    /**
     * Each of the six sts folders is deleted and then created again, so all six exist afterwards.
     */
    public static void deleteSts(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
        //delete sts backup folder
        utilities.folderDeleteOnCurrentServerIfExists("./infra/sts/backup/correlation");
        utilities.folderDeleteOnCurrentServerIfExists("./infra/sts/backup/general");
        utilities.folderDeleteOnCurrentServerIfExists("./infra/sts/backup/smartlink");
        //delete sts failures folder
        utilities.folderDeleteOnCurrentServerIfExists("./infra/sts/failures/correlation");
        utilities.folderDeleteOnCurrentServerIfExists("./infra/sts/failures/general");
        utilities.folderDeleteOnCurrentServerIfExists("./infra/sts/failures/smartlink");
        //create sts backup folder
        utilities.folderCreateOnCurrentServer("./infra/sts/backup/correlation");
        utilities.folderCreateOnCurrentServer("./infra/sts/backup/general");
        utilities.folderCreateOnCurrentServer("./infra/sts/backup/smartlink");
        //create sts failures folder
        utilities.folderCreateOnCurrentServer("./infra/sts/failures/correlation");
        utilities.folderCreateOnCurrentServer("./infra/sts/failures/general");
        utilities.folderCreateOnCurrentServer("./infra/sts/failures/smartlink");

    }

    /**
     * For example "psadFocal" becomes "java/lib/psadFocal.jar".
     */
    private static void deleteJar(InterfaceUpdateClassUtilities utilities, String jarName) throws PssInternalException {
        utilities.fileDeleteOnCurrentServerIfExists("java/lib/"+jarName+".jar");
    }

    /**
     * Restarts the BA with script "01", writing its result to infra/patch-scripts/<update
     * id>_01_result.out.
     */
    private void runRestartScript(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    	try {
    		utilities.restartBaOnCurrentServer("stdin",
				"01",
				0,
				"./infra/patch-scripts/" + utilities.getUpdateId() + "_01_result.out");
    	} catch (PssInternalException exception) {
    		// Wraps the failure with error number 17799 when the OS type is FLAVOR_WIN and 17800
    		// otherwise. It adds the server name and "<update id>_01" as parameters.
    		InfraException e = new InfraException(exception,"Unable to upgrade listener agent.");
            if (utilities.getServerDetailsCurrent().getOsType().equals(FLAVOR_WIN))
            {e.setErrorNumber(17799);}
            else
            {e.setErrorNumber(17800);}    			
    		e.setParameter("server", utilities.getCurrentServerName());
    		e.setParameter("UpdateName", utilities.getUpdateId() + "_01");
    		throw e;    		
    	}
    }

	private void transferWithoutExtractFiles(InterfaceUpdateClassUtilities utilities) throws PssInternalException{
		DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
		FilesHandler filesHandler = new FilesHandler(server);
        // BA package name is the OS type plus the self-extract suffix of the server's OS type.
        String fileName = "psin_ba_" + utilities.getServerDetailsCurrent().getOsType() + server.getOsType().getPackageSelfExtractSuffix();
		// Each package is copied to staging, then sent with its .rsa file from the local installer
		// folder.
		utilities.packageCopyToStaging(fileName, true);
		transferFileToServer(filesHandler, fileName);
		
		//Transfer the JRE package
		TransferredFile jrePackageFile = new PackagesSpecifierBa().getJrePackage(server);
		utilities.packageCopyToStaging(jrePackageFile.getFileName(), true);
		transferFileToServer(filesHandler, jrePackageFile.getFileName());
		
		// Flavors other than FLAVOR_WIN stop after the BA and JRE packages.
		if (!utilities.getServerDetailsCurrent().getOsFlavor().equals(FLAVOR_WIN)){
			return;
		}
		
		//Transfer just the specific DLL package for Windows
		String filename = "pspw_dll_32_WIN.zip";
		// A 32-bit server keeps the fixed name. Otherwise the hardware model is inserted, e.g.
		// model M gives "pspw_dll_M_WIN.zip".
		if (utilities.getServerDetailsCurrent().getBits() != 32) {
			filename = "pspw_dll_" + utilities.getServerDetailsCurrent().getOsHardwareModel() + "_WIN.zip";
		}
		utilities.packageCopyToStaging(filename, true);
		transferFileToServer(filesHandler, filename);
	}
	
	
	
	private void transferAndExtractFiles(InterfaceUpdateClassUtilities utilities) throws PssInternalException{
		utilities.packageExtractOnCurrentServer("psin_javalib_ALL.zip", true, FileExtractEventType.UPDATE, false);
        utilities.packageExtractOnCurrentServer("pspw_shared_db_ALL.zip", true, FileExtractEventType.UPDATE, false);
        utilities.packageExtractOnCurrentServer("pspw_shared_db_"+ utilities.getServerDetailsCurrent().getOsFlavor()+".zip", true, FileExtractEventType.UPDATE, false);
        // The dataloader package is extracted only where products/api/states.property already
        // exists.
        if (utilities.isFileExistOnCurrentServer("products/api/states.property")) {
            utilities.packageExtractOnCurrentServer("psin_dataloader_ALL.zip", true, FileExtractEventType.UPDATE, false);
        }
        utilities.packageExtractOnCurrentServer("psis_ba_ALL.zip", true, FileExtractEventType.UPDATE, false);
	}
	
	private void transferFileToServer(FilesHandler filesHandler, String fileName) throws PssInternalException{
		// Both the package and its .rsa file are sent unconditionally, under the same names on the
		// server.
		filesHandler.transferFileAlways(getLocalFilePath(fileName), fileName);
		filesHandler.transferFileAlways(getLocalFilePath(fileName+".rsa"), fileName+".rsa");
	}
	
	private String getLocalFilePath(String fileName) throws PssInternalException {
        // Plain concatenation, so the installer folder value must end with a path separator.
        return DistributionSource.getInstance().getFolderInstaller() +fileName;
    }
	
	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}
	
	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		// 1024 × 1024 × 1024 = 1,073,741,824 bytes.
		return 1024L * 1024L * 1024L; //1 GB
	}
}
