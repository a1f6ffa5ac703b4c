/*
 * Sends informer requests about an app-tier instance for install, reinstall (edit), uninstall and
 * reuse of a recovered instance id. The parameters come from the instance, its installation, the
 * instance's proxy-side translated id and the instance admin mode. For uninstall they are built
 * once in the constructor; for other modes each inform call rebuilds them. When installing with a
 * recovered id, the constructor also finds the deleted instance's main id, which is sent as
 * "previous-main-instance-id". Every request is synchronized and suppresses errors.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

/**
 * An installer that informs the instance install process.
 */
public class InstallerInstanceInformer extends InstallerComponent {

	/**
	 * Estimate reported for each of the three modes.
	 */
	private static final int TIME_FOR_INSTANCE_INFORM = 1;

	/**
	 * Set in the constructor for uninstall; otherwise rebuilt by each inform call.
	 */
	private InformerParameters m_parameters;
	/**
	 * Set only when installing with a recovered instance id. It stays null when no deleted
	 * translated id matches.
	 */
	private Integer m_previousIdInMain = null;

	/**
	 * Prepares the informer parameters on uninstall and looks up the previous main instance id.
	 * 
	 * @param setupProcess
	 * @param componentInstallation
	 * @throws PssInternalException
	 */
	public InstallerInstanceInformer(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {

		super(setupProcess, componentInstallation);

		// Uninstall parameters are built here, before getPreviousMainInstanceId, and inform does
		// not rebuild them.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			initializeParameters("UNINSTALL");

		getPreviousMainInstanceId();

	}

	/**
	 * If this install is for reuse of the instance ID, find the id in the main proxy.
	 * 
	 * @throws PssInternalException
	 */
	private void getPreviousMainInstanceId() throws PssInternalException {

		if (isRecoverInstanceId() == false)
			return;

		// isRecoverInstanceId has just returned true, so the recovered id is not null when it is
		// unboxed to int here.
		int idInProxy = EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());

		m_previousIdInMain = getPreviousMainId(idInProxy, getSetupProcess().getProxy());

	}

	/**
	 * Finds the main id of the deleted instance that had this id in the proxy.
	 */
	public static Integer getPreviousMainId(Integer idInProxy, DbProxy dbProxy) throws PssInternalException {

		// Only deleted translated-id records of the DbInstance type that have this proxy id are
		// considered. A null result means no previous main id.
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadOnlyDeletedByProxyAndProxyId(dbProxy, idInProxy, DbInstance.class.getSimpleName(),
				false);
		if (dbProxyTranslatedId == null)
			return null;
		return dbProxyTranslatedId.getIdMain();
	}

	/**
	 * Populates the parameters to be sent to the informer.
	 * 
	 * @param workMode
	 *            - one of: INSTALL, REINSTALL, UNINSTALL or REUSE-INSTANCE-ID
	 * @throws PssInternalException
	 */
	private void initializeParameters(String workMode) throws PssInternalException {

		DbProxy dbProxy = getSetupProcess().getProxy();

		DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, true);

		String instanceName = ((SetupProcessAppTier) getSetupProcess()).getInstanceName();
		String serverName = ((SetupProcessAppTier) getSetupProcess()).getInstanceServerName();

		TechnologyCode technologyCode = ((SetupProcessAppTier) getSetupProcess()).getInstanceTechnology();

		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, true, true);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, technologyCode, instanceName, true, true);
		InstanceAdminMode mode = InstanceAdminMode.produce(getSetupProcess().getParameters());
		m_parameters = getParameters(dbInstance, dbInstallation, workMode, m_previousIdInMain, mode);
	}

	/**
	 * The informer parameters of an instance installed outside a setup process (no admin mode).
	 */
	public static InformerParameters getParameters(DbInstance dbInstance, DbInstallation dbInstallation, String workMode, Integer previousIdInMain) throws PssInternalException {

		// Public overload for callers outside a setup process; it fixes the admin mode to NONE.
		return getParameters(dbInstance, dbInstallation, workMode, previousIdInMain, InstanceAdminMode.NONE);
	}

	private static InformerParameters getParameters(DbInstance dbInstance, DbInstallation dbInstallation, String workMode, Integer previousIdInMain, InstanceAdminMode mode)
			throws PssInternalException {

		DbServer dbServer = dbInstance.getServer();
		// The arguments are: product code, installation type code, technology code, instance name,
		// server name, null, proxy id and work mode.
		InformerParameters parameters = new InformerParameters(dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode(), dbInstance.getTechnologyCode().getCode(),
				dbInstance.getName(), dbServer.getName(), null, Integer.valueOf(dbServer.getProxy().getId()), workMode);
		parameters.setSynchronized(true);
		parameters.setSuppressError(true);

		// The proxy-side id replaces the main id in "instance-id". Example: main id 500 translated
		// to proxy id 12 gives "instance-id"="12".
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbServer.getProxy(), dbInstance.getId(), DbInstance.class.getSimpleName(), true);

		parameters.addFreeParameter("instance-id", String.valueOf(dbProxyTranslatedId.getIdProxy()));

		parameters.addFreeParameter("instance-admin-mode", mode.getCode());
		// The previous main id is added only when one was found.
		if (previousIdInMain != null)
			parameters.addFreeParameter("previous-main-instance-id", previousIdInMain.toString());

		return parameters;
	}

	/**
	 * return if this is reuse of recovered instance id.
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	private boolean isRecoverInstanceId() throws PssInternalException {

		// True only in install mode with a recovered instance id present.
		if ((getSetupProcess().getMode() instanceof SetupModeInstall) == false)
			return false;

		if (EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters()) == null)
			return false;

		return true;

	}

	@Override
	protected void doInstall() throws PssInternalException {

		inform("INSTALL");

		// A reuse request follows the INSTALL request as a second send, with parameters rebuilt
		// for REUSE-INSTANCE-ID.
		if (isRecoverInstanceId())
			inform("REUSE-INSTANCE-ID");

	}

	@Override
	protected void doUninstall() throws PssInternalException {

		inform("UNINSTALL");

	}

	@Override
	protected void doEdit() throws PssInternalException {

		inform("REINSTALL");

	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {

		if (getSetupProcess().getMode() instanceof SetupModeUninstall) {
			return InstallerPriority.POST_COMMIT_UNINSTALL_INFORM;
		}
		return InstallerPriority.POST_COMMIT_INSTALL_INFORM;

	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {

		return TIME_FOR_INSTANCE_INFORM;

	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {

		return TIME_FOR_INSTANCE_INFORM;

	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {

		return TIME_FOR_INSTANCE_INFORM;

	}

	/**
	 * Sends the informer request.
	 * 
	 * @throws PssInternalException
	 */
	public void inform(String workMode) throws PssInternalException {

		// Outside uninstall, parameters are rebuilt with the given work mode. On uninstall the
		// constructor's UNINSTALL parameters are sent whatever workMode is passed.
		if ((getSetupProcess().getMode() instanceof SetupModeUninstall) == false)
			initializeParameters(workMode);
		InformerRequestor requestor = new InformerRequestor();
		// Each call sends a single request.
		requestor.addRequest(m_parameters);
		requestor.send();

	}

}
