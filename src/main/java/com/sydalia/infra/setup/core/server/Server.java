/*
 * Represents one server named on the setup command line: it validates the server's parameters and,
 * when asked to load, finds its DbServer record or builds a new one through OsDetails. A located
 * server is taken as having a running listener. A new one goes through a support-matrix check on
 * OS type, version, bits and libc, then key setup through handleSecurity when it was reached via
 * the listener and is not the installed main server of this proxy. Later calls rely on that state:
 * getServerConnection lazily opens a Unix shell, getFreeSpaceBytes chooses listener or shell by
 * m_isListenerRunning, and ensureEncryptionOk reruns security when an encrypted ping fails.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.security.core.ServerKeysExtricator;
import com.sydalia.infra.security.core.ServerSecurity;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.FilesHandler;

import org.jdom.Element;

/**
 * default processing of a server.
 * 
 */
public class Server implements Cloneable
{
    /**
     * Stays null unless the constructor is told to load.
     */
    private DbServer m_dbServer;
    private ServerParameters m_parameters;

    private boolean m_isNew;
    private boolean m_isListenerRunning;
    /**
     * Cached shell, reopened by getServerConnection when it is null or closed.
     */
    private ServerConnection m_connection = null;

    /**
     * Set once an encrypted ping succeeds so that ensureEncryptionOk skips later checks; nothing
     * resets it.
     */
    private boolean m_isListenerEncryptionVerified = false;

    /**
     * server info.
     * 
     * @param proxy the setup process
     * @param parameterName name in the command line
     * @param load load from the DB
     * @throws PssInternalException i3 main exception
     */
    public Server(SetupProcess proxy, String parameterName, boolean load) throws PssInternalException
    {
        m_parameters = new ServerParameters(proxy, parameterName, true);
        // Syntax is validated before any DB or network work.
        m_parameters.validateSyntax();

        if (load)
        {
            loadDbServer(proxy);
        }
    }
    
    public ServerParameters getParameters()
    {
        return m_parameters;
    }
    
    public DbServer getDbServer() throws PssInternalException
    {
        return m_dbServer;
    }

    private void loadDbServer(SetupProcess proxy) throws PssInternalException
    {
        SetupLogger.getLogger().fine("trying to load (" + m_parameters.getName() + ") from DB");

        // Records that this full name and port belong to the current proxy before the lookup runs.
        ProxyServersBelonging.getInstance().addProxyIdByServerAndPort(proxy.getProxy().getId(),
                                                                      m_parameters.getFullName(),
                                                                      m_parameters.getPort(false));
        // match the server and the port

        ServerLocator serverLocator =
                new ServerLocator(m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(false), true,
                        true, true, false, proxy.getProxy());
        m_dbServer = serverLocator.locate();

        if (m_dbServer != null)
        {   
            SetupLogger.getLogger().fine("server located  (" + m_parameters.getName() + ")");
            
            m_isNew = false;
            // A located server is assumed to have a running listener without any check.
            m_isListenerRunning = true;
            return;
        }

        SetupLogger.getLogger().fine("server not located  - add new (" + m_parameters.getName() + ")");
        
        // OsDetails reads this object's parameters and, on the AD path, its connection, so
        // m_parameters must already be set.
        OsDetails osDetails = new OsDetails(this);
        m_dbServer = osDetails.getFilledDbServer(proxy.getProxy());
        m_isListenerRunning = osDetails.isListenerRunning();
        m_isNew = true;
        // This runs after m_dbServer is assigned because verifySupportMatrix reads OS type,
        // version and bits from it.
        verifySupportMatrix(osDetails.getLibcVersion());
        // handle security for every server except the installed main server of this proxy
        if (m_isListenerRunning) 
        {
            DbServer ds = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
            // Security is skipped only when both the name and the proxy match the installed main
            // server.
            if (!ds.getName().equals(m_parameters.getName()) || !ds.getProxy().equals(proxy.getProxy()))
            {
                handleSecurity(osDetails);
            }
        }
    }

