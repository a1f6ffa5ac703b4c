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

	private static final int TIME_FOR_INSTANCE_INFORM = 1;

	private InformerParameters m_parameters;
	/**
	 * This stays null unless install mode has a recovered id and a deleted translated id is found
	 * for it.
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

		// In uninstall mode the parameters are built only here. inform reuses them and always
		// sends "UNINSTALL", whatever mode it is given.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			initializeParameters("UNINSTALL");

		// This does nothing outside install mode, so it cannot add to the uninstall parameters
		// built above.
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

		// Unboxing here is only reached after isRecoverInstanceId has confirmed the value is not
		// null.
		int idInProxy = EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());

		// Only deleted translated ids are looked up. If no match is found, there is no previous
		// main id.
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadOnlyDeletedByProxyAndProxyId(getSetupProcess().getProxy(), idInProxy, DbInstance.class.getSimpleName(),
				false);
		if (dbProxyTranslatedId == null)
			return;
		m_previousIdInMain = dbProxyTranslatedId.getIdMain();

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
		m_parameters = new InformerParameters(dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode(), technologyCode.getCode(), dbInstance.getName(), dbServer.getName(), null,
				Integer.valueOf(dbServer.getProxy().getId()), workMode);
		m_parameters.setSynchronized(true);
		m_parameters.setSuppressError(true);

		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbInstance.getServer().getProxy(), dbInstance.getId(), DbInstance.class.getSimpleName(), true);

		// The informer receives the instance id as the proxy knows it, not the id in main.
		m_parameters.addFreeParameter("instance-id", String.valueOf(dbProxyTranslatedId.getIdProxy()));

		InstanceAdminMode mode = InstanceAdminMode.produce(getSetupProcess().getParameters());

		m_parameters.addFreeParameter("instance-admin-mode", mode.getCode());
		// The previous main id is added only when the constructor found one.
		if (m_previousIdInMain != null)
			m_parameters.addFreeParameter("previous-main-instance-id", m_previousIdInMain.toString());

	}

	/**
	 * return if this is reuse of recovered instance id.
	 * 
	 * @return
	 * @throws PssInternalException
	 */
	private boolean isRecoverInstanceId() throws PssInternalException {

		if ((getSetupProcess().getMode() instanceof SetupModeInstall) == false)
			return false;

		if (EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters()) == null)
			return false;

		return true;

	}

	@Override
	protected void doInstall() throws PssInternalException {

		// A recovered id sends a second request after INSTALL. Parameters are rebuilt for each
		// request.
		inform("INSTALL");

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

		// Outside uninstall, the parameters are rebuilt from the current database state on every
		// call.
		if ((getSetupProcess().getMode() instanceof SetupModeUninstall) == false)
			initializeParameters(workMode);
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(m_parameters);
		requestor.send();

	}

}
