/*
 * Decides whether a server and port are ready for installation. It delegates to ServerCheck when
 * the given proxy has the same id as the main infrastructure's proxy, and to ServerCheckOnProxy
 * otherwise. After each isOkForInstallation call, the delegate's last error and down flag are
 * copied here, so getLastError and isDetectedDown reflect only the latest check and keep their
 * defaults before any check. verifyOkForInstallation runs the same check but throws instead of
 * returning false.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Checks a server for installation from where its proxy runs: on this, the main, server when the
 * proxy is the main's own, otherwise on the proxy.
 */
public class ServerCheckMainAndProxy
{
    private DbProxy m_proxy;
    private String m_serverFullName;
    private int m_port;
    private UiMessage m_lastError;
    private boolean m_serverDown;

    public ServerCheckMainAndProxy(DbProxy proxy, String serverFullName, int port)
    {
        m_proxy = proxy;
        m_serverFullName = serverFullName;
        m_port = port;
    }

    private boolean isMainProxy() throws PssInternalException
    {
        return RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() == m_proxy.getId();
    }

    public boolean isOkForInstallation(boolean isBeforeBaInstalled) throws PssInternalException
    {
        boolean result;
        if (isMainProxy())
        {
            ServerCheck check = new ServerCheck(m_serverFullName, m_port);
            result = check.isOkForInstallation(isBeforeBaInstalled);
            m_lastError = check.getLastError();
            m_serverDown = check.isDetectedDown();
        }
        else
        {
            ServerCheckOnProxy check = new ServerCheckOnProxy(m_proxy, m_serverFullName, m_port);
            result = check.isOkForInstallation(isBeforeBaInstalled);
            m_lastError = check.getLastError();
            m_serverDown = check.isDetectedDown();
        }
        return result;
    }

    public void verifyOkForInstallation(boolean isBeforeBaInstalled) throws PssInternalException
    {
        if (isOkForInstallation(isBeforeBaInstalled))
        {
            return;
        }
        // The message names the server and port. The delegate's UI message is attached only when
        // it reported one, so a failed check with no recorded error throws with this plain message
        // alone.
        InfraException e = new InfraException(null, "server " + m_serverFullName + " port " + m_port + " not ok for installation");
        if (m_lastError != null)
        {
            e.setUiMessage(m_lastError);
        }
        throw e;
    }

    public UiMessage getLastError()
    {
        return m_lastError;
    }

    public boolean isDetectedDown()
    {
        return m_serverDown;
    }
}
