/*
 * Removes an SDK technology from every listed product on every proxy and returns the action items
 * the removal produces. doPlugOut first runs the plug-out internal, publish and update requests
 * against each product's focal installation on each proxy. It then collects action items per
 * product, deletes the technology's database rows and updates the main cache. The progress total
 * is set in the constructor from the product and proxy counts, so the product list must be built
 * before that call. The static getPlugOutActionItem builds a standalone action item describing the
 * plug-out command.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutActionItems;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutInternal;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutPublish;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutUpdate;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;

public class SdkPlugOutCore
{
	private TechnologyCode m_technologyCode;
	private GuiApi m_guiApi;
	/**
	 * Fixed product codes filled by iniProductsList; the request loop and the action item
	 * collection both iterate it in the same order.
	 */
	private ArrayList<String> m_productsList;
	/**
	 * Collects the action items returned for each product; this object is the value doPlugOut
	 * returns.
	 */
	private ActionItems m_actionItems;

	public static final String SDK_ACTION_ITEMS = "action-items";

	public SdkPlugOutCore(TechnologyCode technologyCode, GuiApi guiApi) throws PssInternalException
	{
		m_guiApi = guiApi;
		m_technologyCode = technologyCode;
		m_actionItems = new ActionItems();
		iniProductsList();
		// Total progress is products × proxies × 4; with the four product codes and three proxies
		// that is 48. iniProductsList must run first, or size() would be called on a null list.
		GuiApiProgress.updateProgress(guiApi, 0, m_productsList.size() * DbProxies.loadAll(true).size() * 4,
				"initialize progress");
	}

	private void iniProductsList()
	{
		m_productsList = new ArrayList<String>();
		m_productsList.add("fs");
		m_productsList.add("is");
		m_productsList.add("pw");
		m_productsList.add("in");
	}

	public ActionItems doPlugOut() throws PssInternalException
	{
		// Each product adds one progress unit once its requests on all proxies have finished.
		for(String productCode : m_productsList)
		{
			runPlugOutRequests(productCode);
			GuiApiProgress.updateProgress(m_guiApi, 1, "start handling sdk packages");
		}
		// Action items are gathered only after the requests on every product and proxy, and
		// database rows are removed after that, so the items are built while the technology rows
		// still exist.
		getActionItems();
		removeInfraDb();
		CacheUpdate.updateMain();
		return m_actionItems;
	}

	private void runPlugOutRequests(String productCode) throws PssInternalException
	{
		// Proxies are reloaded for each product. For each proxy the product's focal installation
		// is loaded, and the three requests run on its server in the fixed order internal,
		// publish, update.
		for(DbProxy proxy : DbProxies.loadAll(true))
		{
			DbInstallation focal = DbInstallation.loadByProductAndType(proxy,
					RegisteredProducts.getInstance().produceProduct(productCode), InstallationCode.FOCAL, false, true);
			plugOutRequestInternal(productCode, focal);
			plugOutRequestPublish(productCode, focal);
			plugOutRequestUpdate(productCode, focal);
		}
	}

	private void plugOutRequestInternal(String productCode, DbInstallation focal) throws PssInternalException
	{
		PlugOutInternal plugOutInternal = new PlugOutInternal(m_guiApi, m_technologyCode, productCode, focal.getServer());
		plugOutInternal.runSafe();
	}

	private void plugOutRequestPublish(String productCode, DbInstallation focal) throws PssInternalException
	{
		PlugOutPublish plugOutPublish = new PlugOutPublish(m_guiApi, m_technologyCode, productCode, focal.getServer());
		plugOutPublish.runSafe();
	}

	private void plugOutRequestUpdate(String productCode, DbInstallation focal) throws PssInternalException
	{
		PlugOutUpdate plugOutUpdate = new PlugOutUpdate(m_guiApi, m_technologyCode, productCode, focal.getServer());
		plugOutUpdate.runSafe();
	}

	private void getActionItems() throws PssInternalException
	{
		for(String productCode : m_productsList)
		{
			PlugOutActionItems plugOutActionItems = new PlugOutActionItems(m_technologyCode, productCode);
			// The boolean passed to runSafe is true for every product, and each result is added to
			// the shared list.
			m_actionItems.add(plugOutActionItems.runSafe(m_guiApi, true));
		}
	}

	/**
	 * Rows are removed dependents first: the Insight product installation type, then the SDK
	 * installation type, then the technology's app tiers, then the technology itself. Each lookup
	 * passes false and skips the delete on null, so a row that is already gone does not stop the
	 * rest; permissions are updated last.
	 */
	private void removeInfraDb() throws PssInternalException
	{
		removeProductInstallationType();
		DbInstallationType dbInstallationType = DbInstallationType
				.loadByCode(new InstallationCodeSdk(SdkUtilities.getSdkInstallationCode(m_technologyCode)), false);
		if(dbInstallationType != null)
		{
			dbInstallationType.delete();
		}
		DbTechnology dbTechnology = DbTechnology.loadByCode(m_technologyCode, false);
		if(dbTechnology != null)
		{
			for(DbAppTier dbAppTier : DbAppTiers.loadByTechnology(dbTechnology))
			{
				dbAppTier.delete();
			}
			dbTechnology.delete();
		}
		updateSystemPermissions();
	}

	private void removeProductInstallationType() throws PssInternalException
	{
		DbProductInstallationType type = DbProductInstallationType
				.loadByProductAndType(RegisteredProductInsight.PRODUCT_CODE,
						new InstallationCodeSdk(SdkUtilities.getSdkInstallationCode(m_technologyCode)), false);
		if(type != null)
		{
			type.delete();
		}
	}

	/**
	 * Removes the SDK technology from system permission components, drops role permissions tied to
	 * the technology code, then clears the cache with the given flags.
	 */
	private void updateSystemPermissions() throws PssInternalException
	{
		SystemPermissionComponents.removeSdkTechnology();
		Roles.getInstance().removeTechnologyRelatedPermissions(m_technologyCode.getCode());
		CacheManager.clearCache(false, true, null);
	}

	/**
	 * Builds an action item with UNINSTALL origin on the main infrastructure installation. Its
	 * message 17510 carries the technology as product, the in-sdk-plug-out CLI action and a
	 * dynamic parameter of the form sdk-technology-code=<code>, using the code's string form.
	 */
	public static ActionItem getPlugOutActionItem(TechnologyCode technoloyCode) throws PssInternalException
	{
		UiMessage actionMessage = new UiMessage(17510, "plug out");
		actionMessage.setParameter("product", technoloyCode);
		actionMessage.setParameter("cli-action", "in-sdk-plug-out");
		actionMessage.setParameter("cli-dynamic-parameter-to-replace1","sdk-technology-code=" + technoloyCode );
		ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(),
				null,
				ActionItemOrigin.UNINSTALL,
				null,
				actionMessage,
				null);
		return item;
	}
}
