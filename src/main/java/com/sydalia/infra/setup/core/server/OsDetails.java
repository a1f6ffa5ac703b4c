/*
 * Collects a server's operating-system details and installation folder during construction, then
 * turns them into a DbServer record. When the parameters carry a port, it asks the remote
 * listener, first with install mode on and then off. If both attempts fail with a connect error
 * and the install user, encrypted password and flavor are all set, it falls back to AD: a remote
 * shell that uploads and runs psin_getos.sh and parses its XML output. Either path leaves
 * m_osDetails and m_folder set for getFilledDbServer and getLibcVersion, and m_listenerRunning
 * records whether the listener path succeeded.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Element;

/**
 * get the os information of the server.
 * 
 */
public class OsDetails
{
    private ServerParameters m_parameters;
    /**
     * Assigned by whichever get-os path succeeds, so it is non-null on any instance whose
     * constructor returned.
     */
    private GetOs m_osDetails;
    /**
     * Comes from the listener id check on the listener path, or from the parameters on the AD
     * path.
     */
    private String m_folder;
    private Server m_server;

    /**
     * Becomes true only when a listener attempt completes with a non-null folder; it stays false
     * after an AD fallback.
     */
    private boolean m_listenerRunning = false;

    public OsDetails(Server server) throws PssInternalException
    {
        m_server = server;
        m_parameters = m_server.getParameters();
        // A non-null unresolved port chooses the listener path. Without a port, AD is used
        // directly and the listener is never tried.
        if (m_parameters.getPort(false) != null)
        {
            getOsDataViaListener();
        }
        else
        {
            getOsDataViaAd();
        }
    }

    /**
     * get a filled db server after get-os (or locating existing).
     * 
     * @param dbProxy proxy serer
     * @return filled db server
     * @throws PssInternalException i3 main exception
     */
    public DbServer getFilledDbServer(DbProxy dbProxy) throws PssInternalException
    {
        // An existing record must carry the same short name, or setup stops. Whether the record is
        // found or new, it is then overwritten with the current parameters and get-os results.
        ServerLocator l =
                new ServerLocator(m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(false),
                        true, false, true, false, dbProxy);
        DbServer dbServer = l.locate();
        if (dbServer == null)
        {
            dbServer = new DbServer();
        }
        else
        {
            verifyServerNameIdentical(dbServer);
        }
        fillDbServer(dbProxy, dbServer);
        dbServer.setProxy(dbProxy);
        return dbServer;
    }

    private void verifyServerNameIdentical(DbServer dbServer) throws PssInternalException
    {
        // The comparison uses equals, so names that differ only in case also fail, and the message
        // tells the user to use the stored name.
        if (!dbServer.getName().equals(m_parameters.getName()))
        {
            throw new InfraException(null, "server " + m_parameters.getName()
                    + " already exists as " + dbServer.getName()
                    + " in INFRA DB. Use " + dbServer.getName() + " as server name.");
        }
    }

    private void fillDbServer(DbProxy dbProxy, DbServer dbServer) throws PssInternalException
    {
        // Order matters: the defaults below overwrite anything m_osDetails.fillDbServer set for
        // enabled, monitored, installation-agent, jre and relay, and the reload then restores only
        // relay and jre.
        dbServer.setName(m_parameters.getName());
        dbServer.setFullName(m_parameters.getFullName());
        dbServer.setPort(m_parameters.getPort(true));
        dbServer.setInstallationFolder(m_folder);

        m_osDetails.fillDbServer(dbServer);
        
        //defaults
        dbServer.setEnabled(true);
        dbServer.setMonitored(true);
        dbServer.setInstallationAgent(true);
        dbServer.setJre(false);
        dbServer.setRelay(false);
        
        //keep relay and jre of an already existing server
        DbServer server = DbServer.loadByProxyAndName(dbProxy,m_parameters.getName(),false,false);
        if (server!=null)
        {
            dbServer.setRelay(server.getRelay());
            dbServer.setJre(server.getJre());
        }
    }

    private void getOsDataViaListener() throws PssInternalException
    {
        // Only the error from the second attempt is passed on; the first is logged and then
        // dropped.
        try
        {
            getOsDataViaListener(true);
        }
        catch (PssInternalException e)
        {
            SetupLogger.trace(e, "error getting os, trying with encryption");
            try
            {
                getOsDataViaListener(false);
            }
            catch (PssInternalException e1)
            {
                SetupLogger.getLogger().fine("error getting data, trying without encryption", e1);
                handleListenerError(e1);
            }
        }
    }

    private void getOsDataViaListener(boolean installMode) throws PssInternalException
    {
        SetupLogger.getLogger().fine("trying to get server " + m_parameters.getName() + " data using listener (install-key = " + installMode + ")");
        // Each attempt builds a fresh GetOs, so nothing from a failed first attempt carries into
        // the second.
        m_osDetails = new GetOs(m_parameters.getFullName(), m_parameters.getPort(true));
        m_osDetails.setInstallMode(installMode);
        m_osDetails.invoke();
        ListenerIdCheck listenerIdCheck = new ListenerIdCheck(m_parameters.getFullName(), m_parameters.getPort(true));
        m_folder = listenerIdCheck.getFolder();
        // A null folder counts as a failure, so it triggers the retry or the fallback like any
        // other listener error.
        if (m_folder == null)
        {
            throw new InfraException(null, "Folder not found in check listener id. The listener might be old version listener");
        }
        m_listenerRunning = true;
    }

