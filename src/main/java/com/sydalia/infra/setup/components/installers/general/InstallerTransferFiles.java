/*
 * Moves the setup files a component needs onto its servers during install or edit. Uninstall does
 * nothing. The transfer set m_files is built and prepared only in getTimeEstimationCommon, which
 * the install and edit estimates call. worker reads m_files, so one of those estimates must run
 * before doInstall or doEdit. In a framework setup process, the install estimate first moves
 * self-extract packages from the local distribution folder into the distribution source, and only
 * then builds the set. The transfer event is INSTALL, or RENAME_MOVE when an instance or focal
 * admin mode is active.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.files.TransferRateCheck;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.actions.MoveToDistributionSource;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;

import java.io.File;

public class InstallerTransferFiles extends InstallerProcessOnce {

	/**
	 * Transfer set shared between the estimate phase, which assigns it, and worker, which reads
	 * it.
	 */
	private TransferredFiles m_files;

	public InstallerTransferFiles(SetupProcess setupProcess) throws PssInternalException {

		super(setupProcess);

	}

	@Override
	protected void doInstall() throws PssInternalException {

		worker();

	}

	@Override
	protected void doEdit() throws PssInternalException {

		worker();

	}

	/**
	 * Worker - handles the transferring
	 * 
	 * @throws PssInternalException
	 */
	private void worker() throws PssInternalException {

		// One transfer rate check per server that will extract files, all done before any file is
		// transferred.
		for (DbServer dbServer : m_files.getServersForExtract())
			new TransferRateCheck(getSetupProcess().getGuiApi(), dbServer).invoke();
		SetupLogger.trace("transferring files");
		m_files.transfer(getSetupProcess(), getEvent());

	}

	/**
	 * Getting the event according to the admin mode parameter values
	 * 
	 * @return <code>FileExtractEventType</code> - the event (install or move)
	 * @throws PssInternalException
	 */
	private FileExtractEventType getEvent() throws PssInternalException {

		// Starts as INSTALL. A non-NONE instance admin mode or a non-NONE focal admin mode
		// switches it to RENAME_MOVE, and both together still give RENAME_MOVE. Example: instance
		// mode NONE and no focal-admin-mode parameter gives INSTALL.
		FileExtractEventType event = FileExtractEventType.INSTALL;

		if (!InstanceAdminMode.produce(getSetupProcess().getParameters()).equals(InstanceAdminMode.NONE)) {
			event = FileExtractEventType.RENAME_MOVE;
		}

		// add also for focal server

		String focalMode = getSetupProcess().getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		if (!FocalAdminMode.NONE.equals(focalMode)) {
			event = FileExtractEventType.RENAME_MOVE;
		}

		return event;

	}

	@Override
	protected void doUninstall() throws PssInternalException {

		// do nothing

	}

	@Override
	protected InstallerPriority getPriority() {

		return InstallerPriority.FILE_TRANSFER;

	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {

		// The common part returns 0, so the edit estimate is always 5, and computing it also
		// prepares the transfer set.
		return getTimeEstimationCommon()+5;

	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {

		// Only framework processes move packages into the distribution source, and they do so
		// before getTimeEstimationCommon clears the distribution cache and builds the transfer
		// set.
		if (getSetupProcess() instanceof SetupProcessFramework) {
			moveFilesToDistributionSource();
		}

		return getTimeEstimationCommon()+5;

	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {

		return 0;

	}

	/**
	 * Cleans packages and clears the DistributionSource cache before the transfer set is loaded
	 * and prepared. It contributes 0 to the estimate; its purpose is this preparation.
	 */
	private int getTimeEstimationCommon() throws PssInternalException {

		SetupLogger.trace("preparing files transfer");

		InstallerPackagesClean.cleanPackages(getSetupProcess(), true, null);
		DistributionSource.clearCache();
		m_files = getSetupProcess().getComponentsInstallations().getTransferFiles(getSetupProcess());
		SetupLogger.trace("required files are:\n" + m_files.getStringList());
		m_files.prepare(getSetupProcess());

		return 0;

	}

	/**
	 * Moves the self-extract files found in the distribution folder to the distribution source
	 * 
	 * @throws PssInternalException
	 */
	private void moveFilesToDistributionSource() throws PssInternalException {

		// BA packages are moved first, then the files the focal installation on the main
		// infrastructure server needs.
		moveBaFiles();
		moveI3fpFiles();

	}

	private void moveI3fpFiles() throws PssInternalException {

		// get all files that should be transferred from main
		DbServer dbServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();

		// A focal component installation is built on the main infrastructure's installed db
		// server, and its file list is read through a dummy setup process.
		ComponentInstallation i3fpOnMain = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_FOCAL, dbServer);

		TransferredFiles filesOnFocalServer = i3fpOnMain.getTransferredFiles(new SetupProcessDummy(null));

		for (TransferredFile file : filesOnFocalServer.getFilesForServer(dbServer)) {
			moveFileToDistributionSource(file.getFileName());
		}

	}

	private void moveBaFiles() throws PssInternalException {

		// The Windows BA package has a fixed name. The others are named per installable OS type.
		moveFileToDistributionSource("psin_ba_IS_WIN.exe");

		for (OsType osType : new FactoryOsType().getAllInstallableTypes()) {
			moveBaFile(osType, osType.getPackageSelfExtractSuffix());
		}

	}

	private void moveBaFile(OsType osType, String extension) throws PssInternalException {

		// Example: "psin_ba_" followed by the OS type's package name and its self-extract suffix.
		String fileName = "psin_ba_" + osType.getPackageName() + extension;

		moveFileToDistributionSource(fileName);

	}

	private void moveFileToDistributionSource(String fileName) throws PssInternalException {

		SetupLogger.getLogger().fine("moving start for file " + fileName);

		// The path is relative to the working directory. A package that is not present is skipped
		// without error, so only existing files are moved.
		File file = new File("distribution/" + fileName);
		if (!file.exists())
			return;
		MoveToDistributionSource move = new MoveToDistributionSource(getSetupProcess().getGuiApi(), fileName);
		move.invoke();

	}

}
