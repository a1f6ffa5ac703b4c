package com.sydalia.infra.sdk.core;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInActionItems;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInInternal;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInPublish;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInUpdate;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Spreads an SDK technology that is already plugged in to the focal installation of the
 * Infrastructure, PW, Foresight and Insight products.
 */
public class SdkPlugInOnDemand
{
	DbProxy m_proxy;
	TechnologyCode m_technologyCode;
	GuiApi m_guiApi;

	/**
	 * ctor.
	 * @param guiApi
	 * @param proxy
	 * @param technologyCode
	 */
	public SdkPlugInOnDemand(GuiApi guiApi, DbProxy proxy, TechnologyCode technologyCode)
	{
		m_proxy = proxy;
		m_technologyCode = technologyCode;
		m_guiApi = guiApi;
	}

	/**
	 * runPlugInOnDemand - run sdk plug in to all installed products
	 * @throws PssInternalException
	 */
	public void runPlugInOnDemand() throws PssInternalException
	{
		DbServer i3Server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy);

		// The grouping file is checked on the Infrastructure focal server. Its name is the
		// lower-cased code, so code "ABC" looks for abc_grouping.xml.
		if(new FilesHandler(i3Server).fileExists("./products/i3fp/dialogs/etc/grouping/" +
				EnhancedString.lower(m_technologyCode.getCode()) + "_grouping" + ".xml"))
		{
			//No need to continue, the grouping file shows this plug in on demand process has already run
			return;
		}

		// Each phase covers all four products before the next phase starts: internal and publish
		// for every product, then every update, then every action item. An exception stops all
		// later phases.
		runProductsInternalAndPublish();
		runProductsUpdate();
		runProductsActionItems();
	}

	/**
	 * runProductsInternalAndPublish - runs internal and publish for all product
	 * @throws PssInternalException
	 */
	private void runProductsInternalAndPublish() throws PssInternalException
	{
		runProductInternalAndPublish(RegisteredProductInfrastructure.TYPE_FOCAL);
		runProductInternalAndPublish(RegisteredProductPw.TYPE_FOCAL);
		runProductInternalAndPublish(RegisteredProductForesight.TYPE_FOCAL);
		runProductInternalAndPublish(RegisteredProductInsight.TYPE_FOCAL);
	}

	/**
	 * runProductInternalAndPublish - run sdk plugin internal and publish on specific product
	 * @param typeFocal
	 * @throws PssInternalException
	 */
	private void runProductInternalAndPublish(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
	{
		// For each product, internal runs before publish.
		runPlugInInternal(typeFocal);
		runPlugInPublish(typeFocal);
	}

	/**
	 * runPlugInInternal - run sdk plug in internal for specific product (according to typeFocal)
	 * @param typeFocal
	 * @throws PssInternalException
	 */
	private void runPlugInInternal(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
	{
		PlugInInternal plugInInternal = new PlugInInternal(m_guiApi, m_technologyCode, typeFocal.getProductCode().getCode(),
				typeFocal.getInstalledDbServer(m_proxy));
		plugInInternal.run();
	}

	/**
	 * runPlugInPublish - run plug in publish for specific product (according to typeFocal)
	 * @param typeFocal
	 * @throws PssInternalException
	 */
	private void runPlugInPublish(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
	{
		PlugInPublish plugInPublish = new PlugInPublish(m_guiApi, m_technologyCode, typeFocal.getProductCode().getCode(),
				typeFocal.getInstalledDbServer(m_proxy));
		plugInPublish.run();
	}

	/**
	 * runProductsUpdate - runs running updates for many products: common(i3)/fs/pw/is
	 * @throws PssInternalException
	 */
	private void runProductsUpdate() throws PssInternalException
	{
		runProductUpdate(RegisteredProductInfrastructure.TYPE_FOCAL);
		runProductUpdate(RegisteredProductPw.TYPE_FOCAL);
		runProductUpdate(RegisteredProductForesight.TYPE_FOCAL);
		runProductUpdate(RegisteredProductInsight.TYPE_FOCAL);
	}

	/**
	 * runProductUpdate - to specific product according to typeFocal
	 * @param typeFocal
	 * @throws PssInternalException
	 */
	private void runProductUpdate(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
	{
		PlugInUpdate plugInUpdate = new PlugInUpdate(m_guiApi, m_technologyCode, typeFocal.getProductCode().getCode(),
				typeFocal.getInstalledDbServer(m_proxy));
		plugInUpdate.run();
	}

	/**
	 * runProductsActionItems - runs action items for many product : common(i3)/fs/pw/is
	 * @throws PssInternalException
	 */
	private void runProductsActionItems() throws PssInternalException
	{
		runProductActionItems(RegisteredProductInfrastructure.TYPE_FOCAL);
		runProductActionItems(RegisteredProductPw.TYPE_FOCAL);
		runProductActionItems(RegisteredProductForesight.TYPE_FOCAL);
		runProductActionItems(RegisteredProductInsight.TYPE_FOCAL);
	}

	/**
	 * run plug-in action items for specific product
	 * @param typeFocal
	 * @throws PssInternalException
	 */
	private void runProductActionItems(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
	{
		// Unlike the other steps, action items take the proxy instead of the product's DB server,
		// and the GuiApi goes to run.
		PlugInActionItems plugInActionItems = new PlugInActionItems(m_proxy, m_technologyCode, typeFocal.getProductCode().getCode());
		plugInActionItems.run(m_guiApi);
	}
}
