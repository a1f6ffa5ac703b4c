/*
 * Installs and uninstalls the alerts point component by running named scripts on its server, and
 * does nothing on Unix servers. On install, "pu-pnt-start" runs only for a new installation or a
 * relocation. If the script fails, the error is logged and turned into an action item telling the
 * user to create the service by hand, so setup continues. Uninstall runs the uninstall script and
 * then its action-items script, both with the same server_name input. The time estimates use the
 * same Unix and existing-installation tests.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerAlertsPoint extends InstallerComponent
{
	public InstallerAlertsPoint(SetupProcess setupProcess, ComponentInstallation inst) throws PssInternalException
	{
		super(setupProcess, inst);
	}

	/**
	 * Returns false on Unix. When a point installation already exists on this server, it returns
	 * true only in RELOCATE mode. In all other cases it returns true. For example, an existing
	 * installation with mode NONE gives false, and a new installation gives true.
	 */
	private boolean isRunInstallRequired() throws PssInternalException
	{
		if (isUnix())
		{
			return false;
		}

		if (isInstallationExist())
		{
			// this is either upgrade or relocation.
			// in relocation we want to run the script.
			// in upgrade we do not want to run the script.
			ServerOperationMode serverOperationMode = ServerOperationMode.produce(getParameters());
			if (!serverOperationMode.equals(ServerOperationMode.RELOCATE))
			{
				// we are issuing upgrade
				return false;
			}
		}

		return true;
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		if (!isRunInstallRequired())
		{
			return;
		}

		try
		{
			// The script needs no input, so null is passed. The two booleans are passed as is.
			runScriptOnComponentServer("pu-pnt-start", null, true, false);
		}
		catch (PssInternalException e)
		{
			// the try/catch is required to issue action item.
			SetupLogger.trace(e, "error in alerts point install - ignore and issue action items");
			
			// The message carries a fallback text with the server name and the command to run from
			// the i3 root. The server name is also set as the "server_machine" parameter.
			UiMessage action = new UiMessage(11358, "Log on to server " + getComponentInstallation().getServer().getName() + ". Make sure that the Services window is closed "
					+ "and run the following command from the i3 root: " + ".\\products" + "\\pulsepoint\\install\\pspu_create_service.bat");
			action.setParameter("server_machine", getComponentInstallation().getServer().getName());
			ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), action);
			// Adding the item to the process list, instead of rethrowing, lets setup finish and
			// shows the manual step to the user.
			getSetupProcess().getActionItems().add(actionItem);
		}
	}

	@Override
	public void doUninstall() throws PssInternalException
	{
		// Unix servers skip both uninstall scripts, which matches an uninstall estimate of 0.
		if (isUnix())
		{
			return;
		}

		ScriptInput scriptInput = new ScriptInput();
		// The same input object is reused by both scripts, so both receive the server name.
		scriptInput.addLine("server_name", getComponentInstallation().getServer().getName());
		runScriptOnComponentServer("pu-pupnt-uninstall", scriptInput, true, false);
		// This call differs from the previous one only in the script id and in a last argument of
		// true.
		runScriptOnComponentServer("pu-pupnt-uninstall-action-items", scriptInput, true, true);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// NA
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		if (isUnix())
		{
			return 0;
		}
		// This test checks only for an existing installation and ignores the server operation
		// mode.
		if (isInstallationExist())
		{
			// 0 is because the install is happening during upgrade.
			return 0;
		}

		// These values are the only nonzero estimates: 5 for a new Windows install and 10 for a
		// Windows uninstall.
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		if (isUnix())
		{
			return 0;
		}

		return 10;
	}

	private boolean isUnix() throws PssInternalException
	{

		ComponentInstallation componentInstallation = getComponentInstallation();

		// The check compares the OS flavor with a new OsFlavorUnix instance, so the result depends
		// on OsFlavorUnix's equals.
		if (componentInstallation.getServer().getOsFlavor().equals(new OsFlavorUnix()))
		{
			return true;
		}

		return false;
	}

	private boolean isInstallationExist() throws PssInternalException
	{
		ComponentInstallation componentInstallation = getComponentInstallation();

		// Looks up an alerts point installation on this component's server. Any non-null result
		// counts as existing, and the two false flags are passed as is.
		DbInstallation installation = DbInstallation.loadByServerProductAndType(componentInstallation.getServer(), RegisteredProductAlertsPoint.PRODUCT_CODE, RegisteredProductAlertsPoint.INSTALLATION_POINT, false, false);

		if (installation == null)
		{
			return false;
		}

		return true;
	}

}
