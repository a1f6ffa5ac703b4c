/*
 * Sends one service request, as XML plus an optional binary stream, to a server, agent or the
 * local JVM, and returns the reply as ClientData. A constructor fixes the service id and either a
 * host and port or an alias. sendAndReceive first rewrites that alias into a concrete host, port
 * and product code, or into a proxy relay alias, and builds the error text from the result. It
 * then either runs the request in-process through a pipe and a MessageRunnerThread, or connects
 * over HTTP, streams the body and wraps the reply. Routing fields are changed in place, so a
 * reused instance starts from the previous call's resolved target.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.communication.core.RelayAliasTranslator;
import com.sydalia.infra.communication.core.client.ClientSettings;
import com.sydalia.infra.communication.core.client.Connector;
import com.sydalia.infra.communication.core.client.JoinedXmlInputStream;
import com.sydalia.infra.communication.core.server.MessageRunnerThread;
import com.sydalia.infra.communication.core.server.QueryStringParms;
import com.sydalia.infra.communication.core.streams.CommunicationInputStream;
import com.sydalia.infra.communication.core.streams.CommunicationOutputStream;
import com.sydalia.infra.communication.core.streams.ExceptionHandlingInputStream;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import org.jdom.output.Format;

/**
 * Communication interface class. The class ClientRequestor is used to
 * perform a communication request to the other side of the conversation (a
 * server, or an agent).
 * <p/>
 * One of the constructors specifies the service to invoke and where the
 * request should be directed to (host and port, or an alias). Calling
 * <code>sendAndReceive()</code> with a <code>ClientData</code> sends the xml
 * and the optional input stream of the request, either over HTTP or through a
 * local pipe when the target is the local JVM, and returns the response as a
 * <code>ClientData</code>.
 */
public class ClientRequestor {

    private String m_serviceId; //message id
    private String m_serverFullName; //server name
    private int m_port; //server connect port
    private String m_alias = "";
    private String productCode = "";
    private boolean m_forceLocal = false; //indicates no connect to server
    private boolean m_local = false; //indicates the connection is local
    /**
     * Read timeout in milliseconds, one hour by default; it is sent as TIMEOUT, bounds the local
     * pipe, and caps the connect timeout through setTimeout.
     */
    private int m_timeout = 60 * 60 * 1000;

    /**
     * Cached result of getReturnedXmlLen, i.e. how many leading bytes of the reply are XML.
     */
    private int returnedXmlLen;
    /**
     * Reply stream of the last call, either the decrypting HTTP stream or the local pipe;
     * prepareResult hands it to ClientData and closes it on error.
     */
    private InputStream m_response; //response stream

    private PortsData m_ports; //list of local ports

    /**
     * Local runner of the last in-process call; getReturnedXmlLen waits on it when m_local is set.
     */
    private MessageRunnerThread runner;
    /**
     * HTTP connector of the last remote call; receive and getReturnedXmlLen read its body and
     * headers after send has closed the request body.
     */
    private Connector m_url;
    /**
     * Static, so a trace setting read by one instance's checkTraceFlag applies to every later
     * local run in the JVM.
     */
    private static boolean traceOn = false;
    /**
     * Error context text, rebuilt by constructActionMessage at each send and extended by
     * isLocalRequired; it is attached to every wrapped exception and to the returned ClientData.
     */
    private String m_actionMessage;
    private Thread pipeWriteSide = null;

    private boolean m_encrypt = true;

    private boolean m_disableTrace = false;

    private boolean m_installKeyMode = false;

    private boolean m_localInvocationAllowed = true;

    /*
      determines if direct routing should be employed by the ClientRequestor. Direct routing means that instead of
      sending the request to a server that routes it by the alias, the ClientRequestor connects directly to the
      target machine.
     */
    private boolean m_direct = true;
    /**
     * Lazily read once per JVM from the presence of a marker file, so creating or deleting the
     * file needs a restart to take effect.
     */
    private static Boolean m_directDisabled = null;
    private String m_encryptionFolder = null;

    /*
      the length of the entire request, passed to the connector. When a stream is sent this length is not computed,
      so it should be set explicitly; the xml length is added to it.
     */
    private Integer m_dataLength = null;
    // length given through setDataLength, without the xml size
    private Integer m_presetDataLength = null;

    /**
     * Connect timeout, read from ClientSettings in initCommon and lowered by setTimeout when
     * larger than the read timeout.
     */
    private int m_connectTimeOut;


