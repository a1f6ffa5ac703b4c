/*
 * Decides whether one server's listener setup must be forced to advanced mode, and blocks
 * installation when the server and port cannot be used. check() runs the listener probe once per
 * request, records whether the server is blocked and whether a listener is already up, and in
 * non-GUI mode turns a stored error into an exception. The probe also searches installed servers,
 * first on the current proxy and then on all proxies, for the same machine and port recorded under
 * another name or proxy. The install user and password entries read isBlockFields() through
 * getEntry to disable their fields.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerCheckMainAndProxy;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryServerForceAdvanced extends CollectionEntryForceAdvanced
{
    private String m_prefix;
    private ServerEntryUtil m_util;
    /**
     * Set when the checker refuses installation or the same server is found installed elsewhere;
     * isEnabled returns its negation.
     */
    private boolean m_isBlocked;
    /**
     * True when a listener answered, or when setup runs on the server itself; it can stay true
     * while a later duplicate search blocks.
     */
    private boolean m_isAlreadyHasListener;
    /**
     * A marker object identifying this entry's check in the per-request invocation bookkeeping.
     */
    private Object m_invokedIndication = new Object();
    /**
     * The UiMessage explaining a block; it is reset at the start of each probe.
     */
    private UiMessage m_error;
    
    //C'tor
    public EntryServerForceAdvanced(SetupProcess setupProcess, String prefix, String existParameter) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        // Setup mode is in scope because check skips the probe during uninstall.
        this.addScope("setup-mode");
        
        m_prefix = prefix;
        m_util = new ServerEntryUtil(m_prefix, existParameter);
        m_util.handleScope(this);
    }

    //Overridden
    @Override
    protected boolean isScopeExist(boolean isMandatory) throws PssInternalException
    {
        if (!m_util.isScopeExists(this, "server-machine-port-", isMandatory))
            return false;

        return super.isScopeExist(isMandatory);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected String getForceAdvancedText() throws PssInternalException
    {
        // When both flags are set, the listener message 17678 below replaces the blocked message
        // 17629, since it is assigned later.
        UiLanguage language = new UiLanguage(getParameters());
        UiMessage message = null;
        
        if (m_isBlocked)
        {
            message = new UiMessage(17629);
            if (m_error != null)
                message.setParameter("error", m_error.getText(language, false));
        }
        
        if (m_isAlreadyHasListener)
            message = new UiMessage(17678);
        
        // Neither condition holds, so no advanced-mode text is shown.
        if (message == null)
            return "";

        //update data
        String serverName = getParameters().getParameterValue(m_prefix + "-server-machine-name", true);
        int port = m_util.getServerPort(this);
        message.setParameter("server", serverName);
        message.setParameter("port", port);
        return message.getText(language, false);
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // isEnabled triggers the check, so asking for the state can run the network probe.
        check();
        return !m_isBlocked;
    }
    
    /**
     * Cached per request through m_invokedIndication: repeated calls from isEnabled,
     * isForceAdvancedRequired and isListenerUp in one request probe once.
     */
    private void check() throws PssInternalException
    {
        //installed on the server - treat as having a listener
        if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
        {
            // When setup runs on this server it counts as having a listener, and m_isBlocked is
            // left as it was.
            m_isAlreadyHasListener = true;
            return;
        }
        
        //same request - don't re-check
        if (isInvokedInThisRequest(m_invokedIndication))
            return;
        
        //not needed for uninstall
        if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL))
            return;
        
        //logic
        checkWorker();
        
        //throw exception if needed
        if (!GuiApi.isGuiMode(getSetupProcess().getGuiApi()))
        {
            // Without a GUI the block cannot be shown as text, so a stored error becomes an
            // exception; the request flag is set only after this, so a failing check runs again on
            // the next call.
            if (m_error != null)
            {
                InfraException infraException = new InfraException(null, "Cannot install using these parameters. Make sure sure the listener is up and running, and can be reached from the FocalPoint. Also make sure the server name you have supplied is correct.");
                infraException.setUiMessage(m_error);
                throw infraException;
            }
        }
        
        //update flag
        setInvokedInThisRequest(m_invokedIndication);
    }

    private void checkWorker() throws PssInternalException
    {
        DbProxy proxy = getSetupProcess().getProxy();
        String serverName = m_util.getServerFullName(this);
        int port = m_util.getServerPort(this);
        
        // Cleared first so an error from an earlier probe does not linger once the server passes.
        m_error = null;
        // Records in the shared ProxyServersBelonging instance that this server and port belong to
        // the current proxy.
        ProxyServersBelonging.getInstance().addProxyIdByServerAndPort(proxy.getId(), serverName, port);
        
        ServerCheckMainAndProxy checker = new ServerCheckMainAndProxy(proxy, serverName, port);
        // "listener-running" defaults to false; its negation is passed to the checker.
        boolean isMandatoryLocal = getParameters().getParameterValueAsBooleanWithDefault("listener-running", false);
        m_isBlocked = !checker.isOkForInstallation(!isMandatoryLocal);

        //blocked
        if (m_isBlocked)
        {
            // Keeps the checker's reason and skips the duplicate search, since the server is
            // already blocked.
            m_error = checker.getLastError();
            m_isAlreadyHasListener = false;
            return;
        }
        
        //server detected as down
        if (checker.isDetectedDown())
        {
            //can't say now if has listener
            m_isAlreadyHasListener = false;
            
            //the listener is required to be running
            if (isMandatoryLocal)
            {
                InfraException infraException = new InfraException(null, "cannot connect to the listener");
                infraException.setUiMessage(m_error);
                throw infraException;
            }
        }
        else
        {
            //listener is up
            m_isAlreadyHasListener = true;
        }
        
        //verify not installed as another name, first on this proxy, then on all proxies
        if (!verifyNotAlreadyInstalledAsAnotherName(proxy, checker.isDetectedDown()))
            return;
        
        // The search across all proxies runs only if the search on the current proxy found no
        // conflict.
        if (!verifyNotAlreadyInstalledAsAnotherName(null, checker.isDetectedDown()))
            return;
    }
    
    /**
     * Returns false and sets m_isBlocked and m_error when a conflicting server is found; a null
     * proxy means every proxy is searched. The locator gets short and full name, port, whether the
     * server is up, and the proxy.
     */
    private boolean verifyNotAlreadyInstalledAsAnotherName(DbProxy pqp, boolean isServerDown) throws PssInternalException
    {
        //must not already be installed as another name
        String shortServerName = m_util.getServerName(this);
        String fullServerName = m_util.getServerFullName(this);
        int port = m_util.getServerPort(this);
        ServerLocator locator = new ServerLocator(shortServerName, fullServerName, port, !isServerDown, false, true, false, pqp);
        DbServer existingServer = locator.locate();
        
        //ok - not installed
        if (existingServer == null)
            return true;
        
        // Across all proxies a match is fine if it uses another port or sits on the setup's own
        // proxy; for example, port 5000 against an existing 5001 passes.
        if (pqp == null)
        {
            //flow for all proxies
            //
            //ok - installed as different port
            if (existingServer.getPort() != port)
                return true;
            
            //ok - the existing server is on the same pqp that we are beeing installed with
            if (existingServer.getProxy().equals(getSetupProcess().getProxy()))
                return true;
        }
        else
        {
            //only for the current pqp only
            //
            //ok - installed with same name we go for
            if (existingServer.getName().equals(shortServerName))
                return true;
        }
        
        //already installed as another name or on another proxy - block
        m_isBlocked = true;
        // 17631 reports a server and port taken on another proxy, 17630 a server taken under
        // another name on this proxy.
        if (pqp == null)
            m_error = new UiMessage(17631, "server and port installed on different node");
        else
            m_error = new UiMessage(17630, "server installed as another name");
        
        m_error.setParameter("name", shortServerName);
        m_error.setParameter("exist", existingServer.getName());
        m_error.setParameter("port", port);
        // The alias names the proxy of the existing server, which helps the user find the
        // conflicting install.
        m_error.setParameter("proxy", existingServer.getProxy().getAlias());
        return false;
    }
    
    @Override
    protected boolean isForceAdvancedRequired() throws PssInternalException
    {
        // Advanced mode is forced when the server is blocked or already has a listener.
        check();
        
        if (m_isBlocked)
            return true;
        
        if (m_isAlreadyHasListener)
            return true;
        
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        // The base field gets a "-" added before the helper appends this server's part.
        return m_util.getRequiredField(this, super.getRequiredField() + "-");
    }
    
    public boolean isBlockFields() throws PssInternalException
    {
        // Lets the install user and password entries disable their fields under the same
        // conditions that force advanced mode.
        return isForceAdvancedRequired();
    }
    
    public boolean isListenerUp() throws PssInternalException
    {
        // Runs the cached check so the answer reflects the probe of this request.
        check();
        return m_isAlreadyHasListener;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        // High priority so this entry's probe runs before the field entries that depend on it.
        return CollectionEntryPriority.HIGH;
    }

    //util
    public static EntryServerForceAdvanced getEntry(CollectionEntry current, ServerEntryUtil util) throws PssInternalException
    {
        // Matches by short server name, so each server prefix has its own force-advanced entry.
        String name = util.getServerName(current);
        for (CollectionEntry entry : current.getEntries().getAllEntriesByClass(EntryServerForceAdvanced.class))
        {
            EntryServerForceAdvanced forceAdvanced = (EntryServerForceAdvanced) entry;
            if (name.equals(forceAdvanced.m_util.getServerName(forceAdvanced)))
                return forceAdvanced;
        }
        
        // Throws when no force-advanced entry has this server name.
        throw new InfraException(null, "server " + name + "entry not found");
    }
}
