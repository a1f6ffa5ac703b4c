/*
 * Runs a proxy's sync as an interactive setup step, so its errors surface through the GUI wrapper
 * with retry and ok buttons. doUnsafeProcess first syncs toward the proxy, then asks the proxy to
 * copy general files, then runs a second sync call. A PssInternalException from any of these calls
 * stops the later ones. The error is then either traced and dropped or wrapped in an
 * InfraException, depending on a registry setting.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.sync.SyncProxy;

public class SyncWrapper extends GuiInteractiveWrapperStandardLog
{
	public static final String REGISTRY_IGNORE_SYNC = "ignore-sync-errors";
	private SetupProcess m_process;

	public SyncWrapper(SetupProcess process) throws PssInternalException
	{
		super(process.getGuiApi(), SetupLogger.getLogger());

		m_process = process;

		// init messages button
		setIncludeSkip(false);
		// Skip and abort are always hidden, and retry and ok are always shown; only the ignore
		// button depends on the registry.
		setIncludeAbort(false);

		//set show/not show buttons
		setIncludeRetry(true);
		setIncludeOk(true);
                
                boolean allowIgnore = allowIgnoreButton();
                setIncludeIgnore(allowIgnore);

	}
        
  private boolean allowIgnoreButton() throws PssInternalException
  {
    // Returns the registry boolean "general-add-ignore" as is.
    if (SetupRegistrySettings.getInstance().getSettingBoolean("general-add-ignore"))
    {
      return true;
    }
    return false;
  }

	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		int proxyId = m_process.getProxy().getId();
		
		try
                {
                    //sync to proxy / proxy to all
                    boolean full = false;
                    // A full sync is used only for tier setup processes that carry a recovered
                    // instance id; every other process gets the non-full sync.
                    if (m_process instanceof SetupProcessTier
                            && EntryTierRecoveredInstanceIdValidate.getRecoveredInstanceId(m_process.getParameters())!=null)
                        full=true;
                    // The three calls run in this order, so the general files are requested only
                    // after the first sync succeeds.
                    SyncProxy.syncToProxy(proxyId, true, false, full, false, true);
                    handleSyncFiles();
                    SyncProxy.syncToProxy(proxyId, false, true, full, true, false);
                }
                catch (PssInternalException e)
                {
                  // When ignore-sync-errors is true, the step ends normally after tracing the
                  // error; otherwise the error is wrapped and rethrown.
                  if (SetupRegistrySettings.getInstance().getSettingBoolean(REGISTRY_IGNORE_SYNC))
                  {
                    SetupLogger.trace(e,"ignoring sync error");
                  }
                  else
		  {
                    throw new InfraException(e, "error in sync");
                  }
                }
	}
        
  private void handleSyncFiles() throws PssInternalException 
  {
    handleSyncFiles(m_process.getProxy());
  }

  /**
   * Static so any caller with a DbProxy can trigger it; it sends one data-less copy-general-files
   * request to the proxy's in-sync-handler at "/proxy/<id>".
   */
  public static void handleSyncFiles(DbProxy dbProxy) throws PssInternalException
  {
    //request copy of general files
    String alias = "/proxy/" + dbProxy.getId();

    Requestor requestor = new Requestor("in-sync-handler", alias);
    requestor.addRequest("copy-general-files");

    requestor.sendRequests();
  }

	@Override
	protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
	{
            // Ignoring an error only writes a trace entry and performs no other handling.
            SetupLogger.trace(e,"error ignored");
            return;
	}
}