    /**
     * ctor
     *
     * @param serviceId service to invoke
     * @throws PssInternalException
     */
    public ClientRequestor(String serviceId) throws PssInternalException {

        // in the main thread we route to the main alias,
        // and inside i3fp we always run locally
        try {
            // The main thread never addresses a host directly: it is pointed at the site's address
            // with alias /main. Any failure here, including the site lookup, becomes an
            // InfraException.
            if (MainThread.isMainThread()) {
                // Sets the service id, the alias and the site's address and port, which the /main
                // routing later resolves.
                initializeWithAlias(serviceId, "/main");
                this.initCommon();
                return;
            }
        } catch (Exception e) {
            // Catches failures both of the main-thread check and of initializeWithAlias.
            throw new InfraException(e, "error initialize for main alias");
        }

        m_serviceId = serviceId;
        // Inside the process that owns the site address, requests run in this JVM: port 0 plus
        // m_forceLocal make isLocal return true without any port check.
        if (CommunicationForI3FP.inI3FP) {
            m_serverFullName = SiteConfigParms.getLocalBindAddress();
            m_port = 0;
            m_forceLocal = true; //indicates no connect to server
        } else {
            // Otherwise the default target is the site server's address and port, with an empty
            // alias.
            getI3fpData();
        }

        this.initCommon();
    }

    /**
     * Explicit target with an optional product code; a null product keeps the empty code, so
     * connect adds no product segment to the URL path.
     */
    public ClientRequestor(String serviceId, String theHost, int thePort, String product) throws PssInternalException {
        m_serviceId = serviceId;
        m_serverFullName = theHost;
        m_port = thePort;
        if (product != null) {
            this.productCode = product;
        }
        this.initCommon();
    }

    public ClientRequestor(String serviceId, String serverFullName, int port) throws PssInternalException {
        m_serviceId = serviceId;
        m_serverFullName = serverFullName;
        m_port = port;

        this.initCommon();
    }

    /**
     * Alias target; the host and port are first set to the site server and are replaced only when
     * sendAndReceive resolves the alias.
     */
    public ClientRequestor(String serviceId, String alias) throws PssInternalException {
        // these aliases cannot be used from the main thread
        if (alias.startsWith("/server_n_code/")
                || alias.startsWith("/product_n_code/")) {
            // These machine-specific aliases are refused on the main thread, where routing goes
            // through relay translation instead.
            MainThread.verifyNotMainThread();
        }

        initializeWithAlias(serviceId, alias);
        this.initCommon();
    }

    private void initializeWithAlias(String serviceId, String alias) throws CommunicationException {
        m_serviceId = serviceId;
        m_alias = alias;
        getI3fpData();
    }

    /**
     * Each constructor ends here; it requires a service id and takes the default connect timeout,
     * so setTimeout or setConnectTimeOut must be called afterwards to change it.
     */
    private void initCommon() throws PssInternalException {
        if (m_serviceId == null) {
            throw new CommunicationException("service id must not be null");
        }

        m_connectTimeOut = ClientSettings.getInstance().getConnectionTimeout();
    }

    public void setAlias(String alias) {
        m_alias = alias;
    }

    /**
     * Deprecated functionality. This call has no effect.
     *
     * @param version
     */
    @Deprecated
    public void setCommunicationVersion(String version) {
    }

    public void disableTraces(boolean disable) {
        m_disableTrace = disable;
    }

    public void setEncrypt(boolean encrypt) {
        m_encrypt = encrypt;
    }

    /**
     * Forcing local mode makes isLocal true for any host and port, though isLocalRequired can
     * still send remotely when a product code or a non-/main alias is set.
     */
    public void runOnLocalJVM(boolean runLocally) {
        m_forceLocal = runLocally;

        // rebuild the action message so it reflects the local setting
        constructActionMessage();
    }

    /**
     * Overwrites both host and port with the site server's values; isLocalRequired relies on this
     * side effect whenever an alias is present.
     */
    private void getI3fpData() throws CommunicationException {
        SiteConfigParms i3data = new SiteConfigParms();
        //getting i3fp address:
        m_serverFullName = i3data.getI3FPServerAddress();
        m_port = i3data.getI3FPServerPort();

    }

    /**
     * Sets the active write thread. Communication in the local JVM is
     * implemented by using pipe streams; the given thread is passed to the
     * read side of the pipe as its write side.
     * <p/>
     * Make this call on the write side only, before the local request is sent.
     *
     * @param activeWriteThread thread on the write side
     */
    public void setActiveWriteThread(Thread activeWriteThread) {
        // Stored only; localRun passes it to the read side of the pipe it creates.
        pipeWriteSide = activeWriteThread;
    }

