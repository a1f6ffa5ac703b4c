/*
 * Delivers one request message to one proxy on a pool thread and keeps the outcome for the
 * dispatcher. The task loads the proxy, checks it with RequestDispatcher.canRun, then sends either
 * a JAXB object (marshalled to bytes, reply unmarshalled) or a JDOM Document. A Document is
 * wrapped in a Requestor envelope when a message type is set. The send goes through a
 * ClientRequestor addressed by proxy id and alias. Any throwable is kept, and the finished flag
 * plus a notify on the shared monitor always follow. getResponse then wraps the error, the JAXB
 * reply or the document reply.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.MessageObjectInterface;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.jdom.Document;

/**
 * This task sends the request to its destination proxy and then retrieves all
 * requested data.
 */
public class RequestWorker implements Runnable {

	private int m_proxyId;

	/**
	 * Only one of m_response and m_responseDoc is set, chosen by isJaxbMessage; both stay null
	 * when the proxy no longer exists.
	 */
	private MessageObjectInterface m_response;
	private Document m_responseDoc;
	/**
	 * Set only in run's finally block, so it becomes true on success and on failure alike.
	 */
	private boolean m_isFinished;
	private Throwable m_error;
	/**
	 * The dispatcher's monitor; the same object is shared by every worker of one dispatch.
	 */
	private Object m_notification;
	private ProxyRequestMessage m_requestMessage;

	public RequestWorker(int proxyId,  ProxyRequestMessage requestMessage, Object notification) {
		m_proxyId = proxyId;
		m_requestMessage = requestMessage;
		m_isFinished = false;
		m_notification = notification;
	}

	/** {@inheritDoc} */
	public void run() {
		// Catches Throwable, Errors included, so the finally block always marks the worker
		// finished and wakes the collector.
		try {
			doWork();
		} catch (Throwable e) {
			m_error = e;
		} finally {
			// The flag is set before notifyAll so a collector woken by it finds the worker
			// finished on its next scan.
			m_isFinished = true;
			synchronized (m_notification) {
				m_notification.notifyAll();
			}
		}
	}

	private void doWork() throws PssInternalException {
		MainThread.setMainThread(true);

		DbProxy dbProxy = DbProxy.loadById(m_proxyId, false);
		
		// A missing proxy ends the task without error, so getResponse wraps a null reply instead
		// of an exception.
		if (dbProxy == null) {
			MainDispatchLogger.getLogger().fine("assuming proxy was deleted, ignoring to allow removal of backup files");
			return;
		}

		// When the controller refuses this product, installation and proxy, an InfraException
		// carrying the proxy alias, product and installation is thrown and later stored by run.
		if (isDestinationAvailable()) {
			if(m_requestMessage.isJaxbMessage()){
				MessageObjectInterface request = (MessageObjectInterface) m_requestMessage.getMessage();  
				m_response = sendRequestToProxy(m_requestMessage.getClientRequestorParameters(), request);
			} else {
				Document doc = (Document) m_requestMessage.getMessage();
				m_responseDoc = sendRequestToProxy(m_requestMessage.getClientRequestorParameters(), doc);	
			}
		} else {
			// throw an exception
			InfraException e = new InfraException(null, "destination not available");
			e.setErrorNumber(11759);
			e.setParameter("node", dbProxy.getAlias());
			e.setParameter("product", m_requestMessage.getClientRequestorParameters().getProductCode().getCode());
			e.setParameter("installation", m_requestMessage.getClientRequestorParameters().getInstallationCode().getCode());
			throw e;
		}
	}

	private boolean isDestinationAvailable() throws PssInternalException {
		return RequestDispatcher.canRun(m_requestMessage.getClientRequestorParameters().getProductCode().getCode(),
				m_requestMessage.getClientRequestorParameters().getInstallationCode().getCode(), m_proxyId);
	}

	/**
	 * Whether this worker is done.
	 * 
	 * @return true once the worker has finished, successfully or not
	 */
	public boolean isFinished() {
		return m_isFinished;
	}

	/**
	 * Meaningful only once isFinished is true; a stored error takes precedence over any reply.
	 */
	public ProxyResponseMessage getResponse() {
		if(m_error != null) { // some error happen during executing retriever
			return new ProxyResponseMessage(m_error);
		} else if(m_requestMessage.isJaxbMessage()) { 
			return new ProxyResponseMessage(m_response);
		} else {
			return new ProxyResponseMessage(m_responseDoc);
		}
	}

