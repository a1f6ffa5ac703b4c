/*
 * Sends a service request, identified by a message code, to a listener and wraps the reply as
 * ClientData. sendAndReceive first rewrites the target alias into a concrete host, port and
 * product. It then builds the error context text and measures the XML. Finally it either runs the
 * message in this JVM through a pipe and a runner thread, or opens an HTTP connection, streams XML
 * plus optional binary data, and reads the response. Routing fields are changed in place by each
 * step, so the order of those calls matters.
 */
package com.sydalia.shared.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.communication.core.RelayAliasTranslator;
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
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import org.jdom.output.Format;

public class ClientRequestor {

	private String m_serviceId;
	private String m_serverFullName;
	private int m_port;
	private String m_alias = "";
	private String productCode = "";
	private boolean m_forceLocal = false;
	private boolean m_local = false;
	/**
	 * Operation timeout in milliseconds, one hour by default; sent as TIMEOUT, passed to the
	 * Connector and used for pipe reads and the runner's reply length wait.
	 */
	private int timeout = 3600000;
	private int returnedXmlLen;
	private InputStream m_response;
	private PortsData m_ports;
	/**
	 * Set only by localRun; getReturnedXmlLen reads it when m_local is true.
	 */
	private MessageRunnerThread runner;
	private Connector m_url;
	/**
	 * Static, so a value read by one instance's checkTraceFlag is seen by every instance in the
	 * JVM.
	 */
	private static boolean traceOn = false;
	/**
	 * Prefix for errors raised while reading the response; built by constructActionMessage after
	 * routing so it names the final host, port, product and alias.
	 */
	private String m_actionMessage;
	private Thread pipeWriteSide = null;
	private boolean m_encrypt = true;
	private boolean m_disableTrace = false;
	private boolean m_installKeyMode = false;
	/**
	 * Sent to the listener as the COMVER query parameter.
	 */
	private String m_communicationVersion = "800";
	// allows to invoke the messages locally
	private boolean m_localInvocationAllowed = true;
	// allows to enable routing to communication servers directly
	private boolean m_direct = true;
	/**
	 * Tri-state static cache: null until directDisabled first checks the config file, then fixed
	 * for the life of the JVM.
	 */
	private static Boolean m_directDisabled = null;
	private String m_encryptionFolder = null;
	/**
	 * Content length handed to the Connector; recomputed on every send from m_presetDataLength
	 * plus the XML byte count, and null when it cannot be known.
	 */
	private Integer m_dataLength = null;
	// length given through setDataLength, without the XML size
	private Integer m_presetDataLength = null;
	// connection timeout; also set by setTimeout when the operation timeout is short
	private Integer m_connectTimeOut = null;

	/**
	 * On the main thread the request is addressed through the "/main" alias. Inside the I3FP
	 * process it is forced to run locally on loopback with port 0. Otherwise it targets the
	 * configured I3FP server address and port.
	 */
	public ClientRequestor(String serviceId) throws CommunicationException {
		try {
			if (MainThread.isMainThread()) {
				initializeWithAlias(serviceId, "/main");
				return;
			}
		} catch (Exception e) {
			throw new CommunicationException("error initialize for main alias", e);
		}
		m_serviceId = serviceId;
		if (CommunicationForI3FP.inI3FP) {
			m_serverFullName = "127.0.0.1";
			m_port = 0;
			m_forceLocal = true;
		}
		else
			getI3fpData();
		verifyServiceId();
	}
	
	public ClientRequestor(String serviceId, String theHost, int thePort, String product) throws CommunicationException {
		m_serviceId = serviceId;
		m_serverFullName = theHost;
		m_port = thePort;
		if (product != null)
			productCode = product;
		verifyServiceId();
	}
	
	public ClientRequestor(String serviceId, String serverFullName, int thePort)
			throws CommunicationException {
		m_serviceId = serviceId;
		m_serverFullName = serverFullName;
		m_port = thePort;
		verifyServiceId();
	}
	