    public void handleSecurity(OsDetails osDetails) throws PssInternalException
    {
        // When secured protocols are off, keys are extracted with no credentials and secured
        // false. When they are on, credentials are passed only if no security password is set and
        // both the install user and encrypted password exist; otherwise no crypt update runs. The
        // listener cache is refreshed in every case.
        boolean installMode = isInstallMode();

        if (!m_parameters.getSecuredProtocols())
        {
            updateCrypt(null, null, null, false, null, installMode);
        }
        else
            if (m_parameters.getSecuredProtocols() && m_parameters.getSecurityPassword() == null
                    && m_parameters.getInstallUser() != null && m_parameters.getInstallEncryptedPassword() != null)
            {
                updateCrypt(m_parameters.getInstallUser(),
                            new I3Encrypt().decrypt(m_parameters.getInstallEncryptedPassword()),
                            m_parameters.getInstallationFolder(true), true, m_parameters.getFlavor(false), installMode);
            }

        CacheUpdate.updateListener(m_parameters.getFullName(), m_parameters.getPort(true), null);
    }

    private void updateCrypt(String user, String password, String folder, boolean secured, OsFlavor osFlavor, boolean installMode) throws PssInternalException
    {
        // update crypt on server setup file side
        if (m_parameters.getRemoteCryptUpdate())
        {
            ServerCryptFileEncryption c = new ServerCryptFileEncryption(m_parameters.getName(), null);
            Element crypt = c.produceCryptParametersToSetupFile();

            ServerSecurity serverSecurity =
                    new ServerSecurity(m_dbServer.getId(), m_parameters.getName(), m_parameters.getFullName(),
                            m_parameters.getPort(true), installMode);
            serverSecurity.updateServerSetupFile(crypt, installMode);
        }

        // extricate the RSA key files on the server
        ServerKeysExtricator k =
                new ServerKeysExtricator(m_dbServer.getId(), m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(true), installMode);

        k.extricateRsaFilesOnServer(user, password, folder, secured, osFlavor);
    }

    private boolean isInstallMode() throws PssInternalException
    {
        String fullName = m_parameters.getFullName();
        int port = m_parameters.getPort(true);
        // Asks the listener at the resolved port. The answer is passed to both the setup-file
        // update and the key extraction.
        return new ServerCheck(fullName, port).isInstallMode();
    }
    
    public boolean isNewServer()
    {
        return m_isNew;
    }

    public boolean isListenerRunning()
    {
        return m_isListenerRunning;
    }

    public ServerConnection getServerConnection() throws PssInternalException
    {
        if (m_connection == null || m_connection.isClosed())
        {
            // Any flavor other than Unix fails with 17526 before the password is decrypted. An
            // open connection is reused until it reports closed.
            if (!m_parameters.getFlavor(true).equals(new OsFlavorUnix()))
            {
                InfraException e = new InfraException(null, "remote windows not supported");
                e.setErrorNumber(17526);
                throw e;
            }
            
            String password = new I3Encrypt().decrypt(m_parameters.getInstallEncryptedPassword()); 
            m_connection =
                    new ServerConnectionUnix(m_parameters.getFullName(), m_parameters.getInstallUser(), password,
                            m_parameters.getSecuredProtocols());
        }
        return m_connection;
    }

    public long getFreeSpaceBytes() throws PssInternalException
    {
        // With a listener, free space is measured for "." through the listener.
        if (m_isListenerRunning)
        {
            DbServer s = getDbServer();
            FilesHandler fh = new FilesHandler(s.getFullName(), s.getPort());
            return fh.freeSpaceBytes(".");
        }
        else
        {
            // new server - use ad
            ServerConnection connection = getServerConnection();
            // Without a listener, the DB record's installation folder is measured over the shell
            // in KB and converted to bytes, so 2048 KB returns 2097152. The connection is freed
            // after the query.
            long kb = connection.getFreeSpaceKb(getDbServer().getInstallationFolder());
            connection.free();
            return kb * 1024;
        }
    }

