/*
 * Checks, during parameter collection, that the alerts focal choice fits the other components. If
 * "component-still-active" is true, every check is skipped. When "install-alerts" is true, an
 * explicit "install-pw" of false is reported through provideError. When "install-alerts" is false,
 * each existing alerts point installation on the proxy must be one the point setup handler removes
 * with the framework, or an InfraException stops setup.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.alerts.setup.components.ProductSetupHandlerAlertsPoint;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

public class EntryAlertsFocalRequiredComponents extends EntryRequiredComponent
{
	public EntryAlertsFocalRequiredComponents(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);

		addScope("install-pw");
		addScope("install-alerts");
		addScope("detected-proxy-id");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The default of false means the checks run unless the parameter is present and true.
		if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
		{
			return;
		}
		
		// Each branch ends the entry by throwing or reporting an error only on a conflict;
		// otherwise execute just returns.
		boolean install = getParameters().getParameterValueAsBoolean("install-alerts", true);
		if (install)
		{
			checkPwExists();
		}
		else
		{
			checkAlertsPointsUninstalled();
		}
	}

	private void checkAlertsPointsUninstalled() throws PssInternalException
	{
		// Loads the alerts point installations registered under the current proxy.
		LinkedList<DbInstallation> installations = DbInstallations.loadByProxyAndType(getSetupProcess().getProxy(), RegisteredProductAlertsPoint.INSTALLATION_POINT, true);
		for (DbInstallation installation : installations)
		{
			// Installations removed together with the framework are no obstacle. The first one
			// that is not aborts the loop with an exception.
			if (ProductSetupHandlerAlertsPoint.needToUninstallAsPartOfFramework(installation))
			{
				continue;
			}
			
			// The message names the alerts focal being removed and the product, installation type
			// and server of the point that still depends on it.
			UiMessage uimsg = new UiMessage(17626);
			uimsg.setParameter("uninstalled-product", RegisteredProductAlertsFocal.PRODUCT_CODE.getCode());
			uimsg.setParameter("uninstalled-installation", InstallationCode.FOCAL.toString());
			uimsg.setParameter("depend-product", installation.getProduct().getCode());
			uimsg.setParameter("depend-installation", installation.getType().getCode());
			uimsg.setParameter("depend-server", installation.getServer().getName());
			throw new InfraException(uimsg);
		}
	}

	private void checkPwExists() throws PssInternalException
	{
		boolean install = getParameters().getParameterValueAsBoolean("install-alerts", true);
		if (install)
		{
			// Only an explicit false blocks: with install-pw true, nothing is reported.
			boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", true);
			if (!installPw)
			{
				// Reports the pw focal type and the alerts focal type, so the error ties the
				// missing pw focal to the alerts focal.
				provideError(RegisteredProductPw.TYPE_FOCAL, RegisteredProductAlertsFocal.TYPE_FOCAL);
			}
		}
	}
}
