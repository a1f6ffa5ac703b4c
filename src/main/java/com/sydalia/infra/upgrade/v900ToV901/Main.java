/*
 * Does all of its work in restart; the lifecycle hooks are empty. restart stops the agents,
 * deletes the installer folder, runs a cache update, and stages basic agent files for every
 * installable OS. It then unpacks the basic agent, proxy and GUI packages without copying, and
 * finally runs the full i3fp restart through Proxy.
 */
package com.sydalia.infra.upgrade.v900ToV901;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class Main implements InterfaceUpdateClassRestart {
	/**
	 * This constant is public because Proxy.restartI3fp puts its path into the restart hints.
	 */
	public static final String GUI_ASD = "psui_asd_deploy_webapps_ALL.zip";

	@Override
	public void initialize(Element hints) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		return 0;
	}

	@Override
	public void restart(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		// The agents are stopped before their files are deleted and replaced.
		updateUtil.agentsStopAllOnCurrentServer(true, true);
		String folderInstaller = DistributionSource.getInstance().getFolderInstaller();
		new LocalFilesUtility().deleteFileRecursive(folderInstaller, true);
		new CacheUpdate().update();
		for (OsType osType : new FactoryOsType().getAllInstallableTypes()) {
			handleBaStaging(updateUtil, osType);
		}
		// These calls pass copyNeeded as false, while the install methods of Ba and Proxy pass
		// true.
		Ba.extractBaFiles(updateUtil, false);
		Proxy.extractProxyFiles(updateUtil, false);
		extractGuiFiles(updateUtil);
		// Passing full as true runs update script "01" with the GUI_ASD package path in the hints.
		Proxy.restartI3fp(updateUtil, true);
	}

	private void extractGuiFiles(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		// GUI_ASD is only copied to staging here; the full i3fp restart is the step that receives
		// its path.
		updateUtil.packageCopyToStaging(GUI_ASD, false);
		updateUtil.packageExtractOnCurrentServer("psui_tomcat_deploy_ALL.zip", false, FileExtractEventType.UPGRADE);
		updateUtil.packageExtractOnCurrentServer("psui_java_deploy_ALL.zip", false, FileExtractEventType.UPGRADE);
		updateUtil.packageExtractOnCurrentServer("psui_admin_ALL.zip", false);
		updateUtil.packageExtractOnCurrentServer("psui_shared_ALL.zip", false);
	}

	private void handleBaStaging(InterfaceUpdateClassUtilities updateUtil, OsType osType) throws PssInternalException {
		String file = "psin_ba_";
		// Windows stages two .exe installers. Any other OS with package name P stages psin_ba_P.
		if (osType.equals(FactoryOsType.WIN)) {
			updateUtil.packageCopyToStaging(file + "IS_WIN.exe", false);
			updateUtil.packageCopyToStaging(file + "WIN.exe", false);
		} else {
			updateUtil.packageCopyToStaging(file + osType.getPackageName(), false);
		}
		// Every OS, Windows included, also gets psin_ba_P.zip staged.
		updateUtil.packageCopyToStaging(file + osType.getPackageName() + ".zip", false);
	}
}