    /**
     * The text depends on host, port, product and alias, so sendAndReceive rebuilds it only after
     * routing has rewritten them. Example: service x, host h, port 10, alias /main gives "...
     * service(x) host(h) port(10) alias(/main)".
     */
    private void constructActionMessage() {
        if (m_forceLocal) {
            m_actionMessage = "error occured while addressing to service("
                    + m_serviceId + ") locally";
        } else {
            m_actionMessage = "error occured while addressing to service("
                    + m_serviceId + ") host(" + m_serverFullName + ") port("
                    + m_port + ")";
            if ((productCode != null) && (productCode.length() > 0)) {
                m_actionMessage += " product("
                        + productCode + ")";
            }
            if ((m_alias != null) && (m_alias.length() > 0)) {
                m_actionMessage += " alias(" + m_alias + ")";
            }
        }
    }

    public void setDirect(boolean direct) throws CommunicationException {
        this.m_direct = direct;
    }

    public void setEncryptionFolder(String encryptionFolder) {
        this.m_encryptionFolder = encryptionFolder;
    }

    /**
     * Returns true when the config folder holds a file named disable_direct_routing; the answer is
     * cached in the static field.
     */
    private boolean directDisabled() throws CommunicationException {
        if (m_directDisabled == null) {
            String fileName = CommunicationConsts.PATH_CONFIG + File.separator + "disable_direct_routing";
            if (new File(fileName).exists()) {
                m_directDisabled = new Boolean(true);
            } else {
                m_directDisabled = new Boolean(false);
            }
        }

        return m_directDisabled;
    }

    /**
     * Applies only on the site server machine and in the main thread; elsewhere the alias is left
     * as given.
     */
    private void handleAliasForRelayMainToServers() throws PssInternalException {
        if (!new SiteConfigParms().isI3fpMachine()) {
            return;
        }
        if (!MainThread.isMainThread()) {
            return;
        }

        // Turns a machine-specific alias into its proxy form; other aliases, including an empty
        // one, are not changed.
        replaceAliasWithProxyAlias();

        // A non-empty alias is already routable, so only bare host-and-port targets go on to the
        // proxy check below.
        if (!m_alias.equals("")) {
            return;
        }
        //if we in i3fp live on the same address and port
        if ((new SiteConfigParms().isLocalAddress(m_serverFullName) && (new SiteConfigParms().getI3FPServerPort() == m_port))
                || (new SiteConfigParms().isLocalAddress(m_serverFullName) && (m_port == 0))) {
            // The target is this site server itself, by a local address with its port or with port
            // 0, so no relay is needed.
            return;
        }

        // if this is just an example of routing to local machine (but not using one of the special
        // local addresses)
        if ((new SiteConfigParms().getI3FPServerAddress().equals(m_serverFullName)) &&
                (new SiteConfigParms().getI3FPServerPort() == m_port)) {
            // Same target named by its configured address rather than a local one.
            return;
        }

        handleAliasForNewServersOrDirectAccess();
    }

    /**
     * Sets a relay alias when the host and port belong to a proxy that needs relaying, first
     * through the proxy-membership cache and then through the server record; in every other case
     * m_alias stays empty and the request goes straight to the host. Example: proxy 7, host h,
     * port 2702 gives /proxy/7/server_n_port/h/2702.
     */
    private void handleAliasForNewServersOrDirectAccess() throws PssInternalException {
        //check if the server belongs to a proxy by its address and port
        Integer proxyId = ProxyServersBelonging.getInstance().getProxyIdByServerAndPort(m_serverFullName, m_port);
        if (proxyId != null) {
            DbProxy dbProxy = DbProxy.loadById(proxyId, false);
            if (dbProxy != null) {
                DbProxy dbProxy1 = DbProxy.loadById(proxyId, true);
                // The proxy record is loaded a second time with the flag set to true, and that
                // second copy is the one checked.
                if (RelayAliasTranslator.isRelayToServersRequired(dbProxy1)) {
                    m_alias = "/proxy/" + proxyId.intValue() + "/server_n_port/" + m_serverFullName + "/" + m_port;
                    return;
                }
            }
        }

        //checks if the server record belongs to a proxy that requires relaying
        DbServer server = DbServer.loadByFullNameAndPort(m_serverFullName, m_port, false, false);
        // Unknown servers keep direct host-and-port access.
        if (server == null) {
            //server not found, keep the direct access
            return;
        }
        if (RelayAliasTranslator.isRelayToServersRequired(server.getProxy())) {
            m_alias = "/proxy/" + server.getProxy().getId() + "/server_n_port/" + m_serverFullName + "/" + m_port;
        }
    }

    private void replaceAliasWithProxyAlias() throws PssInternalException {
        if (m_alias.startsWith("/server_n_code/")
                || m_alias.startsWith("/install_id/")
                || m_alias.startsWith("/server_n_port/")
                || m_alias.startsWith("/server_id/")) {
            //create the  alias object that  will do the translation
            RelayAliasTranslator rat = new RelayAliasTranslator(m_alias);
            // get the translated (to proxy) alias
            m_alias = rat.getTranslatedAlias();
        }
    }

