/*
 * Update class that replaces product packages through a restart script. `install` stages every
 * package listed in the update manifest and transfers the packages relevant to the current server,
 * each with its ".rsa" file. It then runs the restart script in proxy mode and waits for the
 * listener to come back up. `restart` runs the same script in non-proxy mode, where a script
 * failure is not swallowed. Servers that already have the main infrastructure installed are
 * skipped.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class UpdateClassRestartStandard implements InterfaceUpdateClassRestart
	{
	private boolean m_getFromCd;
	
	public void initialize(Element parameters)
	throws PssInternalException
		{
		// A mandatory boolean parameter that selects, for both staging and file paths, whether
		// packages are taken from the CD location.
		m_getFromCd = XmlUtility.getChildTextMandatoryAsBoolean(parameters, "get-from-cd");
		}

	public void createPreActionItems(InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
		}
	
	public void install(InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
		DbServer dbServer = DbServer.loadById(utilities.getCurrentServerId(), true);
		// Returning here skips both the package replacement and the wait.
		if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbServer, false))
			{
			return;
			}
		
		replacePackages(utilities, true);
		UpdateClassUtilities utils = (UpdateClassUtilities)utilities;
		String updateId = utilities.getUpdateId();
		Update update = UpdateLoader.loadUpdate(new UpdateId(updateId));
		// The listener wait uses the restart timeout taken from the update manifest rather than a
		// fixed value.
		long timeout = update.getManifest().getI3fpRestartTimeout();
		ListenerStartupWait waiter = new ListenerStartupWait(dbServer, false, utils.getGuiApi(), true);
		waiter.waitForStartup(timeout, false);
		}
	
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
		}
	
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
		return utilities.diskSpaceStandard();
		}
		
	public void restart(InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
		replacePackages(utilities, false);
		}
	
	private void replacePackages(InterfaceUpdateClassUtilities utilities, boolean isProxy) 
	throws PssInternalException
		{
		UpdatePackages packages = getPackages(utilities, isProxy);
		DbProxy dbProxy = DbProxy.loadById(utilities.getCurrentServerProxyId(), true);
		XmlPrinter printer = new XmlPrinter(packages.toXml(true, dbProxy, m_getFromCd, isProxy));
		String input = printer.toString();
		
		try
			{
			// The script gets the package XML as its input, with a fixed timeout of 300000 ms,
			// which is five minutes.
			utilities.runExistingScriptOnCurrentServerSetupApi("in-restart-update", input, input, "IN", "FP", 300000);
			}
		catch(PssInternalException e)
			{
			// In proxy mode during `install`, a script failure is only traced, and the listener
			// wait still runs; in `restart`, the same failure is rethrown.
			if (isProxy)
				{
				SetupLogger.trace(e, "ignoring restart script error");
				}
			else
				{
				throw e;
				}
			}
		}
	
	private UpdatePackages getPackages(InterfaceUpdateClassUtilities utilities, boolean isProxy)
	throws PssInternalException
		{
		DbServer dbServer = DbServer.loadById(utilities.getCurrentServerId(), true);
		String updateId = utilities.getUpdateId();
		Update update = UpdateLoader.loadUpdate(new UpdateId(updateId));
		UpdatePackages packages = update.getManifest().getPackages();
		
		// Every package in the manifest is copied to staging, even those that the filter below
		// leaves out of the extraction list.
		for (String packageName : packages.getPackages())
			{
			utilities.packageCopyToStaging(packageName, m_getFromCd);
			}
		
		FilesHandler handler = new FilesHandler(dbServer);
		
		//restrict the packages to extract to the ones relevant to this server
		UpdatePackages packagesForExtract = new UpdatePackages(update.getId());
		for (String packageName : packages.getPackages())
			{
			// Only packages relevant to this server are extracted, and only in proxy mode are
			// their files pushed to it.
			if (UpdatePackages.isRelevant(dbServer, packageName))
				{
				packagesForExtract.addPackage(packageName);
				if (isProxy)
					{
					String localFile = UpdatePackages.getFilePath(update.getId(), m_getFromCd, packageName, dbServer.getProxy());
					handler.transferFileAlways(localFile, packageName);
					// Each package travels with a companion ".rsa" file of the same name.
					handler.transferFileAlways(localFile + ".rsa", packageName + ".rsa");
					}
				}
			}
		
		return packagesForExtract;
		}
	}
