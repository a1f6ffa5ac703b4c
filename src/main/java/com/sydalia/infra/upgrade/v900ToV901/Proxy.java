/*
 * Updates the i3fp proxy on servers that do not have the main infrastructure product. On such a
 * server, install unpacks the basic agent and proxy packages, runs a light restart script, and
 * then waits for the listener to start. Its two static helpers are also used by Main, which calls
 * the full restart variant.
 */
package com.sydalia.infra.upgrade.v900ToV901;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class Proxy implements InterfaceUpdateClass {
	@Override
	public void initialize(Element hints) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		DbServer ds = DbServer.loadById(updateUtil.getCurrentServerId(), true);
		// Servers with the main product skip this step entirely.
		if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(ds, false)) {
			return;
		}
		Ba.extractBaFiles(updateUtil, true);
		extractProxyFiles(updateUtil, true);
		// A failing restart script is only traced, so the listener wait below still runs.
		try {
			restartI3fp(updateUtil, false);
		} catch (Exception e) {
			SetupLogger.trace(e, "ignoring restart script error");
		}
		new ListenerStartupWait(ds, false, null, true).waitForStartup();
	}

	public static void extractProxyFiles(InterfaceUpdateClassUtilities updateUtil, boolean copyNeeded) throws PssInternalException {
		updateUtil.packageExtractOnCurrentServer("psin_i3fp_ALL.zip", copyNeeded);
		updateUtil.packageExtractOnCurrentServer("psin_ini_ALL.zip", copyNeeded);
		// For OS flavor F, this unpacks psin_i3fp_F.zip, using the INSTALL event type.
		String flavor = updateUtil.getServerDetailsCurrent().getOsFlavor();
		updateUtil.packageExtractOnCurrentServer("psin_i3fp_" + flavor + ".zip", copyNeeded, FileExtractEventType.INSTALL);
	}

	public static void restartI3fp(InterfaceUpdateClassUtilities updateUtil, boolean full) throws PssInternalException {
		// The root element only wraps the hints, which stay empty unless full is true.
		Element xml = new Element("dummy");
		if (full) {
			// The GUI_ASD file name is appended to the folder string directly, without adding a
			// separator.
			String productFolderForUpdate = DistributionSource.getInstance().getFolderUpdate("IN_901_001_1");
			xml.addContent(new Element("package").setText(productFolderForUpdate + Main.GUI_ASD));
		}
		String hints = new XmlPrinter(xml).toString();
		int timeout = 300000;
		if (full) {
			// Both paths use the same timeout and pass the same hints string twice; only the
			// script they run differs.
			updateUtil.runUpdateScriptOnCurrentServerSetupApi("01", hints, hints, "IN", "FP", timeout);
		} else {
			updateUtil.runExistingScriptOnCurrentServerSetupApi("in-restart-update", hints, hints, "IN", "FP", timeout);
		}
	}

	@Override
	public void rollback(Throwable t, InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities updateUtil) throws PssInternalException {
		return 0;
	}
}