	/**
	 * A "/proxy/" alias marks the caller as main thread, unless it is inside I3FP. Server and
	 * product code aliases must not be used from the main thread.
	 */
	public ClientRequestor(String serviceId, String alias)
			throws PssInternalException {
		if (alias.startsWith("/proxy/") && !CommunicationForI3FP.inI3FP)
			MainInformation.setMainThreadIfRequired();
		if (alias.startsWith("/server_n_code/") || alias.startsWith("/product_n_code/"))
			MainThread.verifyNotMainThread();
		initializeWithAlias(serviceId, alias);
	}
	
	private void initializeWithAlias(String serviceId, String alias) throws CommunicationException {
		m_serviceId = serviceId;
		m_alias = alias;
		getI3fpData();
		verifyServiceId();
	}
	
	private void verifyServiceId() throws CommunicationException {
		if (m_serviceId == null)
			throw new CommunicationException("service id must not be null");

	}
	
	public void setAlias(String alias) {
		m_alias = alias;
	}
	
	public void setCommunicationVersion(String version) {
		m_communicationVersion = version;
	}
	
	@Deprecated
	public void setOldCompatability(boolean enable) {}
	
	public void disableTraces(boolean disable) {
		m_disableTrace = disable;
	}
	
	public void setEncrypt(boolean encrypt) {
		m_encrypt = encrypt;
	}
	
	/**
	 * Rebuilds the action message at once so its wording matches the local or remote choice.
	 */
	public void runOnLocalJVM(boolean runLocally) {
		m_forceLocal = runLocally;
		constructActionMessage();
	}
	
	/**
	 * Overwrites host and port with the configured I3FP server values; isLocalRequired also calls
	 * this, which changes the routing fields even when it then returns false.
	 */
	private void getI3fpData() throws CommunicationException {
		SiteConfigParms i3data = new SiteConfigParms();
		m_serverFullName = i3data.getI3FPServerAddress();
		m_port = i3data.getI3FPServerPort();
	}

	public void setActiveWriteThread(Thread th) {
		pipeWriteSide = th;
	}
	
	private void constructActionMessage() {
		if (m_forceLocal)
			m_actionMessage = "error occured while addressing to service("
					+ m_serviceId + ") locally";
		else {
			m_actionMessage = "error occured while addressing to service("
					+ m_serviceId + ") host(" + m_serverFullName + ") port("
					+ m_port + ")";
			if (productCode != null && productCode.length() > 0)
				m_actionMessage += " product(" + productCode + ")";
			if (m_alias != null && m_alias.length() > 0)
				m_actionMessage += " alias(" + m_alias + ")";
		}
	}
	
	public void setDirect(boolean direct) throws CommunicationException {
		m_direct = direct;
	}
	
	public void setEncryptionFolder(String folder) {
		m_encryptionFolder = folder;
	}
	
	/**
	 * Checks for the disable_direct_routing file only once per JVM, so creating or deleting the
	 * file later has no effect until restart.
	 */
	private boolean directDisabled() throws CommunicationException {

		if (m_directDisabled == null) {
			String fileName = CommunicationConsts.PATH_CONFIG + File.separator + "disable_direct_routing";
			if(new File(fileName).exists())
				m_directDisabled = new Boolean(true);
			else m_directDisabled = new Boolean(false);
		}

		return m_directDisabled;
	}

	/**
	 * Runs only on an I3FP machine from the main thread. Server-style aliases are first translated
	 * to proxy aliases. With no alias left, requests aimed at the local I3FP port, local port 0 or
	 * the I3FP address and port are left as they are. Any other host and port may be given a relay
	 * alias.
	 */
	private void handleAliasForRelayMainToServers() throws PssInternalException {
		if(!(new SiteConfigParms()).isI3fpMachine())
			return;
		if(!MainThread.isMainThread())
			return;
		replaceAliasWithProxyAlias();
		if(!m_alias.equals(""))
			return;
		if((new SiteConfigParms()).isLocalAddress(m_serverFullName) && (new SiteConfigParms()).getI3FPServerPort() == m_port)
			return;
		if((new SiteConfigParms()).isLocalAddress(m_serverFullName) && m_port == 0)
			return;
		if((new SiteConfigParms()).getI3FPServerAddress().equals(m_serverFullName) && (new SiteConfigParms()).getI3FPServerPort() == m_port)
			return;
		
		handleAliasForNewServersOrDirectAccess();
	}

