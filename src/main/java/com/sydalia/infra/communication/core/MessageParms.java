package com.sydalia.infra.communication.core;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.communication.CommunicationException;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Settings of one service id. The built-in entries of StaticListenerEntries are registered on the
 * first use; an id they do not hold is read from its product's entries file. Found settings are
 * kept until clearCache.
 */
public class MessageParms {
    private static final String STATIC_ENTRIES = "com.sydalia.infra.communication.core.StaticListenerEntries";
    private static HashMap<String, MessageParmsData> m_entries = null;
    private MessageParmsData m_data;

    public MessageParms(String msgCode) throws CommunicationException {
        m_data = getData(msgCode);
    }

    private static synchronized MessageParmsData getData(String msgCode) throws CommunicationException {
        if (m_entries == null)
            loadStaticEntries();
        MessageParmsData data = m_entries.get(msgCode);
        if (data == null) {
            data = new MessageParmsData(msgCode);
            data.load();
            m_entries.put(msgCode, data);
        }
        return data;
    }

    /**
     * StaticListenerEntries names every handler class of the product, so it is reached by name:
     * the communication layer does not need the handlers to build. A failed load leaves no static
     * entry behind and is tried again after clearCache; the entries files answer meanwhile.
     */
    private static void loadStaticEntries() {
        m_entries = new HashMap<String, MessageParmsData>();
        try {
            Class.forName(STATIC_ENTRIES).getMethod("loadEntries").invoke(null);
        }
        catch (Throwable e) {
            m_entries.clear();
            new CommunicationLogger(null).logFine("cannot load the static listener entries", e);
        }
    }

    public static synchronized void clearCache() {
        m_entries = null;
    }

    /**
     * Called by StaticListenerEntries.loadEntries, which runs under this class's lock.
     */
    static void addEntryNotSynchronized(String msgCode, MessageParmsData data) {
        m_entries.put(msgCode, data);
    }

    public String getAction() {
        return m_data.getAction();
    }

    public String getClassName() {
        return m_data.getClassName();
    }

    public Element getCmdParms() {
        return m_data.getCmdParms();
    }

    public boolean isAutoFlush() {
        return m_data.isAutoFlush();
    }

    public boolean isClearTextAllowed() {
        return m_data.isClearTextAllowed();
    }

    public boolean isLookup() {
        return m_data.isLookup();
    }

    public String getLookupServer() {
        return m_data.getLookupServer();
    }

    public boolean isTraceSet() {
        return m_data.isTraceSet();
    }

    public boolean isTraceOn() {
        return m_data.isTraceOn();
    }

    public boolean isTraceRequest() {
        return m_data.isTraceRequest();
    }

    public boolean isTraceResponse() {
        return m_data.isTraceResponse();
    }
}
