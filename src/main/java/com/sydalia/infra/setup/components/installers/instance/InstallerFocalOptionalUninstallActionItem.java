/*
 * Keeps the pending action item that offers an optional focal uninstall in step with app-tier
 * instance setup. Install deletes pending items for the instance technology's focal product on
 * this proxy. Delete adds a new item carrying CLI parameters for a focal uninstall setup, unless
 * an instance of any of that product's technologies is still on the proxy. Edit and uninstall do
 * nothing. Nothing happens when the technology has no focal product or the focal product is a
 * framework product.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerFocalOptionalUninstallActionItem extends InstallerProcessOnce {

	/**
	 * Message resource id that marks these action items. It is used both to find pending items and
	 * to build new ones.
	 */
	public static final int ACTION_RESOURCE = 17592;
	/**
	 * Parameter key carrying the proxy id, set on new items and used as a filter when removing
	 * them.
	 */
	private static final String PROXY = "proxy";
	/**
	 * Progress units reported by install and delete and returned by the install and uninstall
	 * estimates.
	 */
	private static final int TIME = 2;

	public InstallerFocalOptionalUninstallActionItem(SetupProcess setupProcess) throws PssInternalException {

		super(setupProcess);

	}

	@Override
	protected void doEdit() throws PssInternalException {

	}

	@Override
	protected void doInstall() throws PssInternalException {

		handleActionItem(true);

	}

	@Override
	protected void doUninstall() throws PssInternalException {

	}

	@Override
	protected void doDelete() throws PssInternalException {

		handleActionItem(false);

	}

	private void handleActionItem(boolean install) throws PssInternalException {
		// Requires an app-tier process; any other process type fails this cast.
		SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();

		TechnologyCode instanceTechnology = process.getInstanceTechnology();

		ProductCode focalProduct = instanceTechnology.getFocalProductCode(process.getProxy());

		if (focalProduct == null)
			return;

		if(SetupProcessFramework.isFrameworkProduct(focalProduct)){
			return;
		}
		
		if (install) {
			removeActionItem(focalProduct, process.getProxy());
		} else {
			addActionItem(focalProduct);
		}
		// Progress is reported only when neither early return was taken.
		getSetupProcess().progressReportCompleted(TIME, "action item optional");
	}

	/**
	 * Remove action item from DB
	 * 
	 * @param focalProduct
	 * @param proxy
	 * @throws PssInternalException
	 */
	public static void removeActionItem(ProductCode focalProduct, DbProxy proxy) throws PssInternalException {

		// Narrows pending items with this resource to the focal product and then to the proxy id
		// parameter, so items for other products or proxies stay untouched.
		ActionItems actionItems = ActionItems.getPendingItems(ACTION_RESOURCE);
		actionItems = actionItems.filterByInstallationProduct(focalProduct);
		actionItems = actionItems.filterByResourceParameter(PROXY, proxy.getId());
		actionItems.invokeDelete();

	}

	/**
	 * Adding action item to the setup process
	 * 
	 * @param focalProduct
	 * @throws PssInternalException
	 */
	private void addActionItem(ProductCode focalProduct) throws PssInternalException {

		DbProxy dbProxy = getSetupProcess().getProxy();
		DbInstallation focalInstallation = DbInstallation.loadByProductAndType(dbProxy, focalProduct, InstallationCode.FOCAL, false, false);

		// if there is instance with the same proxy of the focal exists the
		// uninstall of the focal will prevent by the instance.
		for (TechnologyCode technologyCode : RegisteredProducts.getInstance().getProductTechnologies(focalProduct, dbProxy).getAll()) {
			// If any technology of the focal product has at least one instance on this proxy, no
			// action item is added.
			if (DbInstances.loadByTechnology(getSetupProcess().getProxy(), technologyCode, true).size() > 0)// at least one exists
				return;
		}

		UiMessage uiMessage = new UiMessage(ACTION_RESOURCE);
		// The proxy id set under PROXY below is the parameter that removeActionItem filters on,
		// which lets a later install delete this item.
		uiMessage.setParameter("focal-server", focalInstallation.getServer().getName());
		uiMessage.setParameter("product", focalProduct);
		uiMessage.setParameter(PROXY, dbProxy.getId());
		uiMessage.setParameter("cli-action", "setup");

		// Numbers the four dynamic CLI parameters 1 to 4. For example,
		// "cli-dynamic-parameter-to-replace1" holds "setup-process=focal-" plus the product code,
		// and number 2 holds the uninstall setup mode.
		int i=1;
		uiMessage.setParameter("cli-dynamic-parameter-to-replace" + (i++), "setup-process=focal-" + focalProduct);
		uiMessage.setParameter("cli-dynamic-parameter-to-replace" + (i++), "setup-mode=" + FactorySetupMode.UNINSTALL);
		uiMessage.setParameter("cli-dynamic-parameter-to-replace" + (i++), "focal-server-machine-name=" + focalInstallation.getServer().getName());
		uiMessage.setParameter("cli-dynamic-parameter-to-replace" + (i++), "detected-proxy-id=" +dbProxy.getId());

		// The item is attached to the setup process's action items rather than stored directly.
		ActionItem actionItem = new ActionItem(focalInstallation, null, ActionItemOrigin.UNINSTALL, null, uiMessage, null);
		getSetupProcess().getActionItems().add(actionItem);
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {

		// Runs post-commit in both uninstall and install modes.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.POST_COMMIT_UNINSTALL;

		return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {

		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {

		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {

		return TIME;
	}
}
