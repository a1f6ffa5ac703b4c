/*
 * Fixes the installation context once in the constructor: the proxy, the installation server
 * looked up by name, and the product and installation codes. A null instance name gives a plain
 * installation, and any other name gives a per-instance one; the setup mode is set on either kind.
 * Each analyzeResult call then runs a script with that context in a dummy setup process and
 * collects the action items that the process gathered. Call setHandleScriptErrors before
 * analyzeResult for the flag to take effect.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollectorDummy;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeDummy;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.string.EnhancedString;

public class SdkActionItem {

	/**
	 * The proxy is used only to look up the installation server by name.
	 */
	private DbProxy m_proxy;
	private ComponentInstallation m_componentInstallation;
	/**
	 * Defaults to true and is copied into each script that analyzeResult runs.
	 */
	private boolean m_handleErrors = true;

	public SdkActionItem(DbProxy dbProxy, String installationProduct, String installationTypeCode, String installationServerName, String instanceName, TechnologyCode instanceTechnologyCode,
			String instanceServer, SetupMode setupMode) throws PssInternalException {
		m_proxy = dbProxy;
		DbServer installationServer = DbServer.loadByProxyAndName(m_proxy, installationServerName, false, true);
		RegisteredProducts products = RegisteredProducts.getInstance();
		ProductCode productCode = products.produceProduct(installationProduct);
		InstallationCode installationCode = products.produceInstallationDynamic(installationTypeCode);
		// In the plain case instanceTechnologyCode and instanceServer are ignored.
		if (instanceName == null) {
			ComponentInstallationTypeDummy type = new ComponentInstallationTypeDummy(productCode, installationCode);
			m_componentInstallation = new ComponentInstallation(type, installationServer);
		} else {
			ComponentInstallationTypeCollectorDummy type = new ComponentInstallationTypeCollectorDummy(productCode, installationCode);
			m_componentInstallation = new ComponentInstallationPerInstance(type, installationServer, instanceTechnologyCode, instanceServer, instanceName);
		}
		m_componentInstallation.setMode(setupMode);
	}

	/**
	 * Affects only scripts run by later analyzeResult calls.
	 */
	public void setHandleScriptErrors(boolean handle) {
		m_handleErrors = handle;
	}

	public ActionItems analyzeResult(String productCode, String messageCode, String[] vars, DbServer dbServer, GuiApi guiApi) throws PssInternalException {
		ScriptInput input = new ScriptInput();
		// Each variable becomes a line with no value, so vars must not be null; an empty array
		// gives an empty input.
		for (String var : vars) {
			input.addLineWithoutValue(var);
		}
		SetupProcessDummy process = new SetupProcessDummy(guiApi);
		// The script name is the product code passed through EnhancedString.lower, followed by
		// messageCode.
		Script script = new Script(process, EnhancedString.lower(productCode) + messageCode, input, dbServer);
		script.setExpectedTimeSeconds(0);
		script.setOldStdoutFormat(true, true);
		// Ties the script to the installation context built in the constructor.
		script.setComponentInstallation(m_componentInstallation);
		script.setHandleErrors(m_handleErrors);
		script.invoke();
		ActionItems actionItems = new ActionItems();
		// With no gathered items, the empty collection created above is returned; otherwise the
		// items are copied into it and add() is called on each one.
		if (process.getActionItems().getSize() > 0) {
			actionItems.add(process.getActionItems());
			for (ActionItem item : process.getActionItems().getItems()) {
				item.add();
			}
			return actionItems;
		}
		return actionItems;
	}

}
