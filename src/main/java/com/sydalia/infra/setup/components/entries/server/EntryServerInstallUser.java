/*
 * Optional entry detecting one server's install user. It needs the server port in scope and is
 * disabled while the matching force-advanced entry blocks fields, that is when it is blocked or a
 * listener is already up.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerInstallUser extends CollectionEntryDetectOneField
{
    /**
     * Builds the per-server key and finds the force-advanced entry for the same server.
     */
    private ServerEntryUtil m_util;
    
    //C'tor
    public EntryServerInstallUser(SetupProcess setupProcess, String prefix, String existParameter) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        
        m_util = new ServerEntryUtil(prefix, existParameter);
        m_util.handleScope(this);
    }

    //Overridden
    @Override
    protected boolean isScopeExist(boolean isMandatory) throws PssInternalException
    {
        // Port scope is checked first; missing it makes the entry out of scope.
        if (!m_util.isScopeExists(this, "server-machine-port-", isMandatory))
            return false;

        return super.isScopeExist(isMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Never mandatory, so setup can continue without an install user.
        return false;
    }
    
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        // User field key with this server's suffix.
        return m_util.getRequiredField(this, "server-machine-install-user-");
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        //block for duplicate server on same port
        EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
        // A blocked server or a running listener disables the field, with the same rule as the
        // password entry.
        if (forceAdvanced.isBlockFields())
            return false;
        
        // Otherwise the detector's own enablement rules apply.
        return super.isEnabled();
    }
}
