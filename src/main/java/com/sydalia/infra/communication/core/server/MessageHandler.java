/*
 * Handles one incoming HTTP request and decides where it runs. handle() stores the request,
 * response and client address in fields that every private method reads, so one instance serves
 * one request and handle() must come first. A relay request is piped to a local product port with
 * a relay header in front. Otherwise the query string is parsed and checked for encryption. The
 * request then goes, in order, to a target-server lookup, a different local product, a message
 * lookup, or MessageRunnerWorker in this process. Remote routing rewrites the request line and
 * pipes the request, then the reply, through a new socket.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.TargetRouter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.JoinedStringInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

public class MessageHandler {
	private static  boolean  traceOn = false;

	private QueryStringParms m_queryString;
	private MessageParms m_msgParms;

	private String m_productCode;
	private UrlParms m_urlParms;
	private String m_clientAddress;
	private HttpInputStream m_request;
	private OutputStream m_response;
	private PortsData m_portsData;

	public MessageHandler(String theProduct) {
		m_productCode = theProduct;
	}

	public void handle(RequestHandler theCaller, String remoteHost, int remotePort, HttpInputStream request, OutputStream response)
			throws Exception {
		m_request = request;
		m_response = response;
		m_clientAddress = remoteHost;

        CachedParameters cachedParams = new CachedParameters(m_productCode);
        // traceOn is static, so each request resets it for all instances from the product's cached
        // TRACE parameter.
        traceOn =  cachedParams.getParmAsBoolean("TRACE", false);
		
		m_portsData = new PortsData(m_productCode);

		m_urlParms  = new UrlParms(request.getHttpHeader());
		
		// A relay returns before m_queryString is set, so log() shows "unknown" and the request
		// timeout falls back to one hour.
		if (m_urlParms.isRelay()) {
			HttpRelay();
			return;
		}
		
		m_queryString = new QueryStringParms(request.getQueryString());
		
		
		
	
		log("request communication version is:" + m_queryString.getCommunicationVer());

		m_msgParms = new MessageParms(m_queryString.getMsgCode());

		log("starting to handle request from host:" + remoteHost);

		// Messages whose parameters forbid clear text are refused unless the query string says
		// encryption is on.
		if (!m_msgParms.isClearTextAllowed() && !m_queryString.isEncryptionOn())
			throw new CommunicationException(
					"cannot process communication unencrypted message. encryption is turned on for this message");

		// The crypt id is compared only when no target server was named.
		if (m_queryString.getTargetServer() == null)
			cryptIdCheck(remoteHost);

		lookupChecks();

		log("finished to handle request from host:" + remoteHost);

	}

	private void cryptIdCheck(String remoteHost) throws CommunicationException {
		// Nothing to compare when encryption is off or either side has no id. A mismatch fails
		// with error number 18008 and names both settings.
		if (m_queryString.isEncryptionOn() == false)
			return;

		String usedId = CryptStreamFactory.getInstance().getCryptId();

		if (m_queryString.getCryptId() == null || usedId == null)
			return;

		if (m_queryString.getCryptId().equals(usedId) == false) {
			CommunicationException e = new CommunicationException("encryption settings on are different. server(" + remoteHost
					+ ") server-crypt(" + m_queryString.getCryptId() + ") local-crypt(" + usedId + ")");
			e.setErrorNumber(18008);
			e.setParameter("server", remoteHost);
			e.setParameter("local-encryption", usedId);
			e.setParameter("local-server", (new SiteConfigParms()).getLocalName());
			e.setParameter("remote-encryption", m_queryString.getCryptId());

			throw e;
		}
	}

    private void HttpRelay() throws CommunicationException, IOException {
        // The port comes from PortsData for the product named in the URL. The relay header goes
        // ahead of the remaining body, which m_request limits to the content length.
        int port = m_portsData.getProductPort(m_urlParms.getProductCode());
        
        JoinedStringInputStream join = new JoinedStringInputStream(m_urlParms.getRelayHeader(), m_request);
        
        tcpRoute(join,"127.0.0.1",port,false);
        
    }

    private void lookupChecks() throws Exception {
		// Order matters: an explicit target wins, then routing to another product, then
		// message-level lookup, and only then local execution. Naming a target outside I3FP is an
		// error.
		if (m_queryString.getTargetServer() != null) {
			if (!CommunicationForI3FP.inI3FP)
				throw new CommunicationException("cannot handle target lookup. only I3FP can handle target server lookup");

			// lookup returns false only for "/product_n_code/IN/FP", which drops through to the
			// checks below.
			if (lookup(m_queryString.getTargetServer()))
				return;
		}
		
		String productCode = m_urlParms.getProductCode();
		
		// Any product code other than the infrastructure code is forwarded to that product's local
		// port instead of running here.
		if (productCode != null && ! RegisteredProductInfrastructure.PRODUCT_CODE.equals(productCode)) {
		    String product = m_urlParms.getProductCode();
		    productRouting(product);
		    return; // the request was routed to the product
		}

		if (m_msgParms.isLookup() && CommunicationForI3FP.inI3FP  && lookup(m_msgParms.getLookupServer()))
			return;

		localRun();
	}

	private void productRouting(String product) throws CommunicationException {
		log("routing asked to proudct: " + product);
		int port = m_portsData.getProductPort(product);
		
		try {
			httpRoute("127.0.0.1", port, null);
		} catch (CommunicationException e) {
			// Only connect failures are rewrapped with log data 1000012 naming the product; other
			// errors pass through unchanged.
			if (CommunicationConnectException.isConnectError(e)) {
				CommunicationException ce = new CommunicationException("error routing to product ("+product+")", e);
				ce.setLogData("1000012", new Object[]{product} );
				throw  ce;
			}
			else {
				throw e;
			}
		}
		
	}

	private void localRun() throws CommunicationException {
        MessageRunnerWorker runner = new MessageRunnerWorker (m_productCode, traceOn, m_queryString, m_msgParms, m_request, m_response, m_clientAddress, false, true);
		runner.doWork();
	    runner = null;
	}

	private boolean lookup(String target) throws PssInternalException {
		log("routing asked for target: " + target);

		if (target.equals("/product_n_code/IN/FP"))
			return false;
		
		// The main-thread flag is cleared, then set again only when this is the main JVM and the
		// target starts with "/proxy/".
		MainThread.setMainThread(false);
		
		try {
			if (MainThread.isMainJvm() && target.startsWith("/proxy/")) {
				MainThread.setMainThread(true);  // if from main jvm then run on main jvm
			}
			
			TargetRouter router = new TargetRouter(target);

			httpRoute(router.getAddress(), router.getMainPort(), router.getProduct());

			return true;
		}
		catch (PssInternalException e) {
			throw new CommunicationException("error routing to alias ("+target+")",e);
		}
	}

	private boolean isLocalAddress(String address) throws CommunicationException {
		return (new SiteConfigParms()).isLocalAddress(address);
	}

	private void httpRoute(String server, int port, String product) throws CommunicationException {
		String ip = "unknown";  
		
		try {
			// The IP is looked up only for the log and error text; if lookup fails it stays
			// "unknown".
			ip = IpUtil.getIpFromName(server);
		} catch (PssInternalException e) {
			(new CommunicationLogger(null)).logFine("Unable to translate host name to IP", e);
		}
		
		String routingMessage = "routing asked for host: " + server+ "(IP "+ip+") port: " + port + " ";

		if (product != null)
			routingMessage += "product " + product + " ";

		if (m_queryString != null && m_queryString.getMsgCode() != null)
			routingMessage += "msgcode " + m_queryString.getMsgCode() + " ";

		log(routingMessage);

		try {
			httpRouteWorker(server, port, product);
		}
		catch (CommunicationException e) {
			throw new CommunicationException("error in routing. " + routingMessage,e);
		}

	}

	private void httpRouteWorker(String server, int port, String product) throws CommunicationException {
		String productNotNull = product;
		if (productNotNull == null)
			productNotNull = m_productCode;

		// A local address on one of this machine's ports is served without a socket. The same
		// product runs here; another product goes to productRouting. productNotNull differs from
		// m_productCode only when product is non-null, so productRouting never gets null from
		// here.
		if (isLocalAddress(server) && m_portsData.isLocalPort(port)) {
			if (productNotNull.equals(m_productCode))
				localRun();
			else
				productRouting(product);
		} else
			tcpAndHeaderRoute(server, port, product);
	}

	private String changeHeader(String header, String server, int port, String product, boolean sendToMain) throws CommunicationException {
		
		header  = HttpInputStream.removeVarFromHeader(header, "TARGET=");
		 
		header = HttpInputStream.replaceURLAddress(header, server, port, product);
		
		if (sendToMain)
			header = HttpInputStream.addVarToHeader(header, "TARGET=", "/main");
		
		return header;
	}

	private void tcpAndHeaderRoute(String server, int port, String product) throws CommunicationException {
		boolean sendToMain = false;
		
		// sendToMain is set when either the message's lookup server or the requested target is
		// "/main".
		if (m_msgParms.getLookupServer() != null && m_msgParms.getLookupServer().equals("/main"))
			sendToMain = true;
		
		if (m_queryString.getTargetServer() != null && m_queryString.getTargetServer().equals("/main"))
			sendToMain = true;
		
		String newHeader = changeHeader(m_request.getHttpHeader(), server, port, product,sendToMain);
		JoinedStringInputStream join = new JoinedStringInputStream(newHeader, m_request);

		tcpRoute(join, server, port, false);
	}

	private int getRequestTimeout() {
		// A missing query string or a zero timeout means 3600 * 1000 = 3,600,000 ms, one hour.
		if (m_queryString == null || m_queryString.getTimeout() == 0)
			return 3600 * 1000;

		return m_queryString.getTimeout();
	}

	public QueryStringParms getQueryStringParms() {
		return m_queryString;
	}

	private void tcpRoute(InputStream request, String server, int port, boolean addTrailer) throws CommunicationException {
		sendAndReceiveStreams(m_productCode, request, m_response,server, port, addTrailer, getRequestTimeout());
	}

	
	public static void sendAndReceiveStreams(String productCode, InputStream request, OutputStream response, String server, int port, boolean addTrailer, int timeout) throws CommunicationException {
		Socket s = null;
		OutputStream sender = null;
		InputStream returned = null;

		try {
			try {
				// A connect failure becomes a CommunicationConnectException with log data 1000013.
				// The outer catch then wraps it as the cause of the tcp-route exception.
				s = new Socket(server, port);
			}
			catch (IOException e) {
				String ip = "unknown";
				 
				try {
					ip = IpUtil.getIpFromName(server);
				} catch (PssInternalException e1) {
					(new CommunicationLogger(null)).logFine("Unable to translate host name to IP", e1);
					}
				
				CommunicationConnectException ce =  new CommunicationConnectException("cannot connect to host (" + server
							+ ") IP (" + ip + ") port (" + port + ")",e);
				
				ce.setLogData("1000013", new Object[]{ server, new Integer(port) });
				
				throw ce; 
			}
			
			s.setSoTimeout(timeout);

			KeepAliveSetter.setKeepAlive(s, productCode);

			sender = s.getOutputStream();
			// The whole request is copied before any reply is read. The outgoing side is not
			// closed until afterwards, so the remote end must find the request's end itself, for
			// example from its content length.
			moveSocketData(s, request, sender,timeout,  "routing data to another listener");

			returned = s.getInputStream();
			boolean gotData = moveSocketData(s, returned, response,timeout,  "routing data from another listener");

			sender.close();
			returned.close();
			s.close();
			
			// An empty reply is an error. The trailer is written only after real data, and the
			// response is closed only on success.
			if (gotData == false)	
				throw new CommunicationException("no data returned from routing");
			
			if (addTrailer)
				response.write("LiStEnEr".getBytes("UTF-8"));

			response.close();

		}
		catch (Exception e) {

			// On any failure each of the three resources is closed with errors ignored; null ones
			// are skipped.
			closeIgnoreErrors(sender);
			closeIgnoreErrors(returned);
			closeIgnoreErrors(s);
			
			CommunicationException ce = new CommunicationException("ioerror in tcp route (timeout was " + timeout + " ms)", e);
			throw ce;
		}

	}
	
	private static boolean moveSocketData(Socket s, InputStream from, OutputStream to, int timeout, String action) throws CommunicationException {
		// Copies in chunks of up to 64000 bytes until EOF. gotData turns true after the first
		// non-empty read.
		byte buffer[] = new byte[64000];
		boolean gotData = false;
		
		int n = -1;
		long startTime = System.currentTimeMillis();
		int remainingTimeout = timeout;
		
		boolean endOfInput = false;
		try {
			while (endOfInput == false) {
				boolean readDone = false;
				while (readDone == false) {
					try {
						
						s.setSoTimeout(remainingTimeout);
					    n = from.read(buffer);
					    readDone = true;
					}
					catch (InterruptedIOException e) {
						long now = System.currentTimeMillis();
						long passedTime = now - startTime;
						(new CommunicationLogger(null)).logFine("timeout has occured. start time(" + startTime + ") current time("
									+ now + ") request timeout setting(" + timeout + ") passed time(" + passedTime + ")");
						
						// Time is measured from the start of this copy, not the last read. For
						// example, with a timeout of 10000, an interrupted read at 4000 ms elapsed
						// is retried with 6000 ms left. One at 10000 ms or later is rethrown.
						if (passedTime >= timeout)
							throw e;
						
						(new CommunicationLogger(null)).logFine("ignoring timeout");
						remainingTimeout = timeout - (int)passedTime; // passedTime smaller than timeout so we can cast to int;
						
						if (remainingTimeout <= 0)
							throw new InterruptedIOException("timeout of (" + timeout + ") passed"); 
					}
						
				}
					
				if (n == -1) {
					endOfInput = true;
				} else {
					gotData = true;
					to.write(buffer, 0, n);
				}
			}
			to.flush();
		}
		catch (IOException e) {
			// Every I/O failure, including a final timeout, is rewrapped with the action text so
			// the direction of the copy is clear.
			throw new CommunicationException("error while "+action, e);
		}
		
		return gotData;
	}

	private static void closeIgnoreErrors(InputStream o) {
		try {
			if (o != null)
				o.close();
		}
		catch (Exception e) {}
	}
	private static void closeIgnoreErrors(Socket o) {
		try {
			if (o != null)
				o.close();
		}
		catch (Exception e) {}
	}

	private static void closeIgnoreErrors(OutputStream o) {
		try {
			if (o != null)
				o.close();
		}
		catch (Exception e) {}
	}


	private void log(String msg) {
		// Before the query string is parsed, or on a relay, the message code is logged as
		// "unknown".
		String msgCode = "unknown";
		if (m_queryString != null)
			msgCode = m_queryString.getMsgCode();

		CommunicationLogger logger = new CommunicationLogger(m_productCode);
		logger.logFine(msgCode, m_clientAddress, msg);
	}

}
