package com.sydalia.infra.sdk.core.technology.plugout;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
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

import java.util.HashSet;

/**
 * 
 * this class created in order to get action items of plug-out
 *
 */
public class PlugOutActionItems {

	private static final String MESSAGE_CODE = "-plug-out-get-action-items";

	private String m_productCode;

	private TechnologyCode m_technologyCode;
	
	/**
	 * Optional. When null, every proxy from DbProxies is queried; when set, only this server's
	 * proxy is queried and this server is the analysis target.
	 */
	private DbServer m_server ;

	/**
	 * this function creating object of plug-out start action
	 * and initalize some specific members
	 * 
	 * @param p_technologyCode
	 *            -technology of product
	 * @param p_productCode
	 *            - product code - plug-out target
	 */
	public PlugOutActionItems(TechnologyCode p_technologyCode, String p_productCode) {
		m_technologyCode = p_technologyCode;
		m_productCode = p_productCode;
	}
	
	public PlugOutActionItems(TechnologyCode p_technologyCode, String p_productCode, DbServer p_server) {
		m_technologyCode = p_technologyCode;
		m_productCode = p_productCode;
		m_server = p_server;
	}
	
	/**
	 * this function started running plug-out action items
	 * within safe mode
	 * bring action items of plug-out, including action items from all servers that has this product
	 * or for the specific server if it is set
	 * @param p_gui
	 * @param p_isSafe
	 * @return
	 * @throws PssInternalException
	 */
	public ActionItems runSafe (GuiApi p_gui,boolean p_isSafe) throws PssInternalException {
		try {
			// A set, so proxies equal to each other are run only once.
			HashSet<DbProxy> l_proxiesList = new HashSet<DbProxy>();
			if (m_server!=null)
				l_proxiesList.add(m_server.getProxy());
			else
				l_proxiesList.addAll(DbProxies.loadAll(true));
			// Results from all proxies are merged. A proxy that fails adds an empty list instead
			// of stopping the loop.
			ActionItems l_summaryItems = new ActionItems();
			for(DbProxy l_proxy : l_proxiesList)
				l_summaryItems.add(runOnProxy( l_proxy, p_gui, p_isSafe));
			return l_summaryItems;
		}
		catch (Exception e) {
			// Reached only by failures outside runOnProxy, such as loading the proxies.
			throw new InfraException(e, "error in getting plug-out action items for product" + m_productCode);
		}
	}
	
	/**
	 * run action items tool of plug-out on the given proxy, using action class
	 * and writing log messages to log file
	 * the installation server will defined and all action items will be gather
	 * errors are logged and an empty list is returned
	 */
	private ActionItems runOnProxy(DbProxy p_proxy, GuiApi p_gui, boolean p_isSafe) throws PssInternalException {
		try {
			String [] xmlVariables = {"tech_code " + m_technologyCode };
			DbInstallation l_installation = DbInstallation.loadByProductAndType(p_proxy, 
					RegisteredProducts.getInstance().produceProduct(m_productCode),
					InstallationCode.FOCAL, false, true);
			// Built in UNINSTALL mode with the installation server's name, even when m_server
			// later replaces the analysis target.
			SdkActionItem l_actionItemObject = new SdkActionItem(p_proxy,
					l_installation.getProduct().getCode(), 
					InstallationCode.FOCAL.getCode(),
					l_installation.getServer().getName(),
					null,null,null,FactorySetupMode.UNINSTALL);
			DbServer l_server =l_installation.getServer();
			// An explicit server overrides the installation server for the analysis.
			if(m_server != null)
				l_server = m_server;
			
			// Safe mode passes false here, and unsafe mode passes true.
			l_actionItemObject.setHandleScriptErrors(!p_isSafe);
			ActionItems l_actionItems = l_actionItemObject.analyzeResult(m_productCode, MESSAGE_CODE,xmlVariables, 
					l_server,p_gui);

			SdkLogger.fine("output " + m_productCode + MESSAGE_CODE + ":"+ l_actionItems.getTextOldFormat(UiLanguage.DEFAULT, true));
			return l_actionItems;
		}
		catch (Throwable e) {
			InfraException l_infraException = new InfraException(e, "error in getting plug-out action items for product" + m_productCode);
			SdkLogger.getLogger().fine("Ignoring Error",l_infraException);
			return new ActionItems();
		}
	}
}
