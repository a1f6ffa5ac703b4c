package com.sydalia.infra.sdk.core.technology.plugin;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.sdk.core.SdkActionItem;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * 
 * this class created in order to get action items of plug-in
 *
 */
public class PlugInActionItems {

	private static final String MESSAGE_CODE = "-plug-in-get-action-items";

	private String m_productCode;

	private TechnologyCode m_technologyCode;

	private DbProxy m_proxy;

	/**
	 * this function creating object of running plug-in action item and
	 * instalize some specific members
	 * 
	 * @param p_proxy
	 *            - proxy of the database
	 * @param p_technologyCode
	 *            -technology of product
	 * @param p_productCode
	 *            - product code - plug-in target
	 * @throws PssInternalException
	 */
	public PlugInActionItems(DbProxy p_proxy, TechnologyCode p_technologyCode,
			String p_productCode) throws PssInternalException {
		m_technologyCode = p_technologyCode;
		m_productCode = p_productCode;
		m_proxy = p_proxy;

	}
	/**
	 * run action items tool of plug-in, using action class
	 * and writing log messages to log file
	 * the installation server will defined and all action items will be gather
	 */
	public ActionItems run(GuiApi p_gui) throws PssInternalException {
		try {
			// The technology code travels as a single "tech_code <code>" entry in the variables
			// array handed to analyzeResult.
			String [] xmlVariables = {"tech_code " + m_technologyCode };
			// Only the FOCAL installation of the product is loaded, and its server is the one the
			// action items are analyzed against.
			DbInstallation l_installation = DbInstallation.loadByProductAndType(m_proxy, 
					RegisteredProducts.getInstance().produceProduct(m_productCode),
					InstallationCode.FOCAL, false, true);
			// Built in INSTALL mode, where plug-out uses UNINSTALL; the three nulls are passed
			// through unchanged.
			SdkActionItem l_actionItemObject = new SdkActionItem(m_proxy,
					l_installation.getProduct().getCode(), 
					InstallationCode.FOCAL.getCode(),
					l_installation.getServer().getName(),
					null,null,null,FactorySetupMode.INSTALL);
			ActionItems l_actionItems = l_actionItemObject.analyzeResult(m_productCode, MESSAGE_CODE,xmlVariables, 
					l_installation.getServer(),p_gui);

			SdkLogger.fine("output " + m_productCode + MESSAGE_CODE + ": "+ l_actionItems.getTextOldFormat(UiLanguage.DEFAULT, true));
			return l_actionItems;
		}
		catch (Exception e) {
			// Any failure, runtime ones included, comes out as an InfraException naming the
			// product.
			throw new InfraException(e, "error in getting plug-in action items for product " + m_productCode);
		}
	}
}