	/**
	 * Two lookups are tried in order: the proxy registered for this host and port, then the server
	 * record's own proxy. Either gives an alias such as "/proxy/7/server_n_port/db1/5555" when
	 * that proxy requires relaying to servers.
	 */
	private void handleAliasForNewServersOrDirectAccess() throws PssInternalException {
		Integer proxyId = ProxyServersBelonging.getInstance().
				getProxyIdByServerAndPort(m_serverFullName, m_port);
		
		if(proxyId != null) {
			DbProxy dbProxy = DbProxy.loadById(proxyId, false);
			
			if(dbProxy != null && RelayAliasTranslator.isRelayToServersRequired(
					DbProxy.loadById(proxyId, true))) {
				m_alias = "/proxy/" +proxyId + "/server_n_port/" + m_serverFullName + "/" + m_port;
				return;
			}
		}
		
		DbServer dbServer = DbServer.loadByFullNameAndPort(m_serverFullName,  m_port, false, false);
		
		if(dbServer == null)
			return;
		if(RelayAliasTranslator.isRelayToServersRequired(dbServer.getProxy())) 
			m_alias = "/proxy/" + dbServer.getProxy().getId() + "/server_n_port/" + m_serverFullName + "/" + m_port;
	}

	private void replaceAliasWithProxyAlias() throws PssInternalException {
		if(m_alias.startsWith("/server_n_code/") || m_alias.startsWith("/install_id/")
				|| m_alias.startsWith("/server_n_port/") || m_alias.startsWith("/server_id/"))
			m_alias = new RelayAliasTranslator(m_alias).getTranslatedAlias();
	}

	/**
	 * For "/product_n_code/" aliases other than those for the IN/FP product, the main-thread flag
	 * is cleared. Nothing here restores it afterwards.
	 */
	private void turnOffMainThreadForGui() throws CommunicationException {
		if(new EnhancedString(m_alias).isEmptyOrNull())
			return;
		if(!m_alias.startsWith("/product_n_code/"))
			return;
		if(m_alias.startsWith("/product_n_code/IN/FP"))
			return;
		if(!MainThread.isMainThread())
			return;
		MainThread.setMainThread(false);
	}

	/**
	 * Each handler may rewrite m_alias, host, port and product, and the first one that claims the
	 * alias ends the routing. Direct resolution runs only when direct routing is on for this
	 * instance and is not disabled by the config file or by the local-run "direct-communication"
	 * parameter.
	 */
	private void handleAliasForDirectRouting() throws PssInternalException {
		handleAliasForRelayMainToServers();
		if(m_alias.equals(""))
			return;
		if(!m_direct)
			return;
		if(handleAliasForDirectRoutingToProxy())
			return;
		if(handleAliasForRoutingToMain())
			return;
		if(directDisabled())
			return;
		
		if(!(new CachedParameters("local-run")).
				getParmAsBoolean("direct-communication", true))
			return;
		AliasTranslator alias = new AliasTranslator(m_alias);
		TargetRouterData data = alias.getRoutingData();
		m_serverFullName = data.getAddress();
		m_port = data.getMainPort();
		productCode = data.getProduct();
		
		
		// Once the target host and port are known the alias is no longer needed, except "/main",
		// which the listener still needs.
		if(!m_alias.equals("/main"))
			m_alias = "";
			
		
		// A local target on the IN listener port that names a product is redirected to that
		// product's own port. The product code is then cleared so the URL has no product segment
		// and isLocalRequired can treat the target as local.
		if(isLocalAddress(m_serverFullName))
		 if(m_port == new ListenerPortsData().getProductPort("IN")) {
			 if(productCode != null && !productCode.equals("")) {
					PortsData ports = new PortsData();
					m_port = ports.getProductPort(productCode);
			 }
			 productCode = "";
		 }
	}