    /**
     * Resolves m_alias into the host, port and product actually contacted. The steps run in a
     * fixed order: relay rewriting, an empty alias, the direct flag, a proxy alias, an
     * application-name alias, /main, then the global switches, and finally a generic translation.
     * The first step that handles the alias stops the rest.
     */
    private void handleAliasForDirectRouting() throws PssInternalException {


        //if we are in I3FP and we trying to go to local computer (with non special address)
        // we preffer to relay by server
        handleAliasForRelayMainToServers();

        // With no alias the constructor's host and port are used as they are.
        if (m_alias.equals(""))
            return;

        // if we didn't ask for direct communication then we finish with the alias
        if (!m_direct) {
            // Without direct routing the request goes to the current host with the alias in
            // TARGET, and the receiving server routes it.
            return;
        }

        if (handleAliasForDirectRoutingToProxy()) {
            return;
        }

        if (handleAliasForDirectRoutingToProxyByApplicationName()) {
            return;
        }

        if (handleAliasForRoutingToMain()) {
            return;
        }

        // Both the marker file and the direct-communication parameter (default true) can turn off
        // the generic translation, leaving routing by alias.
        if (directDisabled()) {
            return;
        }

        // If direct communication is disabled in the configuration, we keep routing by the alias.
        if (!new CachedParameters("local-run").getParmAsBoolean("direct-communication", true)) {
            return;
        }

        // Generic case: the alias translates to the target machine's main port and product; the
        // alias is then cleared, except /main, so the target handles the request itself.
        AliasTranslator alias = new AliasTranslator(m_alias);
        TargetRouterData routingData = alias.getRoutingData();
        m_serverFullName = routingData.getAddress();
        m_port = routingData.getMainPort();
        productCode = routingData.getProduct();

        if (!m_alias.equals("/main")) {
            m_alias = "";
        }

        //when the target is the local listener, address the product port directly
        if (isLocalAddress(m_serverFullName)) {
            // When the translated target is the local listener's IN port and a product is named,
            // the product's own port is used and the product code is cleared, so connect and
            // isLocalRequired see a plain local host and port.
            if (m_port == (new ListenerPortsData()).getProductPort("IN")) {
                if ((productCode != null) && (!productCode.equals(""))) {
                    PortsData product_data = new PortsData();
                    m_port = product_data.getProductPort(productCode);
                }
                productCode = "";
            }
        }

    }

    /**
     * Handles /application_name/<name>/ followed by a machine-specific alias: it connects to the
     * machine translated from the first two segments and passes on the rest as the alias. Example:
     * /application_name/app/server_n_code/a/b translates /application_name/app and leaves
     * /server_n_code/a/b.
     */
    private boolean handleAliasForDirectRoutingToProxyByApplicationName() throws CommunicationException {
        // if this is not an application name alias then no translation
        if (!m_alias.startsWith("/application_name/")) {
            return false;
        }

        // translate only if a machine specific alias follows the application name
        if ((m_alias.indexOf("/product_n_code/") != -1) || (m_alias.indexOf("/server_n_code/") != -1) ||
                (m_alias.indexOf("/install_id/") != -1) || (m_alias.indexOf("/server_n_port/") != -1) ||
                (m_alias.indexOf("/server_id/") != -1) || (m_alias.indexOf("/main") != -1)) {
            StringTokenizer token_tok = new StringTokenizer(m_alias, "/");
            // The first token is the literal application_name, skipped; the second is the name.
            String machine = token_tok.nextToken();
            machine = "/application_name/" + token_tok.nextToken();

            //create the proxy alias object that  will do the translation
            AliasTranslator pat = new AliasTranslator(machine);
            TargetRouterData data = pat.getRoutingData();
            m_serverFullName = data.getAddress();
            m_port = data.getMainPort();
            productCode = data.getProduct();

            String internalAlias = m_alias.substring("/application_name/".length(), m_alias.length());
            int i = internalAlias.indexOf("/");
            // Removes the /application_name/ prefix and the name, keeping the remainder starting
            // with its slash.
            m_alias = internalAlias.substring(i);

            return true;
        }

        return false;
    }

