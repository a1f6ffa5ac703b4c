/*
 * Builds a self-extracting package for a dormant "template-listener" server and runs only on the
 * main server. A dummy DbServer is described by the os, cpu-model and bits arguments. The required
 * files are staged through the main server and extracted into a timestamped temp folder. A
 * setup.xml, a dormant settings file listing each extracted file, and an exist.ind marker are
 * written beside them. The folder is then zipped and wrapped into a platform-specific self-extract
 * executable, the temporary files are deleted, and the dormant action item is marked used.
 */
package com.sydalia.infra.cli.drivers.install.dormant;

import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFiles;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerNew;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.dormant.DormantSettings;
import com.sydalia.infra.setup.core.files.SelfExtract;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.util.LinkedList;

public class DriverDormantPrepare extends ScriptDriver {

	/**
	 * This name is the dummy server's name, the start of the output and temp names, and the suffix
	 * of the port and password parameter keys.
	 */
	public static final String DORMANT_SERVER_NAME = "template-listener";

	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();

		getArguments().addValidArgument("installation-cd-path");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("output-file");
		getArguments().addValidArgument("os");
		getArguments().addValidArgument("cpu-model");
		getArguments().addValidArgument("bits");
	}

	@Override
	public void doWork() throws PssInternalException {

		MainInformation.verifyMainServer();

		DbServer dummyServer = getDummyServer();

		// get output file name
		String filePrefix = DORMANT_SERVER_NAME + "_SelfExtract_"
				+ dummyServer.getOsType().getPackageName()
				+ "_"
				+ dummyServer.getBits()
				+ "bits";

		String outputFile = getOutputFile(filePrefix, dummyServer.getOsFlavor().getBinaryExtension(), false);

		DormantSettings settingsFile = new DormantSettings(dummyServer.getProxy());

		// The timestamp in the folder name keeps separate runs from sharing a staging folder.
		String tempFolder = "infra/cli2/output/template-listener_temp_"
				+ new EnhancedTime().getTimeForFileName();

		extractFiles(tempFolder, dummyServer, settingsFile);

		createSetupFile(tempFolder, dummyServer);

		settingsFile.save(tempFolder);

		// The marker is written inside the temp folder, so it ships in the package next to the
		// infra/dormant folder where DriverDormantInstall writes complete.ind and fail.ind.
		new EnhancedFile(tempFolder + "/" + "./infra/dormant/exist.ind").createWithTimestampData();

		createSelfExtract(tempFolder, outputFile, dummyServer);

		// This is reached only after the self-extract was created; any earlier exception leaves
		// the action item unmarked.
		DormantActionItem.markUsed();

	}

	private void createSelfExtract(String tempFolder, String outputFile, DbServer dummyServer)
			throws PssInternalException {

		// The zip gets its own timestamp, and the temp folder is deleted right after zipping, so
		// the zip is the only copy of the content when the self-extract is built; the zip is
		// removed afterwards.
		String tempZip = "infra/cli2/output/template-listener_temp_" + new EnhancedTime().getTimeForFileName() + ".zip";
		EnhancedZipFile.runZipCommand(tempFolder, tempZip);
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
		SelfExtract.createSelfExtract(dummyServer.getOsType(), tempZip, outputFile);
		new File(tempZip).delete();
	}

	private DbServer getDummyServer() throws PssInternalException {
		DbServer dummyServer = DriverListRequiredFilesForServerNew.getDummyServer(getArguments());
		dummyServer.setName(DORMANT_SERVER_NAME);
		dummyServer.setJre(true);

		SetupParameters parameters = getArguments().toSetupParameters();
		// The port comes from server-machine-port-template-listener and otherwise defaults to the
		// site configuration's I3FP server port.
		int port = parameters.getParameterValueAsIntegerWithDefault("server-machine-port-"
				+ dummyServer.getName(), new SiteConfigParms().getI3FPServerPort());
		dummyServer.setPort(port);
		return dummyServer;
	}

	private void createSetupFile(String outputFolder, DbServer dummyServer) throws PssInternalException {

		// create dummy setup process
		SetupProcessDummy process = new SetupProcessDummy(null);

		SetupParameters parameters = process.getParameters();
		parameters.setParameter("handle-server-machine-name", dummyServer.getName());
		// The keys are suffixed with the server name, so the password key equals the
		// server-machine-security-encrypted-password-template-listener key that
		// DriverDormantInstall reads back.
		parameters.setParameter("server-machine-flavor-" + dummyServer.getName(), dummyServer.getOsFlavor());
		parameters.setParameter("server-machine-port-" + dummyServer.getName(), dummyServer.getPort());
		parameters.setParameter("server-machine-security-encrypted-password-" + dummyServer.getName(),
				new I3Encrypt().encrypt("PASSWORD_PLACEHOLDER"));

		// set parameters
		CliParameters cliParameters = new CliParameters(getArguments());
		parameters.setParameters(cliParameters.toSetupParameters());

		// ServerParameters reads the server named by handle-server-machine-name, so the keys above
		// must use the same dummy server name.
		ServerParameters serverParameters = new ServerParameters(process, "handle-server-machine-name", false);

		SetupFile file = new SetupFile(serverParameters);
		file.create(outputFolder + "/" + "setup.xml");
	}

	private void extractFiles(String outputFolder, DbServer dummyServer, DormantSettings settingsFile)
			throws PssInternalException {

		// make sure we are able to create the folder
		checkPermissions(outputFolder);

		// get list of files
		TransferredFiles files = DriverListRequiredFiles.getFilesForServer(
				dummyServer,
				RegisteredProductInfrastructure.PRODUCT_CODE,
				RegisteredProductInfrastructure.INSTALLATION_BA,
				null,
				true);

		// set extract
		files.setExtract(true);

		// set proper configuration
		getFilesToMain(files, dummyServer);

		DbProxy dbProxy = dummyServer.getProxy();

		// infra files first, then all the others
		extractFiles(outputFolder, settingsFile, files, dbProxy, true);
		extractFiles(outputFolder, settingsFile, files, dbProxy, false);
	}

	private void extractFiles(String outputFolder,
			DormantSettings settingsFile,
			TransferredFiles files,
			DbProxy dbProxy,
			boolean onlyInfra)
					throws PssInternalException {

		DistributionSource distributionSource = DistributionSource.getInstance();

		for (TransferredFile transferredFile : files.getList()) {

			boolean isInfra = transferredFile.getFileName().startsWith("psin");
			// In the infra pass this skips non-infra files; in the other pass it skips infra
			// files.
			if (onlyInfra ? !isInfra : isInfra) {
				continue;
			}

			// the file itself and its partial staging files
			handleFile(distributionSource, transferredFile.getFileName(), dbProxy, settingsFile, outputFolder);
			// The partial staging files of each file are fetched and extracted too, so the
			// settings file lists them as well.
			LinkedList<File> partialsList = DistributionSource.getInstance().getPartialStaging(dbProxy,
					transferredFile.getFileName());
			for (File partial : partialsList) {
				handleFile(distributionSource, partial.getName(), dbProxy, settingsFile, outputFolder);
			}
		}
	}

	private void getFilesToMain(TransferredFiles files, DbServer dummyServer) throws PssInternalException {

		// create dummy
		SetupProcessDummy process = new SetupProcessDummy(null);

		String dvdPath = getArguments().getArgument("installation-cd-path", false);
		if (dvdPath != null) {
			process.getParameters().setParameter("installation-cd-path", dvdPath);
		}

		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		// The dummy process gets the installation path when one was given, and the main server's
		// proxy id as detected-proxy-id, before prepare runs.
		process.getParameters().setParameter("detected-proxy-id", mainServer.getProxy().getId());

		DistributionSource.clearCache();

		// set to main server
		files.setServer(mainServer);
		files.prepare(process);

		// original settings
		files.setServer(dummyServer);
		files.setExtract(false);
		files.transfer(process, FileExtractEventType.INSTALL);

	}

	private void checkPermissions(String outputFolder) throws PssInternalException {

		new File(outputFolder).mkdirs();

		// write and remove a test file
		File test = new File(outputFolder + "/test");
		new EnhancedFile(test).createWithTimestampData();

		test.delete();
	}

	private void handleFile(DistributionSource distributionSource,
			String fileName,
			DbProxy dbProxy,
			DormantSettings settingsFile,
			String outputFolder)
					throws PssInternalException {

		// Each file is fetched from the distribution source for the proxy, recorded in the
		// settings file, and then extracted. If extraction throws, the file is already listed, but
		// the run fails and no package is produced.
		File file = distributionSource.getFile(dbProxy,
				fileName,
				null,
				true);
		settingsFile.addFile(file);
		new LocalFilesUtility().extractFileLocal(file.getPath(), outputFolder);
	}

}
