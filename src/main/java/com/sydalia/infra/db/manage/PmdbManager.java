package com.sydalia.infra.db.manage;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.IOException;

/**
 * Knows whether the infrastructure tables of this node have been moved into the PMDB (the
 * performance warehouse database). Until then, requests are not routed through the PMDB tables:
 * the ready indication is a file under the install root, written once the move is done.
 */
public class PmdbManager
{
    private static final String READY_INDICATION = "./products/i3fp/db/pmdb_ready.ind";

    private static PmdbManager s_instance = new PmdbManager();

    private Boolean m_ready = null;
    private int m_proxyId = 0;

    public static PmdbManager getInstance()
    {
        return s_instance;
    }

    /**
     * The indication is read once and kept until clearCache.
     */
    public synchronized boolean isReady()
    {
        if (m_ready == null)
            m_ready = Boolean.valueOf(new File(READY_INDICATION).exists());
        return m_ready.booleanValue();
    }

    public synchronized void setReadyIndication(boolean ready) throws PssInternalException
    {
        File indication = new File(READY_INDICATION);
        try
        {
            if (ready)
            {
                indication.getParentFile().mkdirs();
                indication.createNewFile();
            }
            else
            {
                indication.delete();
            }
        }
        catch (IOException e)
        {
            throw new InfraException(e, "cannot write the pmdb ready indication " + READY_INDICATION);
        }
        m_ready = Boolean.valueOf(ready);
    }

    /**
     * The proxy this node is known by in the PMDB.
     */
    public synchronized void setProxyId(int proxyId)
    {
        m_proxyId = proxyId;
    }

    public synchronized int getProxyId()
    {
        return m_proxyId;
    }

    /**
     * The server holding the PMDB (the performance warehouse focal installation) of the proxy; a
     * null proxy means this node's proxy.
     */
    public DbServer getServer(DbProxy dbProxy) throws PssInternalException
    {
        if (dbProxy == null)
            dbProxy = new DbProxy(getProxyId(), false);
        return RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(dbProxy);
    }

    public static void updateLocalProxy(int proxyId)
    {
        getInstance().setProxyId(proxyId);
    }

    /**
     * Makes the next isReady read the indication again.
     */
    public static synchronized void clearCache()
    {
        synchronized (s_instance)
        {
            s_instance.m_ready = null;
        }
    }
}