    /**
     * When TargetRouter finds a proxy part, the request connects to that proxy and forwards the
     * remainder as the alias. The stripping assumes the alias starts with /proxy/, e.g.
     * /proxy/7/server_n_port/h/9 leaves /server_n_port/h/9.
     */
    private boolean handleAliasForDirectRoutingToProxy() throws PssInternalException {
        String proxy = TargetRouter.getComplexProxyAlias(m_alias);
        if (proxy == null) {
            return false;
        }

        AliasTranslator alias = new AliasTranslator(proxy);
        TargetRouterData routingData = alias.getRoutingData();
        m_serverFullName = routingData.getAddress();
        m_port = routingData.getMainPort();
        productCode = routingData.getProduct();

        String internalAlias = m_alias.substring("/proxy/".length(), m_alias.length());
        int i = internalAlias.indexOf("/");
        m_alias = internalAlias.substring(i);

        return true;
    }

    /**
     * Any alias starting with /main is routed to the site server's address and port with the local
     * product code, and normalised to exactly /main; inside the site process it is left to the
     * later steps.
     */
    private boolean handleAliasForRoutingToMain() throws CommunicationException {
        if (!m_alias.startsWith("/main")) {
            return false;
        }

        if (CommunicationForI3FP.inI3FP) {
            return false;
        }
        m_serverFullName = new SiteConfigParms().getI3FPServerAddress();
        m_port = new SiteConfigParms().getI3FPServerPort();
        productCode = new ProductCodeInfrastructure().getCode();
        m_alias = "/main";

        return true;
    }

    /**
     * Query fragment sent with every request: local host name and a registered product, or
     * "unknown" when none is registered.
     */
    private String getClientDetailsHeader() throws PssInternalException {
        String product = PreciseServer.getAnyRegisteredProduct();
        if (product == null) {
            product = "unknown";
        }
        String ret = "CLIENT_IP=" + IpUtil.getLocalHostName() + "&" +
                "CLIENT_PRODUCT=" + product;
        return ret;
    }

    /**
     * Query fragment that tells the receiver which crypt setup (folder and install-key mode) the
     * streams below use.
     */
    private String getCryptId() throws CommunicationException {
        String cryptId = CryptStreamFactory.getInstance(m_encryptionFolder, m_installKeyMode).getCryptId();
        return "CRYPT_ID=" + cryptId;

    }

    /**
     * Sends a <code>ClientData</code> instance to the configured target and receives the response
     *
     * @param outData
     * @return <code>ClientData</code> with the resultant data from the server
     * @throws PssInternalException
     */
    public ClientData sendAndReceive(ClientData outData) throws PssInternalException {
        // Routing and the action message are recomputed on each call from the current fields.
        try {
            handleAliasForDirectRouting();
            constructActionMessage();

            // Every failure, including ones already typed, is rewrapped so the message names the
            // resolved target.
            return sendAndReceiveWrapped(outData, toString());

        } catch (Exception e) {
            //wrap so the error carries the routing details of this request
            throw new CommunicationException(m_actionMessage, e);
        }
    }

    /**
     * Computes the body length and then picks the in-process or HTTP path; the returned ClientData
     * reads its XML and any trailing binary data from the response stream.
     */
    private ClientData sendAndReceiveWrapped(ClientData outData, String toString) throws PssInternalException {
        int xmlLen = 0;
        // Restarts from the preset length so repeated sends do not keep adding XML sizes.
        m_dataLength = m_presetDataLength;
        String xmlString = "";
        if (outData.getXml() != null) {
            // Raw format is used so the length measured below matches the bytes actually written
            // by send.
            xmlString = new XmlPrinter(outData.getXml()).setFormat(Format.getRawFormat()).toString();
            try {
                // The length is in UTF-8 bytes, not characters, e.g. a two-character string with
                // one accented letter counts 3.
                xmlLen = xmlString.getBytes("UTF-8").length;

                // With a preset stream length, the total is preset plus XML, e.g. 1000 + 200 =
                // 1200. With no preset but a stream, the length stays null because it cannot be
                // known ahead.
                if (m_dataLength != null) {
                    m_dataLength += xmlLen;
                } else if ((outData.getInputStream() == null) &&
                        (m_dataLength == null)) {
                    m_dataLength = xmlLen;
                }

            } catch (IOException e) {
                throw new CommunicationException(
                        "error in converting xml string to bytes array", e);
            }
        }

        ClientData ret;
        if (isLocalRequired()) {
            MessageParms msgParms = new MessageParms(m_serviceId);
            ret = localRun(outData, xmlLen, msgParms);
        } else {
            OutputStream sendOut = connect(outData, xmlLen);
            send(sendOut, outData.getInputStream(), xmlString);
            ret = receive();
        }
        return ret;
    }

