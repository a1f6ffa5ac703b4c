package com.sydalia.insight.setup.components.types.ports;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class PortData
{
    private int m_port;
    private int m_instanceId;
    private boolean m_isWeb;

    public PortData(int port, boolean isWeb, int instanceId)
    {
        m_isWeb = isWeb;
        m_port = port;
        m_instanceId = instanceId;
    }

    public int getInstanceId()
    {
        return m_instanceId;
    }

    /**
     * Throws a ports collision error unless the two may share a port number. Sharing is allowed
     * when they belong to the same instance or when both are web ports.
     */
    public void validate(PortData usedPortData) throws PssInternalException
    {
        if (m_instanceId == usedPortData.m_instanceId)
        {
            return; // same instance - on same instance double use of the same port is allowed
        }

        if (m_isWeb && usedPortData.m_isWeb)
        {
            // web-ports can be duplicated! [port can be the same when accessible via 2 different addresses]
            return;
        }

        // The using instance is loaded only so the error can name it, its server and its
        // technology.
        DbInstance usingInstance = DbInstance.loadById(usedPortData.getInstanceId(), true);
        InfraException e = new InfraException(null,"ports collision");
        e.setErrorNumber(17549);
        e.setParameter("port", m_port);
        e.setParameter("instance-name", usingInstance.getName());
        e.setParameter("instance-server", usingInstance.getServer().getName());
        e.setParameter("instance-technology", usingInstance.getTechnology().getCode());
        throw e;
    }

}
