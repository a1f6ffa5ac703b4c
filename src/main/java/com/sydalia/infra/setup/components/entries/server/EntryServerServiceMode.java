/*
 * Detects or asks for one server's service authentication mode as a choice from a list, under the
 * key ServerEntryUtil derives from server-machine-service-authentication-mode-. getList offers the
 * string forms of LOCAL_SYSTEM and USER, in that order, and isDefaultMustBeFromList returns true.
 * handleDefaults sets LOCAL_SYSTEM only when the util loads no changed-server-name default, and
 * then always calls the base handleDefaults.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

/**
 * How the listener service runs on Windows: as the local system or as a user. A new server runs as the local system.
 */
public class EntryServerServiceMode extends CollectionEntryDetectList
{
    private ServerEntryUtil m_util;

    public EntryServerServiceMode(SetupProcess setupProcess, String prefix, String existsParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-service-authentication-mode-");
    }

    @Override
    protected List<String> getList() throws PssInternalException
    {
        // A fresh list is built on each call, so callers may change it without affecting later
        // calls.
        LinkedList<String> list = new LinkedList<String>();
        list.add(ServiceAuthenticationMode.LOCAL_SYSTEM.toString());
        list.add(ServiceAuthenticationMode.USER.toString());
        return list;
    }

    @Override
    protected boolean isDefaultMustBeFromList()
    {
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        if (!m_util.loadDefaultForChangedServerName(this, "server-machine-service-authentication-mode-"))
        {
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-service-authentication-mode-"),
                    ServiceAuthenticationMode.LOCAL_SYSTEM.toString());
        }
        // Runs on both branches after the default is in place, so the base class sees either the
        // carried-over value or LOCAL_SYSTEM.
        super.handleDefaults();
    }
}