    private OutputStream connect(ClientData sendData, int xmlLen)
            throws PssInternalException {
        String productData = "";
        if (productCode.trim().length() > 0) {
            productData = "/" + productCode;
        }

        String urlAddress = "http://" + m_serverFullName + ":" + m_port +
                "/precise/server" + productData + "?" +
                "MSGCODE=" + m_serviceId + "&" +
                "TARGET=" + m_alias + "&" +
                "COMPRESS=" + "false" + "&" +
                "CRYPT=" + m_encrypt + "&" +
                "XMLLEN=" + xmlLen + "&" +
                "VERSION=" + "9.5.0" + "&" +
                getClientDetailsHeader() + "&" +
                getCryptId() + "&" +
                "TIMEOUT=" + m_timeout;

        try {
            // The body length is the one computed in sendAndReceiveWrapped, and it may be null
            // when a stream of unknown length is sent.
            m_url = new Connector(m_serverFullName, m_port, urlAddress, m_timeout, m_dataLength, m_connectTimeOut);
            return m_url.getOutputStream();
        } catch (Exception e) {
            CommunicationConnectException ce;
            // Connect failures are sorted into unknown host, connect timeout and other. Only the
            // last two are passed to updateConnectResource, which fills in server, port, IP and
            // alias only when no error number is set yet.
            if (CommunicationConnectException.isUnknownHostError(e)) {
                ce = new CommunicationConnectException("unknown host " + m_serverFullName, e);
                ce.setUnknownHostError();
                ce.setErrorNumber(17710);
                ce.setParameter("server", m_serverFullName);
            } else {
                String ip = "unknown";
                try {
                    // The IP is only for the message; a failed lookup keeps "unknown" and is
                    // logged at fine level.
                    ip = IpUtil.getIpFromName(m_serverFullName);
                } catch (PssInternalException eip) {
                    new CommunicationLogger(null).logFine("Unable to translate host name to IP", eip);
                }
                if (CommunicationConnectException.isConnectTimeOutException(e)) {
                    ce = new CommunicationConnectException("Connection timeout error occurred while connecting to server: " + m_serverFullName + "(IP " + ip + ") " + "port: " + m_port + ". Make sure the server is up and respond to ping.", e);
                    ce.setConnectTimeoutError();
                    ce.setErrorNumber(17734);
                    ce.setParameter("server", m_serverFullName);
                } else {
                    ce = new CommunicationConnectException("cannot connect to server: "
                            + m_serverFullName + "(IP " + ip + ") " + "port: " + m_port
                            + " alias " + m_alias + ". check that there is listener on that server and port", e);
                }
                updateConnectResource(ce);
            }
            throw ce;
        }
    }

    /**
     * Decides the in-process path. The target must be local by isLocal, no product code may be
     * set, and local invocation must be allowed. An alias, whether given or found by message
     * lookup, keeps the call local only when it is /main and this is the main JVM.
     */
    private boolean isLocalRequired() throws PssInternalException {
        if (!isLocal(m_serverFullName, m_port)) {
            return false;
        }
        if (productCode.trim().length() > 0) {
            return false;
        }

        if (!m_localInvocationAllowed) {
            return false;
        }

        if (m_alias.trim().length() == 0) {
            MessageParms msgParms = new MessageParms(m_serviceId);
            // A lookup message with no alias is given its lookup server as alias, which changes
            // both this decision and the TARGET sent.
            if (msgParms.isLookup()) {
                m_alias = msgParms.getLookupServer();
            }
        }

        if (m_alias.trim().length() > 0) {
            // Resets host and port to the site server even when false is returned next, so the
            // HTTP path then connects there with the alias.
            getI3fpData();
            if (!m_alias.equals("/main")) {
                return false;
            }
            try {
                if (!MainThread.isMainJvm()) {
                    return false;
                }
            } catch (Exception e) {
                throw new CommunicationException("failed checking main thread", e);
            }
        }
        // Marks the error text so failures show that the call ran in-process.
        m_actionMessage += " in local jvm invoke";
        return true;
    }

    /**
     * Fills the error's parameters only when this call sets its error number, so an error that
     * already carries a number keeps its own parameters.
     */
    private void updateConnectResource(PssInternalException e) {
        if (e.setErrorNumberIfNotSet(17672)) {
            e.setParameter("server", m_serverFullName);
            e.setParameter("port", m_port);
            String ip = "unknown";
            try {
                ip = IpUtil.getIpFromName(m_serverFullName);
            } catch (PssInternalException e1) {
            }
            e.setParameter("ip", ip);
            if ((m_alias != null) && (m_alias.length() != 0)) {
                e.setParameter("alias", "(" + m_alias + ") ");
                if (m_alias.equals("/main")) {
                    // The /main alias is translated as if off the main thread, so the report shows
                    // the real site address. The flag is restored in finally, and any failure
                    // leaves the parameters already set.
                    boolean isMain = MainThread.isMainThread();
                    try {
                        MainThread.setMainThread(false);
                        if (new CommunicationVerifier().isI3fpUp()) {
                            AliasTranslator aliasTranslator = new AliasTranslator(m_alias);
                            TargetRouterData targetRouterData = aliasTranslator.getRoutingData();
                            e.setParameter("server", targetRouterData.getAddress());
                            e.setParameter("port", targetRouterData.getMainPort());
                        } else {
                            e.setParameter("server", m_serverFullName);
                            e.setParameter("port", m_port);
                        }
                    } catch (PssInternalException e1) {
                        return;
                    } finally {
                        MainThread.setMainThread(isMain);
                    }
                }
            } else {
                e.setParameter("alias", "");
            }
        }
    }