    private void handleListenerError(Exception e) throws PssInternalException
    {
        // try to use ad in order to retrieve OS details
        boolean adConnectError = false;
        // Only a connect error can lead to AD. Any other listener error, or a connect error
        // without AD credentials, falls through to the wrapped listener error below.
        if (CommunicationConnectException.isConnectError(e))
        {
            adConnectError = true;
        }
        if (adConnectError)
        {
            if (useAdPossible())
            {
                // When AD succeeds, the listener error is discarded and m_listenerRunning stays
                // false.
                getOsDataViaAd();
                return;
            }
            else
            {
                SetupLogger.getLogger().fine("using AD not possible");
            }
        }

        // ad-failed / not-possible - take the error from listener
        InfraException setupException = new InfraException(e, "get-os failed");
        // Server and port parameters are attached only when this call reports that it set 17652.
        if (setupException.setErrorNumberIfNotSet(17652))
        {
            setupException.setParameter("server", m_parameters.getName());
            setupException.setParameter("port", m_parameters.getPort(true).intValue());
        }
        throw setupException;
    }

    private boolean useAdPossible() throws PssInternalException
    {
        // All three values are read by Server.getServerConnection to open the shell, so any null
        // rules AD out.
        if (m_parameters.getInstallUser() == null)
        {
            return false;
        }
        if (m_parameters.getInstallEncryptedPassword() == null)
        {
            return false;
        }
        if (m_parameters.getFlavor(false) == null)
        {
            return false;
        }

        return true;
    }

    private void getOsDataViaAd() throws PssInternalException
    {
        SetupLogger.getLogger().fine("trying to get server " + m_parameters.getName() + " data using ad");
        try
        {
            // The folder is resolved from the parameters here rather than taken from a listener.
            m_folder = m_parameters.getInstallationFolder(true);

            ServerConnection connection = m_server.getServerConnection();

            // The ksh check runs before anything is created or uploaded on the server.
            checkKsh(connection);

            connection.runCommandNoOutput("mkdir -p \"" + m_folder + "\"");
            connection.runCommandNoOutput("cd \"" + m_folder + "\"");
            String fileName = "infra/bin/psin_getos.sh";
            connection.transferFile(fileName, m_folder + "/infra/bin", 30000);
            // Listing the script by its relative path checks that the shell is actually in
            // m_folder. The echo $? on the next line reads the exit code of ls, and anything other
            // than "0" is reported as error 17677.
            connection.runCommand("ls " + fileName);

            String result = connection.runCommand("echo $?");
            if (!result.equals("0"))
            {
                // The shell's actual working directory is reported as found-folder, beside the
                // requested folder.
                String pwd = connection.runCommand("pwd");
                InfraException e = new InfraException(null, "invalid folder");
                e.setErrorNumber(17677);
                e.setParameter("name", m_server.getName());
                e.setParameter("requested-folder", m_folder);
                e.setParameter("found-folder", pwd);
                throw e;
            }
            // The script's output is parsed as XML, and its root element feeds GetOs directly.
            result = connection.runCommand("./" + fileName + " -noread -thin");
            SetupLogger.getLogger().fine(
                    "getos for server " + m_parameters.getName() + " on folder " + m_folder + " returned:\n" + result);
            Element elem = XmlBuilderTraced.loadString(result).getRoot();
            m_osDetails = new GetOs(elem);
        }
        catch (PssInternalException e)
        {
            // Every failure on this path, including 17677 and the ksh error, is wrapped into one
            // message with the original as cause.
            throw new InfraException(e, "Unable to get the operating system information from " + m_parameters.getName());
        }
    }

    private void checkKsh(ServerConnection connection) throws PssInternalException
    {
        // The marker lets the exit code be found after whatever ls prints. For example, "/bin/ksh
        // RC 0" yields "0" and passes, while "... RC 2" yields "2" and raises 17557.
        String pre = "RC ";
        String kshCheck = connection.runCommand("ls /bin/ksh; echo " + pre + "$?");
        int p = kshCheck.indexOf(pre);
        // Output without the marker cannot be judged, so it fails separately from a missing ksh.
        if (p == -1)
        {
            throw new InfraException(null, "failed checking if ksh exists on the server");
        }
        String rc = kshCheck.substring(p + pre.length());
        rc = rc.trim();
        if (rc.equals("0"))
        {
            return;
        }
        InfraException e = new InfraException(null, "must have ksh on the machine");
        e.setErrorNumber(17557);
        e.setParameter("server", m_parameters.getName());
        throw e;
    }

    public boolean isListenerRunning()
    {
        return m_listenerRunning;
    }

    public String getLibcVersion()
    {
        return m_osDetails.getLibcVersion();
    }
}