	/**
	 * Example: "/proxy/12/server_n_port/db1/5555" gives tokens "proxy" and "12". Host, port and
	 * product are resolved from "/proxy/12". internalAlias is "12/server_n_port/db1/5555", and
	 * cutting at its first slash leaves m_alias "/server_n_port/db1/5555" for the proxy to
	 * forward.
	 */
	private boolean handleAliasForDirectRoutingToProxy()
			throws CommunicationException {
		if(!m_alias.startsWith("/proxy/"))
			return false;
		// A bare "/proxy/<id>" alias is not handled here and falls through to the later routing
		// steps.
		if(m_alias.indexOf("/product_n_code/") == -1 && m_alias.indexOf("/server_n_code/") == -1
				&& m_alias.indexOf("/install_id/") == -1 && m_alias.indexOf("/server_n_port/") == -1
				&& m_alias.indexOf("/server_id/") == -1 && m_alias.indexOf("/main") == -1)
			return false;
		StringTokenizer token = new StringTokenizer(m_alias, "/");
		String proxyAlias = token.nextToken();
		proxyAlias = "/proxy/" + token.nextToken();
		AliasTranslator alias = new AliasTranslator(proxyAlias);
		TargetRouterData data = alias.getRoutingData();
		m_serverFullName = data.getAddress();
		m_port = data.getMainPort();
		productCode = data.getProduct();	
		
		String internalAlias = m_alias.substring("/proxy/".length(), m_alias.length());
		int nextAliasIndex = internalAlias.indexOf("/");
		m_alias = internalAlias.substring(nextAliasIndex);
		return true;
	}

	/**
	 * Outside I3FP, "/main" and anything starting with it is sent to the I3FP server with this
	 * installation's infrastructure product code, and the alias is normalised to exactly "/main".
	 */
	private boolean handleAliasForRoutingToMain() throws CommunicationException {
		if(m_alias.startsWith("/main"))
			if(!CommunicationForI3FP.inI3FP) {
				m_serverFullName = (new SiteConfigParms()).getI3FPServerAddress();
				m_port = (new SiteConfigParms()).getI3FPServerPort();
				productCode = (new ProductCodeInfrastructure()).getCode();
				m_alias = "/main";
				return true;
			}
		return false;
	}
	
	private String getClientDetailsHeader() {
		// Reports "unknown" when no product is registered, so the CLIENT_PRODUCT parameter is
		// never empty.
		String clientProduct = PreciseServer.getAnyRegisteredProduct();
		if(clientProduct == null)
			clientProduct = "unknown";
		
		String header = "CLIENT_IP=" + IpUtil.getLocalHostName() + "&" +
				"CLIENT_PRODUCT=" + clientProduct;
		return header;
	}
	
	private String getCryptId() throws CommunicationException {
		String id = CryptStreamFactory.getInstance(m_encryptionFolder, m_installKeyMode).getCryptId() ;
		return "CRYPT_ID=" + id;
	}
	
	/**
	 * Order matters: the main-thread flag must be settled before routing, which checks it. Routing
	 * must finish before the action message is built, because the message quotes the final host,
	 * port and alias.
	 */
	public ClientData sendAndReceive(ClientData sendData) throws PssInternalException {
		
		turnOffMainThreadForGui();
		handleAliasForDirectRouting();
		constructActionMessage();

		return sendAndReceiveWrapped(sendData);
	}

	private ClientData sendAndReceiveWrapped(ClientData sendData) throws PssInternalException {
		int xmlLen = 0;
		// Starts from the caller's preset length each time, so the XML size from an earlier send
		// is not added twice.
		m_dataLength = m_presetDataLength;

		String xmlString = "";
		if (sendData.getXml() != null) {
			xmlString = new XmlPrinter(sendData.getXml()).setFormat(
					Format.getRawFormat()).toString();			
			try {
				xmlLen = xmlString.getBytes("UTF-8").length;
				// With a preset of 1000 and 200 bytes of UTF-8 XML the length is 1200. Without a
				// preset it is the XML size only when no binary stream follows. Otherwise it stays
				// null because the total is unknown.
				if(m_dataLength != null)
					m_dataLength += xmlLen;
				else
					if (sendData.getInputStream() == null && m_dataLength == null)
						m_dataLength = xmlLen;
					
			} catch (IOException e) {
				throw new CommunicationException("error in converting xml string to bytes array", e);
			}
		}
		if (isLocalRequired()) {
			MessageParms msgParms = new MessageParms(m_serviceId);
			return localRun(sendData, xmlLen, msgParms);
		} else {
			OutputStream sendOut = connect(sendData, xmlLen);
			send(sendOut, sendData.getInputStream(), xmlString);
			return receive();
		}
	}