    /**
     * Wraps the HTTP reply in a decrypting stream that uses the same crypt settings as send, then
     * builds the result from it.
     */
    private ClientData receive() throws CommunicationException {
        InputStream urlIn;
        try {
            urlIn = m_url.getInputStream(m_serviceId);
        } catch (IOException e) {
            throw new CommunicationException(
                    "error in getting communication returned input stream", e);
        }
        CommunicationInputStream response = new CommunicationInputStream(urlIn, m_serviceId, m_installKeyMode, m_encrypt, m_encryptionFolder);
        //class adds its action message if exception happens
        response.setExceptionHandler(m_actionMessage);
        m_response = response;
        return prepareResult();
    }

    /**
     * Writes the XML and then the optional binary stream through the encrypting wrapper, and
     * closes it only after both are written. The copy keeps the output open so a single close ends
     * the body. On a write error the raw stream is closed before rethrowing.
     */
    private void send(OutputStream srcOutput, InputStream sendStream, String xmlString) throws CommunicationException {
        CommunicationOutputStream out = new CommunicationOutputStream(srcOutput, m_serviceId, m_installKeyMode, m_encrypt, m_encryptionFolder);
        try {
            out.write(xmlString.getBytes("UTF-8"));
        } catch (IOException e) {
            try {
                srcOutput.close();
            } catch (Exception e1) {
            }
            throw new CommunicationException(
                    "ioerror in writing xml data to output stream", e);
        }
        if (sendStream != null) {
            try {
                EnhancedInputStream ein = new EnhancedInputStream(sendStream);
                ein.setCloseOutputOnEnd(false);
                ein.copyTo(out);
            } catch (PssInternalException e) {
                try {
                    srcOutput.close();
                } catch (Exception e1) {
                }
                throw new CommunicationException(
                        "ioerror in writing binary data to output stream", e);
            }
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new CommunicationException(
                    "ioerror in closing output stream of send communication data",
                    e);
        }
    }

    /**
     * Runs the service in this JVM. The runner reads the XML joined with the optional stream and
     * writes the reply into a pipe that the caller reads back. Setting m_local makes
     * getReturnedXmlLen ask the runner instead of HTTP headers.
     */
    private ClientData localRun(ClientData sendData, int xmlLen, MessageParms msgParms)
            throws PssInternalException {
        m_local = true;
        checkTraceFlag();
        // Same query keys as the HTTP URL, minus crypt, compress and timeout, because the local
        // path neither encrypts nor compresses.
        QueryStringParms queryParms = new QueryStringParms(
                getClientDetailsHeader() + "&" +
                        "XMLLEN=" + xmlLen + "&" +
                        "VERSION=" + "9.5.0" + "&" +
                        "MSGCODE=" + m_serviceId + "&" +
                        "TARGET=" + m_alias);
        JoinedXmlInputStream joined = new JoinedXmlInputStream(sendData.getXml(),
                sendData.getInputStream());
        CommunicationPipedInputStream pipeIn = new CommunicationPipedInputStream();
        // Bounds how long a read on the pipe waits for the runner.
        pipeIn.setTimeout(m_timeout);
        if (pipeWriteSide != null) {
            pipeIn.setActiveWriteThread(pipeWriteSide);
        }
        CommunicationPipedOutputStream pipeOut;
        try {
            pipeOut = new CommunicationPipedOutputStream(pipeIn);
        } catch (IOException e) {
            throw new CommunicationException("error in creating pipe outputstream", e);
        }
        runner = new MessageRunnerThread("local-run", traceOn, queryParms, msgParms,
                joined, pipeOut, SiteConfigParms.getLocalBindAddress());
        // The runner is started before the reply stream is read, so prepareResult can wait on it.
        runner.start();
        m_response = new ExceptionHandlingInputStream(pipeIn, m_actionMessage);
        return prepareResult();
    }

    /*
     * Reads the trace flag from the cached parameters unless traces are disabled
     */
    private void checkTraceFlag() throws CommunicationException {
        // When traces are disabled the static flag keeps whatever an earlier call read.
        if (m_disableTrace) {
            return;
        }
        CachedParameters cache = new CachedParameters("local-run");
        traceOn = cache.getParmAsBoolean("TRACE", false);
    }

