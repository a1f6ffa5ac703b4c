/*
 * Runs the sync step of a setup process inside a GUI wrapper that offers retry and ok, and offers
 * ignore only when a registry setting allows it. doUnsafeProcess calls SyncProxy.syncToProxy for
 * the process's proxy, asks that proxy to copy the general sync files, then calls syncToProxy
 * again with the flags changed. A failure becomes an InfraException unless the registry setting
 * "ignore-sync-errors" is true, in which case it is only traced.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

public class SyncWrapper extends GuiInteractiveWrapperStandardLog
{
    public static final String REGISTRY_IGNORE_SYNC = "ignore-sync-errors";
    private SetupProcess m_process;

    public SyncWrapper(SetupProcess             process) throws PssInternalException
    {
        super(process.getGuiApi(), SetupLogger.getLogger());
        m_process = process;
        setIncludeSkip(false);
        setIncludeAbort(false);
        setIncludeRetry(true);
        setIncludeOk(true);
        // Ignore is offered only when "general-add-ignore" is true in the registry.
        setIncludeIgnore(allowIgnoreButton());
    }

    private boolean allowIgnoreButton() throws PssInternalException
    {
        if(SetupRegistrySettings.getInstance().getSettingBoolean("general-add-ignore"))
            return true;
        return false;
    }

    protected void doUnsafeProcess() throws PssInternalException
    {
        int proxyId = m_process.getProxy().getId();
        try
        {
            boolean full=false;
            // Full sync is used only for an app-tier process whose recovered instance id is
            // non-null.
            if(m_process instanceof SetupProcessAppTier && EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(m_process.getParameters()) != null)//if we have a recovered instance we run full sync
            	full=true;
        	
            // The order matters: first call, copy request, then the second call for the remaining
            // tables; a failure in any one skips the rest.
            SyncProxy.syncToProxy(proxyId,true,false,full,false,true);
            handleSyncFiles();
            SyncProxy.syncToProxy(proxyId,false,true,full,true,false);// sync other tables
        }
        catch(PssInternalException ex)
        {
            if(!SetupRegistrySettings.getInstance().getSettingBoolean(REGISTRY_IGNORE_SYNC))
                throw new InfraException(ex,"error in sync");
            SetupLogger.trace(ex,"ignoring sync error");
        }
    }

    /** Requests the proxy to install the general sync files. */
    private void handleSyncFiles() throws PssInternalException
    {
        handleSyncFiles(m_process.getProxy());
    }

    /** Requests the proxy to install the general sync files. */
    public static void handleSyncFiles(DbProxy dbProxy) throws PssInternalException
    {
        // For example, proxy 4 gives "/proxy/4", the same handler and alias form that
        // SyncSingleTable uses.
        String alias = "/proxy/" + dbProxy.getId();
        Requestor r = new Requestor("in-sync-handler", alias);
        r.addRequest("copy-general-files");
        r.sendRequests();
    }

    /**
     * Choosing ignore only traces the error, so the step continues.
     */
    protected void handleSkipIgnore(PssInternalException ex) throws PssInternalException
    {
        SetupLogger.trace(ex,"error ignored");
    }
}