	private OutputStream connect(ClientData sendData, int xmlLen) throws CommunicationException {

		String productData = "";
		if (productCode.trim().length() > 0)
			productData = "/" + productCode;
		String urlAddress = "http://" + m_serverFullName + ":" + m_port + "/precise/server" + productData + "?" + 
				"MSGCODE=" + m_serviceId + "&" +
				"TARGET=" +	m_alias + "&" + 
				"COMPRESS=" + "false" + "&" + 
				"CRYPT=" + m_encrypt + "&" +
				"XMLLEN=" + xmlLen + "&" +
				"COMVER=" + m_communicationVersion + "&" +
				getClientDetailsHeader() + "&" +  
				getCryptId() + "&" +
				"TIMEOUT=" + timeout + "&" +
				"APPVER=" + sendData.getVersion();
		try {
			m_url = new Connector(m_serverFullName, m_port, urlAddress, timeout, m_dataLength, m_connectTimeOut);
			return m_url.getOutputStream();
		} catch (Exception e) {
			CommunicationConnectException connectException;
			// Unknown hosts get error 17710 with only the server parameter. The IP lookup is
			// skipped because the name cannot be resolved anyway.
			if(CommunicationConnectException.isUnknownHostError(e)) {
				connectException = new CommunicationConnectException("unknown host " +
						m_serverFullName, e);
				connectException.setUnknownHostError();
				connectException.setErrorNumber(17710);
				connectException.setParameter("server", m_serverFullName);
			}
			else  {
				String ip = "unknown";
				try {
					ip = IpUtil.getIpFromName(m_serverFullName);
				}
				catch (PssInternalException eip) {
					(new CommunicationLogger(null)).logFine("Unable to translate host name to IP", eip);
				}
				
				if (CommunicationConnectException.isConnectTimeOutException(e)) {
					connectException = new CommunicationConnectException(
							"Connection timeout error occurred while connecting " +
									"to server: " + m_serverFullName + "(IP " + ip + ")" + " port: " + m_port +
									". Make sure the server is up and respond to ping.", e);
					connectException.setConnectTimeoutError();
					connectException.setErrorNumber(17734);
					connectException.setParameter("server", m_serverFullName);
				}
				else {
					connectException = new CommunicationConnectException("cannot connect to server: " +
							m_serverFullName + "(IP " + ip + ")" + " port: " + m_port + " alias " + m_alias +
							". check that there is listener on that server and port", e);
				}
				// Covers both the timeout and the generic refusal case. Because a timeout already
				// carries 17734, the resource details are added only when setErrorNumberIfNotSet
				// reports that it applied 17672.
				updateConnectResource(connectException);
			}
			throw connectException;
		}
	}

	/**
	 * Local execution needs a local address and a local port, or a forced local run, plus a blank
	 * product code and local invocation allowed. With a blank alias, a lookup message may supply
	 * one. Any non-empty alias other than "/main", or "/main" outside the main JVM, sends the
	 * request over the network instead.
	 */
	private boolean isLocalRequired() throws PssInternalException {
		if (!isLocal(m_serverFullName, m_port))
			return false;
		if (productCode.trim().length() > 0)
			return false;
		if (!m_localInvocationAllowed)
			return false;
		if (m_alias.trim().length() == 0) {
			MessageParms msgParms = new MessageParms(m_serviceId);
			if (msgParms.isLookup()) {
				m_alias = msgParms.getLookupServer();
			}
		}
		if (m_alias.trim().length() > 0) {
			getI3fpData();
			if (!m_alias.equals("/main"))
				return false;
			try {
				if (!MainThread.isMainJvm())
					return false;
			} catch (Exception e) {
				throw new CommunicationException("failed checking main thread" ,e);
			}
		}
		// Appended after constructActionMessage has run, so local failures are marked as local JVM
		// invocations.
		m_actionMessage += " in local jvm invoke";
		return true;
	}

