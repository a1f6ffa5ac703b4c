/*
 * Applies an update on the current server through InterfaceUpdateClassUtilities. install extracts
 * the Java library package on every server, then does the FOCAL-installation work and the
 * main-installation work, and finally stops and starts the listed product agents. Each branch
 * first asks isInstallationOnCurrentServer whether it applies and returns at once if not, so a
 * server may run both branches, one, or neither. initialize, createPreActionItems and rollback
 * leave everything as it is.
 */
package com.sydalia.infra.hotfix;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.zip.EnhancedZipFile;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import org.jdom.Element;

public class FocalHotfix implements InterfaceUpdateClass
{
	public static final String ID_PREFIX = "IN_901_";
	public static final String SEQUENCE = "018";
	/**
	 * Evaluates to "IN_901_018"; updatePsinInfra also uses it as the distribution folder name for
	 * the staged zip.
	 */
	public static final String ID = ID_PREFIX + SEQUENCE;
	/**
	 * Each package name ends with SEQUENCE, for example psin_javalib_ALL_018.zip.
	 */
	public static final String PACKAGE_JAVALIB = "psin_javalib_ALL_" + SEQUENCE + ".zip";
	public static final String PACKAGE_I3FP_ALL = "psin_i3fp_ALL_" + SEQUENCE + ".zip";
	public static final String PACKAGE_INI_ALL = "psin_ini_ALL_" + SEQUENCE + ".zip";
	
	@Override
	public void initialize(final Element xml) throws PssInternalException
	{		
	}

	@Override
	public void createPreActionItems(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}	
	
	@Override
	public void install(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Extracted before any installation check, so it lands on the server whichever
		// installations it holds.
		utilities.packageExtractOnCurrentServer(PACKAGE_JAVALIB, false);		
		
		// The FOCAL work runs before the main work. The agent restarts come last, so any agent
		// that restarts does so after every package of this update has been extracted.
		handleI3fp(utilities);
		handleMain(utilities);
		
		restartAgents(utilities);
	}
	
