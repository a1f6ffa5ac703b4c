/*
 * Pings a server's listener at a full host name and port as one step of a GUI-interactive wrapper.
 * The ping failure comes back as an exception object rather than being thrown. When there is one,
 * it is wrapped into an error with number 17692 and the server and port as parameters, and that
 * error is thrown to the wrapper. An ignored failure is only traced. The other constructors reduce
 * a process, a DB server, or a proxy plus server name to that host name and port.
 */
package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * Verifies that the listener of a server answers a ping. In GUI mode a failure offers retry,
 * ignore and abort; isCompleted() tells whether the listener answered.
 */
public class CheckServerUp extends GuiInteractiveWrapperStandardLog
{
    /**
     * ServerStartBa builds its retry message from this same number, so changing it changes both
     * texts.
     */
    public static final int ERROR_LISTENER_DOWN = 17692;

    private String m_serverFullName;
    private int m_port;

    public CheckServerUp(SetupProcess process, DbServer server) throws PssInternalException
    {
        this(process.getGuiApi(), server);
    }

    public CheckServerUp(GuiApi guiApi, DbServer server) throws PssInternalException
    {
        this(guiApi, server.getFullName(), server.getPort());
    }

    public CheckServerUp(SetupProcess process, DbProxy proxy, String serverName) throws PssInternalException
    {
        this(process.getGuiApi(), DbServer.loadByProxyAndName(proxy, serverName, true, true));
    }

    public CheckServerUp(GuiApi guiApi, String serverFullName, int port)
    {
        super(guiApi, SetupLogger.getLogger());
        m_serverFullName = serverFullName;
        m_port = port;
    }

    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        // checkPing returns the error instead of throwing it, and null means the listener
        // answered.
        PssInternalException pingError = new ServerCheck(m_serverFullName, m_port).checkPing();
        if (pingError == null)
        {
            return;
        }
        InfraException e = new InfraException(pingError, "listener down");
        e.setErrorNumber(ERROR_LISTENER_DOWN);
        e.setParameter("server", m_serverFullName);
        e.setParameter("port", m_port);
        throw e;
    }

    @Override
    protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
    {
        SetupLogger.trace(e, "listener down ignored");
    }
}