	/**
	 * Adds server, port, IP and alias parameters for the 17672 message. A failed IP lookup leaves
	 * "unknown".
	 */
	private void updateConnectResource(PssInternalException e) {
		if (e.setErrorNumberIfNotSet(17672)) {
			e.setParameter("server", m_serverFullName);
			e.setParameter("port", m_port);
			String ip = "unknown";
			try {
				ip = IpUtil.getIpFromName(m_serverFullName);
			} catch (PssInternalException eip) { // ip stays unknown
			}
			e.setParameter("ip", ip);
			if (m_alias == null || m_alias.length() == 0)
				e.setParameter("alias", "");
			else {
				e.setParameter("alias", "(" + m_alias + ") ");
				// For "/main", the reported server and port come from the alias translation when
				// the I3FP is up. The main-thread flag is cleared around that lookup and restored
				// in finally, whatever the outcome. A failure there keeps the parameters already
				// set.
				if (m_alias.equals("/main")) {
					boolean isMain = MainThread.isMainThread(); 
					try {
						MainThread.setMainThread(false);
						if ((new Verifier()).isI3fpUp()) {
							AliasTranslator aliasTranslator = new AliasTranslator(m_alias);
							TargetRouterData targetRouterData = aliasTranslator.getRoutingData();
							e.setParameter("server", targetRouterData.getAddress());
							e.setParameter("port", targetRouterData.getMainPort());
						}
						else {
							e.setParameter("server", m_serverFullName);
							e.setParameter("port", m_port);
						}
					} catch (PssInternalException eip) {
					} finally {
						MainThread.setMainThread(isMain);
					}
				}
			}
		}
	}
	
	private ClientData receive() throws CommunicationException {
		InputStream urlIn;
		try {
			urlIn = m_url.getInputStream();
		} catch (IOException e) {
			throw new CommunicationException("error in getting communication returned input stream", e);
		}
		// Wraps the HTTP response so it is decrypted with the same key mode, encryption flag and
		// folder used when sending. Read errors carry the action message.
		CommunicationInputStream response = new CommunicationInputStream(urlIn, m_serviceId, m_installKeyMode, m_encrypt, m_encryptionFolder);
		response.setExceptionHandler(m_actionMessage);
		m_response = response;
		return prepareResult();
	}

	/**
	 * Writes the XML bytes first and then copies the optional binary stream, matching the XMLLEN
	 * split announced in the URL.
	 */
	private void send(OutputStream srcOutput, InputStream sendStream, String xmlString) throws CommunicationException {
		CommunicationOutputStream out = new CommunicationOutputStream(srcOutput, m_serviceId, m_installKeyMode, m_encrypt, m_encryptionFolder);
		try {
			out.write(xmlString.getBytes("UTF-8"));
		} catch (IOException e) {
			// Closes the stream before rethrowing so the connection is not left half-written.
			closeQuietly(out);
			throw new CommunicationException("ioerror in writing xml data to output stream", e);
		}
		if (sendStream != null) {
			try {
				EnhancedInputStream ein = new EnhancedInputStream(sendStream);
				// Keeps the copy from closing the output, so the single close below both finishes
				// the request and reports its own failure.
				ein.setCloseOutputOnEnd(false);
				ein.copyTo(out);
			} catch (PssInternalException e) {
				closeQuietly(out);
				throw new CommunicationException("ioerror in writing binary data to output stream", e);
			}
		}
		try {
			out.close();
		} catch (IOException e) {
			throw new CommunicationException("ioerror in closing output stream of send communication data", e);
		}
	}

	private void closeQuietly(OutputStream out) {
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the message on a MessageRunnerThread in this JVM. The thread reads the joined XML and
	 * binary input and writes its reply into a pipe whose read side becomes the response. The
	 * address is given as loopback, with the same client header and XMLLEN and MSGCODE parameters
	 * used remotely.
	 */
	private ClientData localRun(ClientData sendData, int xmlLen,
			MessageParms msgParms) throws PssInternalException {
		m_local = true;
		checkTraceFlag();

		QueryStringParms queryParms = new QueryStringParms(getClientDetailsHeader() + "&" +
				"XMLLEN="
				+ xmlLen + "&" + 
				"MSGCODE="
				+ m_serviceId + "&" + 
				"TARGET="
				+ m_alias);

		JoinedXmlInputStream joined = new JoinedXmlInputStream(sendData
				.getXml(), sendData.getInputStream());
		CommunicationPipedInputStream pipeIn = new CommunicationPipedInputStream();
		pipeIn.setTimeout(timeout);
		// Registers the caller's writer thread, if one was given, with the pipe's read side.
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
				joined, pipeOut, "127.0.0.1");
		runner.start();
		m_response = new ExceptionHandlingInputStream(pipeIn, m_actionMessage);
		return prepareResult();
	}

