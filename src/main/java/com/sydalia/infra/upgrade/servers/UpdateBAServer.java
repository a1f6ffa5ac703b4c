package com.sydalia.infra.upgrade.servers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * UpdateBAServer upgrades the agents on a server. <br/>
 */
public class UpdateBAServer implements InterfaceUpdateClass {

	/**
	 * Upgrades the server agents. Before running this upgrade the agents on the current server are stopped.
	 * The upgrade and listener patch packages and the JRE package are extracted on the server.
	 *
	 * @param iupdateUtilities an InterfaceUpdateClassUtilities object.
	 * @throws PssInternalException For Internal Errors
	 */
	@Override
	public void install(InterfaceUpdateClassUtilities iupdateUtilities) throws PssInternalException {
		// Stop all agents on the current server
		iupdateUtilities.agentsStopAllOnCurrentServer(true, true);

		// Verify upgrade did not completed successfully before
		if (iupdateUtilities.commitCheckOnCurrentServer(iupdateUtilities.getUpdateId() + "_success")) {
			// The success marker is written only as the last step. A rerun after a full success
			// returns here, but the agents have already been stopped above.
			return;
		}

		DbServer dbServer = DbServer.loadById(iupdateUtilities.getCurrentServerId(), true);

		OsAuthenticationUpdate osAuthenticationUpdate = new OsAuthenticationUpdate(dbServer);
		osAuthenticationUpdate.doWork(iupdateUtilities, true);

		// Extract the upgrade patch package in order to get upgrade scripts.
		iupdateUtilities.packageExtractOnCurrentServer("psin_upgrade_"+ iupdateUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true,
				FileExtractEventType.UPDATE, false);

		// extract patch
		iupdateUtilities.packageExtractOnCurrentServer("psin_ba_"+ iupdateUtilities.getServerDetailsCurrent().getOsType() + dbServer.getOsType().getPackageSelfExtractSuffix(), true, FileExtractEventType.UPDATE, false);

		// Restart listener agent
		try {
			// Step "01" runs after both packages are extracted. With update id U, its output goes
			// to ./infra/patch-scripts/U_01_result.out.
			iupdateUtilities.restartBaOnCurrentServer("stdin", "01", 0L, "./infra/patch-scripts/" + iupdateUtilities.getUpdateId() + "_01_result.out");
		} catch (PssInternalException e) {
			InfraException ex = new InfraException(e, "Unable to upgrade listener agent.");
			// These numbers match the error constants in UpdateFocalServer. Any OS type other than
			// "WIN" gets the Unix number.
			if (iupdateUtilities.getServerDetailsCurrent().getOsType().equals("WIN")) {
				ex.setErrorNumber(17799);
			} else {
				ex.setErrorNumber(17800);
			}
			throw ex;
		}

		// Install the JRE package.
		// Get Proxy ID
		DbProxy dbProxy = dbServer.getProxy();
		// get agent information
		SetupProcessDummy process = new SetupProcessDummy(null);
		// This is set before JreFiles is built from this process, so the proxy id is already among
		// its parameters.
		process.getParameters().setParameter("detected-proxy-id", dbProxy.getId());
		// Collect the transferred files
		TransferredFiles transferredFiles = new TransferredFiles();
		// add JRE package
		transferredFiles.addFiles(new JreFiles(process, dbServer));
		// Send and extract on the current server
		for (TransferredFile transferredFile : transferredFiles.getList()) {
			iupdateUtilities.packageExtractOnCurrentServer(transferredFile.getFileName(), true);
		}
		// done with Jre
		try {
			// Restart listener agent
			iupdateUtilities.restartBaOnCurrentServer("stdin", "02", 0L, "./infra/patch-scripts/" + iupdateUtilities.getUpdateId() + "_02_result.out");
		} catch (PssInternalException e) {
			InfraException ex = new InfraException(e, "Unable to upgrade listener agent.");
			if (iupdateUtilities.getServerDetailsCurrent().getOsType().equals("WIN")) {
				ex.setErrorNumber(17799);
			} else {
				ex.setErrorNumber(17800);
			}
			throw ex;
		}

		// Mark the JRE as installed
		dbServer.setJre(true);
		// This is reached only after both listener restarts succeeded. An exception above leaves
		// the JRE flag unset and no success marker, so a rerun repeats every step.
		dbServer.update();

		// activate script to delete previous insight j2ee if exists on the server
		removeInsightJ2ee(iupdateUtilities, dbServer, "INBA");

		// Set successful commit
		iupdateUtilities.commitCreateForCurrentServer(iupdateUtilities.getUpdateId() + "_success");
	}

	//Delete insight j2ee if on installed server
	protected static void removeInsightJ2ee(InterfaceUpdateClassUtilities iupdateUtilities, DbServer dbServer, String installation) throws PssInternalException {
		// Only a focal J2EE installation triggers the uninstall script. When none is found,
		// nothing runs.
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(dbServer, RegisteredProductJ2ee.PRODUCT_CODE, InstallationCode.FOCAL, true, false);
		if(null != dbInstallation) {
			ScriptInput input = new ScriptInput();
			input.setAutoInput(false);
			// The installation folder goes in as a line with no value name, ahead of the agent
			// count.
			input.addLineWithoutValue(dbServer.getInstallationFolder());
			// Count the Insight installations on the server, excluding the focal one
			input.addLine("amount_of_agents_left_on_server", getAmountOfInsightAgents(dbServer));
			try {
				iupdateUtilities.runExistingScriptOnCurrentServerWizardApi(false, "is-isj2e-uninstall", input.getInputForScript(),
						"none", "IN", installation, 60000);
			} catch (PssInternalException e) {
				// A script failure is only logged, so the caller goes on and still writes its
				// success marker.
				iupdateUtilities.logMessage("Failed to delete previous insight j2ee agent. may be not exists on server");
			}
		}
	}

	private static int getAmountOfInsightAgents(DbServer dbServer) throws PssInternalException {
		int amount = 0;
		// This counts Insight installations on the server whose type is not FOCAL. One focal plus
		// two others gives 2, and none gives 0.
		for (DbInstallation dbInstallation : DbInstallations.loadByServer(dbServer, false).filterByProduct(RegisteredProductInsight.PRODUCT_CODE)) {
			if(!dbInstallation.getType().getInstallationCode().equals(InstallationCode.FOCAL)){
				amount++;
			}
		}
		return amount;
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
		// 1024 * 1024 * 1024 = 1,073,741,824 bytes. The long suffix widens the last
		// multiplication, though the value also fits in an int.
		return 1024 * 1024 * 1024L; // Estimate of 1GB
	}

	@Override
	public void initialize(Element parameters) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities iupdateUtilities) throws PssInternalException {
	}
}