    private void verifySupportMatrix(String libcVersion) throws PssInternalException
    {
        if (isServerSupported(m_dbServer.getOsType().toString(), m_dbServer.getOsVersion().toString(), libcVersion,
                              m_dbServer.getBits()))
        {
            return;
        }

        int errorCode = 17676;
        // Linux failures use 17733 and all other OS types use 17676.
        if (m_dbServer.getOsType().toString().equalsIgnoreCase(FactoryOsType.LINUX.getDbName()))
        {
            errorCode = 17733;
        }

        InfraException e = new InfraException(null, "not supported");
        e.setErrorNumber(errorCode);
        e.setParameter("name", m_dbServer.getName());
        e.setParameter("os", m_dbServer.getOsType());
        e.setParameter("version", m_dbServer.getOsVersion().toString());
        throw e;
    }

    public static boolean isServerSupported(String osType, String osVersion, String libcVersion, int bits)
    {
        // A list of rejected version prefixes: unlisted OS types and versions pass. Because &&
        // binds tighter than ||, bits matter only for the last prefix in the HP and SunOS tests.
        // HP "11.11" fails with 32 bits and passes with 64, while "11.0" fails for any bits. AIX
        // ignores bits, and Linux checks only libc.
        if (osType.equalsIgnoreCase(FactoryOsType.HP.getDbName()))
        {
            // support 11.11 64-bit and later
            if (osVersion.startsWith("10")
                    || osVersion.startsWith("11.0") || osVersion.startsWith("11.11") && bits == 32)
            {
                return false;
            }
        }
        else
            if (osType.equalsIgnoreCase(FactoryOsType.SUNOS.getDbName())
                    || osType.equalsIgnoreCase(FactoryOsType.SUNOS_X86.getDbName()))
            {
                // support 5.8 64-bit and later
                if (osVersion.startsWith("5.5") || osVersion.startsWith("5.6") || osVersion.startsWith("5.7")
                        || osVersion.startsWith("5.8") && bits == 32)
                {
                    return false;
                }
            }
            else
                if (osType.equalsIgnoreCase(FactoryOsType.AIX.getDbName()))
                {
                    if (osVersion.startsWith("4") || osVersion.startsWith("5.1") || osVersion.startsWith("5.2"))
                    {
                        return false;
                    }
                }
                else
                    if (osType.equalsIgnoreCase(FactoryOsType.LINUX.getDbName()))
                    {
                        // Rejects libc 1.x, 2.1 and 2.1.x, and 2.2.1 to 2.2.3 with their
                        // sub-versions. For example, "2.2" and "2.2.4" pass, and "2.10" passes
                        // because it neither equals "2.1" nor starts with "2.1.".
                        if (libcVersion.startsWith("1."))
                        {
                            return false;
                        }
                        if (libcVersion.equals("2.1") || libcVersion.startsWith("2.1."))
                        {
                            return false;
                        }
                        if (libcVersion.equals("2.2.1") || libcVersion.startsWith("2.2.1."))
                        {
                            return false;
                        }
                        if (libcVersion.equals("2.2.2") || libcVersion.startsWith("2.2.2."))
                        {
                            return false;
                        }
                        if (libcVersion.equals("2.2.3") || libcVersion.startsWith("2.2.3."))
                        {
                            return false;
                        }
                    }

        return true;
    }
    
    public String getName()
    {
        return m_parameters.getName();
    }
    
    public String getFullName()
    {
        return m_parameters.getFullName();
    }

    public Server deepClone() throws PssInternalException
    {
        try
        {
            // Object.clone copies fields shallowly, so the copy shares m_parameters, m_dbServer
            // and m_connection with the original.
            return (Server) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InfraException(e, "internal error");
        }
    }

    public void ensureEncryptionOk() throws PssInternalException
    {
        // Nothing is done once encryption is verified or when no listener is running.
        if (m_isListenerEncryptionVerified)
        {
            return;
        }

        if (!m_isListenerRunning)
        {
            return;
        }

        // if the encrypted ping works - continue. otherwise
        // update the server keys

        ServerCheck s = new ServerCheck(getFullName(), getParameters().getPort(true));
        // A failed encrypted ping repeats get-os through a new OsDetails and reruns
        // handleSecurity. The flag is not set on that branch, so the next call pings again.
        if (!s.isPingOk(true))
        {
            OsDetails osDetails = new OsDetails(this);
            handleSecurity(osDetails);
        }
        else
        {
            m_isListenerEncryptionVerified = true;
        }
    }
    
}
