/*
 * Manages the focal component of one product, whose code comes from each concrete subclass and
 * keys the process name, display name, registry lookups and installation type. When an app-tier
 * process runs, updateMode checks the proxy's focal installation in the database and picks
 * install, edit or uninstall for this process. It stores that choice both in the "setup-mode"
 * parameter and through setMode, and reloads parameters for any mode other than install.
 * Collection entries, installers and self parameters extend the superclass versions with the focal
 * server parameter and focal-specific checks. produce builds an instance through the process
 * factory in edit mode, and revertMode copies the held mode back into the parameters.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalInstalled;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.components.entries.focals.EntrySetupProcessIndepthFocalSyntax;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalCompleteUninstallActionItemRemove;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public abstract class SetupProcessIndepthFocal extends SetupProcess implements SetupProcessRenameMoveInterface
{
	/**
	 * Joined with the product code to form the process name; produce builds the same string for
	 * the factory, so the two must stay in step.
	 */
	public static final String SETUP_PROCESS_NAME_PREFIX = "focal-"; 
	public static final String PARAMETER_SERVER_FOCAL = "focal-server-machine-name";
	public static final String PARAMETER_INSIGHT_INTEGRATION = "insight-integration";
	public static final String PARAMETER_ALERTS_INTEGRATION = "alerts-integration";
	public static final String PARAMETER_IGNORE_INTEGRATIONS_CHECK = "ignore-integrations-check";
	
	/**
	 * Supplied by each subclass; every name, registry lookup, type lookup and database query in
	 * this class is keyed by it.
	 */
	public abstract ProductCode getFocalProductCode();
	
	@Override
	public final String getName() 
	{
		// SetupProcesses.getOrCreate matches processes by this name, so it must equal the
		// "setup-process" value that produce sets.
		return SETUP_PROCESS_NAME_PREFIX + getFocalProductCode().getCode();
	}
	
	@Override
	public final String getNiceName() throws PssInternalException
	{
		// The display name is localized with the language held in this process's parameters: the
		// product code and "FP" are each looked up as message constants and joined with a space.
		UiLanguage languageForUser = new UiLanguage(getParameters());
		UiMessageConstants uiMessageConstants = new UiMessageConstants(languageForUser);
		
		return uiMessageConstants.getConstantSafe(getFocalProductCode().getCode()) + " " + uiMessageConstants.getConstantSafe("FP");
	}
	
	protected SetupProcessPriority getPriority()
	{
		return SetupProcessPriority.FOCAL;
	}
	
	/**
	 * Null means this process has no dependent processes; SetupProcesses.getOrCreate checks for
	 * null before creating any.
	 */
	protected SetupProcesses getRequiredProcesses() throws PssInternalException 
	{
		return null;
	}
	
	@Override
	public final void updateMode(SetupProcess mainProcess, SetupMode apptierMode, Defaults defaults) throws PssInternalException 
	{
		// Without a detected proxy id on the main process, neither the mode nor the parameters of
		// this process are touched.
		if (mainProcess.getParameters().getParameter("detected-proxy-id", false) == null)
		{
			//no detected proxy - nothing to update
			return;
		}
		
		SetupMode realMode = apptierMode;
		// Null here means no focal installation of this product is recorded for the main process's
		// proxy.
		DbInstallation focalInsightInstallation = DbInstallation.loadByProductAndType(mainProcess.getProxy(), getFocalProductCode(), InstallationCode.FOCAL, false, false);
		
		if (focalInsightInstallation == null)
		{
			//focal not installed
			realMode = new SetupModeInstall();
		}
		else
		{
			// With an installation present, app-tier install becomes edit; app-tier uninstall
			// becomes edit when the focal is still required or auto uninstall is off, and
			// otherwise stays uninstall; any other app-tier mode passes through unchanged.
			if (apptierMode instanceof SetupModeInstall)
			{
				realMode = new SetupModeEdit();
			}
			else if (apptierMode instanceof SetupModeUninstall)
			{
				//if the required focal still needed - or no auto-uninstall - stay in edit, otherwise keep uninstall
				if (isFocalRequiredAfterUninstall((SetupProcessAppTier)mainProcess) || !isAutoUninstall())
				{
					realMode = new SetupModeEdit();
				}
			}
		}
		
		// Both the parameter and the held mode are set, so revertMode can later restore the
		// parameter from getMode.
		getParameters().setParameter("setup-mode", realMode);
		setMode(realMode);
		
		// For edit or uninstall, the existing installation's stored values are reloaded with full
		// passwords, then user-supplied values are applied over them through defaults.
		if (!(realMode instanceof SetupModeInstall)) //not install
		{
			//re-load/re-set the parameters after mode change
			loadParameters(LoadPasswords.FULL, true);
			defaults.setParametersFromUser(getParameters(), true);
		}		
	}

	/**
	 * Auto uninstall holds only when the product's "auto-uninstall" registry setting is true and
	 * the permission check passes; because of &&, the permission check is skipped when the setting
	 * is false.
	 */
	private boolean isAutoUninstall() throws PssInternalException
	{
		boolean autoUninstall = SetupRegistrySettings.getInstance().getProductSettingBoolean(getFocalProductCode(), "auto-uninstall");
		autoUninstall = autoUninstall && EntryFocalPermissionsCheck.checkFocalPermission(this, false);
		return autoUninstall;
	}
	
	/**
	 * For example, two instances of that technology on the proxy give true and the focal stays;
	 * one or none gives false.
	 */
	protected boolean isFocalRequiredAfterUninstall(SetupProcessAppTier uninstalledProcess) throws PssInternalException 
	{
		//the focal is still required while more than one instance of the uninstalled technology exists on this proxy
		return (DbInstances.loadByTechnology(getProxy(), uninstalledProcess.getInstanceTechnology(), true).size() > 1) ? true : false;
	}

	public CollectionEntries getCollectionEntries() throws PssInternalException 
	{
		// Starts from the inherited entries, then adds the server entries bound to
		// PARAMETER_SERVER_FOCAL, followed by the syntax, installed-state and permission entries.
		CollectionEntries retval = super.getCollectionEntries();
		retval.addEntries(SetupProcessServer.getCollectionEntries(this, PARAMETER_SERVER_FOCAL, null));
		retval.addEntry(new EntrySetupProcessIndepthFocalSyntax(this));
		retval.addEntry(new EntryFocalInstalled(this));
		retval.addEntry(new EntryFocalPermissionsCheck(this));
		return retval;
	}
	
	protected Installers getSelfInstallers() throws PssInternalException 
	{
		Installers retval = super.getSelfInstallers();
		// The focal complete-uninstall item remover runs after the inherited installers, since it
		// is appended last.
		retval.addInstaller(new InstallerFocalCompleteUninstallActionItemRemove(this));
		return retval;
	}
	
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException 
	{
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		// Fetches this product's focal installation type, cast to the unique type, and loads the
		// focal server parameter for it.
		ComponentInstallationTypeUnique focalTypeUnique = (ComponentInstallationTypeUnique) RegisteredProducts.getInstance().getTypes().getType(getFocalProductCode(), InstallationCode.FOCAL, true);
		new ParametersLoader(this).loadServerParameter(focalTypeUnique, PARAMETER_SERVER_FOCAL);
	}

	/**
	 * Framework products get null rather than a process, so callers must handle null; other codes
	 * produce a "focal-" process in edit mode, cast to this class.
	 */
	public static SetupProcessIndepthFocal produce(ProductCode focalProductCode) throws PssInternalException 
	{
		SetupParameters setupParameters = new SetupParameters();
		if (SetupProcessFramework.isFrameworkProduct(focalProductCode))
		{
			return null;
		}
		setupParameters.setParameter("setup-process", SETUP_PROCESS_NAME_PREFIX + focalProductCode.getCode());
		setupParameters.setParameter("setup-mode", FactorySetupMode.EDIT);
		
		SetupProcess setupProcess = new FactorySetupProcess().produce(setupParameters, null);
		return (SetupProcessIndepthFocal) setupProcess;
	}
	
	/**
	 * Undoes later changes to "setup-mode" by restoring the held mode; does nothing when no mode
	 * has been set.
	 */
	public void revertMode() throws PssInternalException
	{
		if (getMode() != null)
		{
			getParameters().setParameter("setup-mode", getMode());
		}
	}

	/**
	 * Ignores any process that is not of this type, so it can be called on each process of a mixed
	 * set.
	 */
	public static void revertMode(SetupProcess setupProcess) throws PssInternalException 
	{
		if (setupProcess instanceof SetupProcessIndepthFocal)
		{
			SetupProcessIndepthFocal setupProcessIndepthFocal = (SetupProcessIndepthFocal) setupProcess;
			setupProcessIndepthFocal.revertMode();
		}
		
	}

	/**
	 * After the inherited removals, clears the alerts and insight integration flags and the focal
	 * server parameters.
	 */
	public void removeNonUserParameters() throws PssInternalException 
	{
		super.removeNonUserParameters();
		
		getParameters().removeParameter(PARAMETER_ALERTS_INTEGRATION);
		getParameters().removeParameter(PARAMETER_INSIGHT_INTEGRATION);
		
		SetupProcessServer.removeServerNonUserParameters(getParameters());
	}
}