	private void handleMain(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		if(!utilities.isInstallationOnCurrentServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), RegisteredProductInfrastructure.INSTALLATION_MAIN.getCode()))
			return;		
			
		// Runs only on a server that holds the infrastructure main installation. A thrown
		// exception stops the later steps, including the agent restarts in install.
		fixUsersCase();		
		fixVmInstances();
		fixSync();
		updateTimeResync(utilities);
		updateSts(utilities);
	}
	
	private void updateSts(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Writes all three settings whatever values they held before; values are passed as
		// strings.
		utilities.registrySetValue("/registry/products/infrastructure/sts/settings/backup-max-total-files-number", "500");
		utilities.registrySetValue("/registry/products/infrastructure/sts/settings/backup-max-total-files-size", "10000000");
		utilities.registrySetValue("/registry/products/infrastructure/sts/settings/pull-max-bytes-per-interval", "50000000");
	}
	
	private void updateTimeResync(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		utilities.registrySetValue("/registry/products/infrastructure/clock/settings/leap-change-for-resync", "2000");
		utilities.registrySetValue("/registry/products/infrastructure/clock/settings/leap-check-run-every", "300000");
	}	
	
	private void fixVmInstances() throws PssInternalException
	{
		// Saves the caller's main-thread flag so the finally block can put it back, even when the
		// fix or the sync throws.
		boolean mainThread = MainThread.isMainThread();
		
		try
		{
			MainThread.setMainThread(true);
			new VcApptiersFix().doWork();
			// Runs only if doWork returns normally, so the proxies are synced after the app tier
			// changes.
			SyncProxy.syncToAllProxies(true, true, true);
		}
		finally
		{
			MainThread.setMainThread(mainThread);
		}
	}
	
	private void fixSync() throws PssInternalException
	{
		// Registers one sync file for each loaded proxy id. With no proxies, nothing is added.
		DbProxies proxies = DbProxies.loadAll(true);
		
		for(DbProxy proxy : proxies)
		{
			SyncFilesHandler.addProxyFile(proxy.getId());
		}
	}
	
	private void handleI3fp(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		if(!utilities.isInstallationOnCurrentServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode()))
			return;		
				
		utilities.packageExtractOnCurrentServer(PACKAGE_I3FP_ALL, false);
		utilities.packageExtractOnCurrentServer(PACKAGE_INI_ALL, false);
		
		// The action item is created only after both packages are extracted; a failed extraction
		// throws before this point.
		UiMessage message = new UiMessage(11100);
		message.setParameter("details", "Restart the Precise FocalPoint to complete applying the update.");
				
		utilities.actionItemCreateForCurrentServer("IN", "FP", message);
		
		// The monitoring flag update and the binary replacement happen after the restart action
		// item has been recorded.
		fixUnmonitoredInterpoint();
		updatePsinInfra(utilities);
	}
	
	private void updatePsinInfra(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// The zip name comes from the OS type, for example type X gives psin_ba_X.zip.
		String file = "psin_ba_" + utilities.getServerDetailsCurrent().getOsType() + ".zip";
		
		utilities.packageCopyToStaging(file, false);		
		
		// The staged copy is read from <distribution root>/IN_901_018/psin_ba_<os type>.zip.
		file = DistributionSource.getInstance().getFolderRoot() + "/" + FocalHotfix.ID + "/" + file;
		EnhancedZipFile zip = new EnhancedZipFile(file);
		String infra = "infra/bin/psin_infra";		
		
		// The extension check uses the OS flavor, not the OS type used in the zip name; with "WIN"
		// the entry is infra/bin/psin_infra.exe.
		if(utilities.getServerDetailsCurrent().getOsFlavor().equals("WIN"))
			infra += ".exe";
		
		// Both this folder and the target path infra are relative paths, so they resolve against
		// the process working directory.
		String folder = "temp_update";
		
		// The copy below reads from temp_update/ plus the entry path, so the extracted file has to
		// keep its path inside the folder.
		zip.extractFile(infra, folder);
		
		// retry the copy a limited number of times before giving up
		for(int i = 0;;)
		{
			try
			{
				new EnhancedFile(folder + "/" + infra).copyToFile(infra);				
				break;
			}
			catch(PssInternalException e)
			{
				// i counts failures so far. The failure that finds i at 11 is rethrown: that is
				// the twelfth failure, after 11 one-second sleeps.
				if(i > 10)
					throw e;
				
				i++;
				
				EnhancedTime.sleep(1000);
			}
		}
		
		// Reached only after a successful copy has replaced the target file.
		new LocalFilesUtility().deleteFileRecursive(folder);
	}
	
	private void fixUsersCase() throws PssInternalException
	{
		String lower;
		
		// Each user name is lowercased, for example "Admin" becomes "admin". Names that are
		// already lowercase are skipped, so only changed users are written through update().
		for(DbUser user : DbUsers.loadAll().getList())
		{
			lower = EnhancedString.lower(user.getName());
			
			if(user.getName().equals(lower))
				continue;
			
			user.setName(lower);
			user.update();
		}
	}
	
	private void fixUnmonitoredInterpoint() throws PssInternalException
	{
		// Sets rows to monitored and stamps their update time, but only rows that are not deleted,
		// have one of the three init codes and are currently unmonitored. Rows already marked 'T'
		// are untouched.
		String sql = "update PS_INLL_INSTALLATION set INLL_MONITORED = 'T', INLL_UPDATE_TIME = nowgmt() where INLL_INIT_CODE in ( 'ORSAP', 'SQSAP', 'UDSAP') and INLL_DELETED = 'F' and INLL_MONITORED = 'F'";
				
		new I3DbFreeQuery(sql).free();
	}
	
	private void restartAgents(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Restarts run in the listed order. A product without a FOCAL installation on this server
		// is skipped.
		restartAgent(utilities, RegisteredProductPw.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductForesight.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductAlertsFocal.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductInsight.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductDotNet.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductJ2ee.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductOracle.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductSqlServer.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductSybase.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductSqlServer.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductDb2.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductSap.PRODUCT_CODE);
		restartAgent(utilities, RegisteredProductWeb.PRODUCT_CODE);		
	}
	
	private void restartAgent(final InterfaceUpdateClassUtilities utilities, final ProductCode product) throws PssInternalException
	{
		if(!utilities.isInstallationOnCurrentServer(product.getCode(), InstallationCode.FOCAL.getCode()))
			return;		
		
		// Stop comes before start. If either call throws, the exception propagates and the agents
		// later in restartAgents are not restarted.
		utilities.agentStopOnCurrentServer(true, false, product.getCode(), InstallationCode.FOCAL.getCode());
		utilities.agentStartOnCurrentServer(true, false, product.getCode(), InstallationCode.FOCAL.getCode());
	}

	@Override
	public void rollback(final Throwable exception, final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
	}

	@Override
	public long getDiskSpaceRequirements(final InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		// Evaluates to 52,428,800 bytes. It is computed in int arithmetic without overflow and
		// then widened to long.
		return 50 * 1024 * 1024; // 50 MB
	}
}