    /**
     * Turns the response stream into ClientData marked as a response. On failure the stream is
     * closed and the cause is rewrapped: refused connections get connect details through
     * updateConnectResource, and timeouts get their own message.
     */
    private ClientData prepareResult() throws CommunicationException {
        try {
            int xmlLen = getReturnedXmlLen();
            ClientData data = new ClientData(m_local, xmlLen, m_response, m_actionMessage);
            data.isResponse = true; //indicates the data is an service executed is response to a client request.
            return data;
        } catch (CommunicationException ce) {
            try {
                m_response.close();
            } catch (Exception e1) {
            }

            String errorMessage = "communication error";
            if (CommunicationConnectException.isConnectError(ce)) {
                errorMessage = "error was caused due to connection refused. Make sure that required agents are up and running.";
                updateConnectResource(ce);
            } else if (CommunicationException.isTimeoutError(ce)) {
                errorMessage = "error was caused due to timeout.";
            }
            CommunicationException ce2 = new CommunicationException(errorMessage, ce);
            throw ce2;
        }
    }

    /**
     * Number of XML bytes at the start of the reply. Locally it waits for the runner up to the
     * timeout; remotely it comes from the RETURNED_XML_LEN header.
     */
    int getReturnedXmlLen() throws CommunicationException {
        if (m_local) {
            returnedXmlLen = runner.getReturnedXmlLen(m_timeout);
        } else {
            try {
                returnedXmlLen = new Integer(
                        m_url.getHeaderField("RETURNED_XML_LEN")).intValue();
            } catch (NumberFormatException e) {
                // A missing or non-numeric header counts as no XML.
                returnedXmlLen = 0;
            } catch (IOException e) {
                CommunicationException ce = new CommunicationException("error in getting xmllen header field", e);

                if (e instanceof CommunicationIOException) {
                    CommunicationIOException cioe = (CommunicationIOException) e;
                    if (cioe.isApacheError()) {
                        // When the IO failure is marked as an Apache error, a separate error
                        // number is set on the exception.
                        ce.setErrorNumber(11146);
                    }
                }

                throw ce;
            }
        }
        return returnedXmlLen;
    }

    /**
     * Example: with a 30000 ms connect timeout, setTimeout(10000) sets both to 10000, while a
     * larger value leaves the connect timeout alone. Calling setConnectTimeOut afterwards
     * overrides this.
     */
    public void setTimeout(int timeoutMilliseconds) {
        m_timeout = timeoutMilliseconds;
        // if the timeout is less than connection timeout, we want to
        // set the connect time out to be the same.
        if (m_connectTimeOut > timeoutMilliseconds) {
            m_connectTimeOut = timeoutMilliseconds;
        }
    }


    public void setConnectTimeOut(int connectTimeOut) {
        this.m_connectTimeOut = connectTimeOut;
    }

    public void setInstallKeyMode(boolean installMode) {
        m_installKeyMode = installMode;
    }

    /**
     * A forced-local request is always local. The listener-check service is never local, so the
     * check really crosses the network. Otherwise both the address and the port must be local
     * ones.
     */
    private boolean isLocal(String server, int port) throws PssInternalException {
        if (m_forceLocal) {
            return true;
        }

        if (m_serviceId.equals("in-check-listener-id")) {

            return false;
        }

        // Reloaded on each check, so ports registered since the last check are taken into account.
        m_ports = new PortsData();

        if (isLocalAddress(server)
                && m_ports.isLocalPort(port)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isLocalAddress(String server) throws PssInternalException {
        return new SiteConfigParms().isLocalAddress(server);
    }

    /**
     * Length of the stream sent after the XML; the XML size is added at each send, so the value
     * passed here must exclude it.
     */
    public void setDataLength(int dataLen) {
        m_presetDataLength = dataLen;
        m_dataLength = dataLen;
    }

    /*
      returns main information about ClientRequestor routing details
     */
    public String getRoutingDetails() {
        // Fields that are null are skipped; an empty alias still prints as "alias ".
        String output = "";
        if (m_serverFullName != null) {
            output += m_serverFullName + ":" + m_port + " ";
        }

        if (m_alias != null) {
            output += "alias " + m_alias;
        }

        return output;
    }

    @Override
    public String toString() {
        // The alias wins over the host when it is non-empty.
        if ((m_alias != null) && (m_alias.length() > 0)) {
            return m_serviceId + " " + m_alias;
        }

        return m_serviceId + " " + m_serverFullName;
    }

    public String getServiceId() {
        return m_serviceId;
    }

}