	/**
	 * Marshals the request into memory, sends the bytes, and unmarshals the returned stream with
	 * the same JaxbContext.
	 */
	private MessageObjectInterface sendRequestToProxy(ClientRequestorParameters proxyConfig, MessageObjectInterface request) throws PssInternalException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JaxbContext.getInstance().marshal(request, out);
			
 			ClientData data = new ClientData(new ByteArrayInputStream(out.toByteArray()));

			// A non-empty message type has no effect on JAXB messages; it is only logged.
			if (!"".equals(proxyConfig.getMessageType())) { //as jaxb message, messageType can not exist
				MainDispatchLogger.getLogger().fine("Request message parameters contain message type parameter which will be iognored in JAXB messages");
			}
				
			ClientRequestor requestor = getClientRequestor(proxyConfig);
			ClientData clientData = requestor.sendAndReceive(data);
			MessageObjectInterface root = JaxbContext.getInstance().unmarshal(clientData.getReturnedInputStream());
			
			return root;
		} catch (Throwable ioe) {
			MainLogger.getLogger().warning("1002802", ioe);
			throw new InfraException(ioe, "Error in sendRequestToProxy for message - " + m_requestMessage.toString());
		}
	}
	
	
	
	/**
	 * Send a request to the correct proxies, and retrieve the response.
	 * 
	 * @param proxyConfig
	 *            the configuration of the proxy - alias etc.
	 * @param xmlDoc
	 *            an XML document to send to the proxy
	 * @return an XML document of the response from the proxy
	 * @throws PssInternalException
	 */
	public Document sendRequestToProxy(ClientRequestorParameters proxyConfig, Document xmlDoc) throws PssInternalException {

		try {
			// By default the document is sent as it is.
			ClientData data = new ClientData(xmlDoc);
			ClientRequestor requestor = getClientRequestor(proxyConfig);

			// With a message type set, the document's root element is wrapped as a request of that
			// type, built with the message code, and that envelope replaces the data sent.
			if (!proxyConfig.getMessageType().equals("")) {
				Requestor requestorMessage = new Requestor(proxyConfig.getMessageCode());
				requestorMessage.addRequest(proxyConfig.getMessageType(), xmlDoc.getRootElement());

				data = new ClientData(new Document(requestorMessage.getRequests()));
			}
			ClientData clientData = requestor.sendAndReceive(data);
			Document returnedXML = clientData.getReturnedXml();
			
			// When the reply holds no parsed document, its raw stream is parsed with XmlBuilder.
			if(returnedXML == null)
			{
				InputStream is = clientData.getReturnedInputStream();
				returnedXML = new XmlBuilder(is).getDocument();
			}

			return returnedXML;
		} catch (Throwable ioe) {
			MainLogger.getLogger().warning("1002802", ioe);
			throw new InfraException(ioe, "Error in sendRequestToProxy for message - " + m_requestMessage.toString());
		}
	}

	/**
	 * Addresses the proxy as "/proxy/" + id + "/product_n_code/" + alias. For example, id 12 and
	 * alias abc give "/proxy/12/product_n_code/abc". The request timeout comes from the
	 * parameters.
	 */
	private ClientRequestor getClientRequestor(ClientRequestorParameters proxyConfig) throws PssInternalException {
		try {
			StringBuffer proxyAlias = new StringBuffer();
			proxyAlias.append("/proxy/");
			proxyAlias.append(m_proxyId);
			proxyAlias.append("/product_n_code/");
			proxyAlias.append(proxyConfig.getAlias());

			ClientRequestor requestor = new ClientRequestor(proxyConfig.getMessageCode(), proxyAlias.toString());
			requestor.setTimeout(proxyConfig.getRequestTimeout());

			return requestor;
		} catch (Throwable ioe) {
			MainLogger.getLogger().warning("1002803", ioe);
			throw new InfraException(ioe, "Error in getClientRequestor");
		}
	}

	public ClientRequestorParameters getProxyConfig() {
		return m_requestMessage.getClientRequestorParameters();
	}

	public Integer getProxyId() {
		return m_proxyId;
	}
}
