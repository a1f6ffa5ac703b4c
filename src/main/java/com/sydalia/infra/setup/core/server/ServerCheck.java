/*
 * Checks whether a server host and port are ready for the setup, whether or not the product
 * listener is already installed there. verifyOkForInstallation is the main path. It first pings
 * the port unencrypted through checkPing. On a PONG reply it goes on to the listener version
 * check, the check that the listener is not tied to a proxy missing from the database, and the
 * encryption id comparison. On a failed ping it turns the error into numbered InfraExceptions,
 * depending on whether a listener is expected yet. isOkForInstallation wraps that path and turns
 * any exception into false plus a UiMessage for getLastError, while isDetectedDown reports whether
 * that check found the listener unreachable.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

//class verifies a given server is ready to be accessed by the setup. this can be used both for already
//installed product or not installed yet product
public class ServerCheck
{
    private String m_serverFullName;
    private int m_port;
    /**
     * Written only when isOkForInstallation catches a failure; null until then.
     */
    private UiMessage m_lastError;
    /**
     * True when the latest verifyOkForInstallation ping failed; false before any check has run.
     */
    private boolean m_serverDown;

    public ServerCheck(String serverFullName,int port) throws PssInternalException
    {
        m_serverFullName = serverFullName;
        m_port = port;
    }

    /**
     * Queries the listener through ListenerIdCheck and returns that checker so the caller can read
     * its crypt id afterwards, as verifyOkForInstallation does.
     */
    public ListenerIdCheck verifyCurrentVersion() throws PssInternalException
    {
        ListenerIdCheck idCheck = new ListenerIdCheck(m_serverFullName,m_port);
        idCheck.verifyCurrentVersion();
        return idCheck;
    }

    public void verifyPortFree() throws PssInternalException
    {
        if (!isPortFree())
            throw new InfraException(null,"port "+m_port+" on server "+m_serverFullName+" is already used by another application.");
    }

    /**
     * Tests the port by opening a plain TCP connection. A refused connection means nothing listens
     * there, so the port is free. A successful connect means something is bound, and the socket is
     * closed at once. An unknown host or any other I/O failure becomes an InfraException rather
     * than a free or busy answer.
     */
    public boolean isPortFree() throws PssInternalException
    {
        try
        {
            Socket socket = new Socket(m_serverFullName,m_port);
            try
            {
            	// Errors while closing are ignored because the successful connect already proved
            	// the port busy.
            	socket.close();
            }
            catch(Exception e)
            {
            }
            return false;
        }
        catch (ConnectException ex)
        {
            //this exception is thrown in case no application listens on that port on that machine
            return true;
        }
        catch (UnknownHostException e)
        {
            throw new InfraException(e,"host "+m_serverFullName+" is unknown");
        }
        catch (IOException e)
        {
            throw new InfraException(e,"unable to communicate with host "+m_serverFullName+"on port "+m_port);
        }
    }

    public void verifyPingOk(boolean encrypt) throws PssInternalException
    {
        try
        {
            // The request body is the UTF-8 text PING sent to the in-ping-pong service; a reply
            // starting with PONG identifies a product listener, so any other reply means a
            // different program owns the port.
            ClientData cd = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
            ClientRequestor cr = new ClientRequestor("in-ping-pong",m_serverFullName,m_port);
            cr.setEncrypt(encrypt);
            // 30000 ms, so an unresponsive peer fails the check after 30 seconds.
            cr.setTimeout(30000);
            cd = cr.sendAndReceive(cd);
            InputStream ret = cd.getReturnedInputStream();
            String result = new EnhancedInputStream(ret).loadToString();
            // startsWith rather than equals, so anything following PONG in the reply is still
            // accepted.
            if(!result.startsWith("PONG") )
            {
                throw new InfraException(null,"port "+m_port+" on host "+m_serverFullName+" is used by another application");
            }
        }
        catch(IOException e)
        {
           throw new InfraException(e,"io error while trying to verify port "+m_port+" on host "+m_serverFullName);
        }

    }

    /**
     * Unencrypted ping that returns the failure instead of throwing it, so verifyOkForInstallation
     * can examine whether it was an unknown host or a refused connection; null means the listener
     * answered.
     */
    public PssInternalException checkPing()
    {
        try
        {
            verifyPingOk(false);
            return null;
        }
        catch(PssInternalException e)
        {
            return e;
        }
    }

    /**
     * Every ping failure, including the I/O errors verifyPingOk wraps, is reported as false.
     */
    public boolean isPingOk(boolean encrypt) throws PssInternalException
    {
        try
        {
            verifyPingOk(encrypt);
            return true;
        }
        catch(PssInternalException e)
        {
            return false;
        }
    }

    /**
     * Looks up a server record of the given name under the proxy. It rejects with error 17590 only
     * when the record exists and already has a registered listener, so a missing record or one
     * without a listener passes.
     */
    public void verifyServerNotAlreadyInstalled(DbProxy dbProxy,String name) throws PssInternalException
    {
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy,name,true,false);
        if (dbServer == null)
            return;

        if (!RegisteredProductInfrastructure.containsListener(dbServer,false))
            return;

        InfraException e = new InfraException(null,"exists as other server");
        e.setErrorNumber(17590);
        e.setParameter("server",m_serverFullName);
        e.setParameter("port",m_port);
        e.setParameter("existing-server",name);
        throw e;
    }

    /**
     * Reads the site configuration the listener itself reports. It fails with error 17693 when
     * that configuration points at a proxy that no database proxy matches. It passes when the
     * listener reports no configuration or points at the loopback address 127.0.0.1.
     */
    public void verifyListenerFree() throws PssInternalException
    {
        SiteConfiguration serverI3fpConfiguration = SiteConfiguration.getServerSiteConfiguration(m_serverFullName,m_port);
        if (serverI3fpConfiguration == null)
            return;

        if (serverI3fpConfiguration.getI3fpAddress().equals("127.0.0.1"))
            return;

        if (!isServerConnectedToAnyProxyButNotInDb(serverI3fpConfiguration))
            return;

        InfraException e = new InfraException(null,"belong to another i3 system");
        e.setErrorNumber(17693);
        e.setParameter("server",m_serverFullName);
        e.setParameter("port",m_port);
        throw e;
    }

    private boolean isServerConnectedToAnyProxyButNotInDb(SiteConfiguration serverI3fpConfiguration) throws PssInternalException
    {
        DbProxies dbProxies = DbProxies.loadAll(true);
        for (DbProxy dbProxy: dbProxies)
        {
            if (dbProxy.getFullName().equals(serverI3fpConfiguration.getI3fpAddress()) &&
                dbProxy.getPort() == serverI3fpConfiguration.getI3fpPort())
            {
               verifyServerNotAlreadyInstalled(dbProxy,serverI3fpConfiguration.getLocalName());
               return false;
            }
            
            //also compare the proxy by its resolved IP address
            try
            {
                // If this proxy's name cannot be resolved, only the IP comparison is skipped and
                // the loop moves on to the next proxy.
                String proxyServerIp = InetAddress.getByName(dbProxy.getFullName()).getHostAddress();
                if (proxyServerIp.equals(serverI3fpConfiguration.getI3fpAddress()))
                {
                    if (dbProxy.getPort() == serverI3fpConfiguration.getI3fpPort())
                    {
                        verifyServerNotAlreadyInstalled(dbProxy,serverI3fpConfiguration.getLocalName());
                        return false;
                    }
                }
            }
            catch (UnknownHostException e)
            {
            }
        }
        return true;
    }

    public boolean canConnectToI3fp() throws PssInternalException
    {
        try
        {
            // CommunicationException from the reachability test is rewrapped as InfraException so
            // callers handle one exception type.
            return CommunicationVerifier.canGetToI3FP(m_serverFullName,m_port);
        }
        catch (CommunicationException e)
        {
            throw new InfraException(e,"failed checking if server "+m_serverFullName+" can reach to i3 FocalPoint");
        }
    }

    public void verifyConnectToI3fp() throws PssInternalException
    {
        CommunicationVerifier.verifyGetToI3FP(m_serverFullName, m_port);
    }

    /**
     * Catches every Exception, not only PssInternalException, so any failure becomes false with
     * its UiMessage kept for getLastError.
     */
    public boolean isOkForInstallation(boolean isBeforeBaInstalled) throws PssInternalException
    {
        try
        {
            verifyOkForInstallation(isBeforeBaInstalled);
            SetupLogger.trace(m_serverFullName+" check status: server ok, listener down: "+ m_serverDown);
            return true;
        }
        catch (Exception e)
        {
            m_lastError = PssInternalException.getError(e);
            SetupLogger.trace(m_serverFullName+" check status: "+e.getMessage());
            return false;
        }
    }

    public UiMessage getLastError()
    {
        return m_lastError;
    }

    /**
     * The version, proxy and encryption checks need a listener that answered, so they run only
     * after a successful ping. isBeforeBaInstalled decides how a failed ping is judged.
     */
    public void verifyOkForInstallation(boolean isBeforeBaInstalled) throws PssInternalException
    {
        PssInternalException pingError = checkPing();
        if (pingError == null)
        {
            m_serverDown = false;
            ListenerIdCheck idCheck = verifyCurrentVersion();
            verifyListenerFree();
            verifyEncryptionOk(idCheck);
            return;
        }
        else
        {
            m_serverDown = true;
            if (isBeforeBaInstalled)
            {
                // An unknown host is rethrown unchanged, because even with no listener expected
                // the host name must resolve.
                if (CommunicationConnectException.isUnknownHostError(pingError))
                    throw pingError;

                // A refused connection before installation is accepted and only leaves
                // m_serverDown set.
                if (CommunicationConnectException.isConnectError(pingError))
                    return; // server (or proxy behind it) is down, but since listener is not installed - should be ok!

                // Any other ping failure, such as a reply that is not PONG, means something else
                // holds the port: error 17691.
                InfraException e = new InfraException(pingError,"busy by non i3 listener");
                e.setErrorNumber(17691);
                e.setParameter("server",m_serverFullName);
                e.setParameter("port",m_port);
                throw e;
            }
            else
            {
                // After installation a listener is expected, so any ping failure is reported as
                // error 17692.
                InfraException e = new InfraException(null,"listener down");
                e.setErrorNumber(17692);
                e.setParameter("server",m_serverFullName);
                e.setParameter("port",m_port);
                throw e;
            }
        }
    }

    /**
     * Accepts the server when it reports the crypt id simple, or the same id as this process's
     * CryptStreamFactory; anything else fails with error 17575 naming both ids.
     */
    private void verifyEncryptionOk(ListenerIdCheck idCheck) throws PssInternalException
    {
        String myId = CryptStreamFactory.getInstance().getCryptId();
        String serverId = idCheck.getCryptId();
        if (serverId.equals("simple"))
            return;
        if (myId.equals(serverId))
            return;

        InfraException e = new InfraException(null,"server crypt invalid");
        e.setErrorNumber(17575);
        e.setParameter("server",m_serverFullName);
        e.setParameter("port",m_port);
        e.setParameter("my-crypt",myId);
        e.setParameter("server-crypt",serverId);
        throw e;
    }

    /**
     * Sends an encrypted ping from a fresh ServerCheck on the same host and port. An answer gives
     * false; any failure to answer gives true.
     */
    public boolean isCryptXor() throws PssInternalException
    {
        try
        {
            ServerCheck serverCheck = new ServerCheck(m_serverFullName,m_port);
            if (serverCheck.isPingOk(true))
                return false;
            else
                return true;
        }
        catch (PssInternalException e)
        {
        }
        return true;

    }

    /**
     * A listener still running with the install keys answers a ping sent in install key mode.
     */
    public boolean isInstallMode() throws PssInternalException
    {
        // The NewServer is built with the host name in both name positions and null as its last
        // argument; only the ping result is used.
        return new NewServer(m_serverFullName, m_serverFullName, m_port, true, null).checkPingToServer().isPingOk();
    }

    /**
     * Reflects only the latest verifyOkForInstallation and stays false if none has run.
     */
    public boolean isDetectedDown()
    {
        return m_serverDown;                                        
    }
}