	private void checkTraceFlag() throws CommunicationException {

		// When traces are disabled the shared static flag is left as it last was, false unless
		// another instance read TRACE as true.
		if (m_disableTrace) // no need to check for trace, already forced to
			// false
			return;
		CachedParameters cache = new CachedParameters(
				"local-run");
		traceOn = cache.getParmAsBoolean("TRACE", false);
	}

	/**
	 * creates the data class for the calling method
	 * 
	 * @throws CommunicationException
	 */
	private ClientData prepareResult() throws CommunicationException {
		try {
			int xmlLen = getReturnedXmlLen();

			ClientData data = new ClientData(m_local, xmlLen, m_response, m_actionMessage);
			data.isResponse = true;

			return data;
		} catch (CommunicationException e) {
			try {
				m_response.close();
			} catch (Exception e2) {
			}
			String errorMessage = "communication error";

			if (CommunicationConnectException.isConnectError(e)) {
				errorMessage = "error was caused due to connection refused. "
					+ "Make sure that required agents are up and running.";
				updateConnectResource(e);
			} else {
				if (e.isInterrupted()) {
					errorMessage = "error was caused due to timeout.";
				}
			}

			CommunicationException ce = new CommunicationException(
					errorMessage, e);
			throw ce;
		}
	}

	/**
	 * Remote replies take the length from the RETURNED_XML_LEN header. A missing or non-numeric
	 * header gives 0 through NumberFormatException. Local runs wait up to the timeout for the
	 * runner to report it. An IO failure flagged as an Apache error gets error 11146.
	 */
	int getReturnedXmlLen() throws CommunicationException {
		if (m_local) {
			returnedXmlLen = runner.getReturnedXmlLen(timeout);
		} else {
			try {
				returnedXmlLen = new Integer(m_url
						.getHeaderField("RETURNED_XML_LEN"))
						.intValue();
			} catch (NumberFormatException e) {
				returnedXmlLen = 0;
			} catch (IOException e) {
			    CommunicationException communicationException = new CommunicationException("error in getting xmllen header field", e);
			    if(e instanceof CommunicationIOException) {
			        CommunicationIOException communicationIOException = ((CommunicationIOException)e);
			        if(communicationIOException.isApacheError())
			            communicationException.setErrorNumber(11146);
			    }
				throw communicationException;
			}
		}
		return returnedXmlLen;
	}

	/**
	 * Short timeouts also cap connection setup: 5000 sets both values to 5000, while 60000 leaves
	 * the connect timeout unchanged.
	 */
	public void setTimeout(int milisec) {
		timeout = milisec;
		if (milisec < 30000)
			m_connectTimeOut = milisec;
	}
	
	public void setConnectTimeOut(Integer connectTimeOut) {
		m_connectTimeOut = connectTimeOut;
	}
	
	public void setInstallKeyMode(boolean installMode) {
		m_installKeyMode = installMode;
	}
	
	/**
	 * The listener check message id is never run locally, so it always tests a real network
	 * listener unless a local run is forced.
	 */
	private boolean isLocal(String server, int _port)
			throws CommunicationException {
		if (m_forceLocal)
			return true;
		
		if (m_serviceId.equals("in-check-listener-id"))
			return false;
		m_ports = new PortsData();
		if ((isLocalAddress(server))&&(m_ports.isLocalPort(_port)))
			return true;
		else
			return false;
	}

	private boolean isLocalAddress(String server)
			throws CommunicationException {
		return (new SiteConfigParms()).isLocalAddress(server);
	}
	
	/**
	 * Kept separately as the preset so each send adds the XML size to the original value rather
	 * than to the previous total.
	 */
	public void setDataLength(int dataLength) {
		m_presetDataLength = dataLength;
		m_dataLength = dataLength;
	}

	/**
	 * Example: host "db1", port 5555 and alias "/main" give "db1:5555 alias /main". An empty alias
	 * still adds "alias ".
	 */
	public String getRoutingDetails() {
		String details = "";
		if(m_serverFullName != null)
			details = m_serverFullName + ":" + m_port + " ";
		if(m_alias != null)
			details += "alias " + m_alias; 
		return details;
	}
}
