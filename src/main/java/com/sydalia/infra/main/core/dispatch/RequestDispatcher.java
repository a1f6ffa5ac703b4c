/*
 * Sends proxy request messages either queued for later delivery or immediately, waiting for every
 * proxy's answer. In immediate mode a new instance creates one RequestWorker per proxy id and
 * submits it to a static task pool. It then polls its worker list and moves each finished worker's
 * response into a map keyed by proxy id, sleeping on a shared monitor between passes. In queued
 * mode, a call on the main thread of the main JVM adds each message to a per-proxy request queue;
 * any other call serializes it to the "/main" handler; both return null. The pool and the wait
 * timeout are built lazily once and shared by all instances.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class will distribute a given request document,
 * and then collect all results from nodes in one object.
 * the request for collection and distribution will be send by clients.
 */
public class RequestDispatcher {

	/**
	 * Registry path whose value is parsed as a long and passed to Object.wait, so it is the
	 * per-pass wait in milliseconds.
	 */
	private final static String WAIT_TIMEOUT_IN_POOL = "/registry/products/infrastructure/taskpools/products/IN/main-dispatch/wait-timeout";
	
	/**
	 * Shared by every dispatcher; volatile because it is read without a lock after createPool sets
	 * it under the class lock.
	 */
	private volatile static TaskPoolInterface m_pool;
	private volatile static long m_notificationTimeout;
	/**
	 * Monitor handed to every worker of this dispatch; a worker notifies it when it ends, waking
	 * collectResponse early.
	 */
	private Object m_notification;
	/**
	 * Workers still pending; collectResponse removes each one as it finishes, so an empty list
	 * means all answers are in.
	 */
	private List<RequestWorker> m_workers;

	/**
	 * Each dispatch gets its own monitor and worker list, so concurrent dispatches never see each
	 * other's workers.
	 */
	private RequestDispatcher() throws PssInternalException {

		m_notification = new Object();
		m_workers = new ArrayList<RequestWorker>();
		createPool();
	}

	/**
	 * Only the first successful call reads the timeout and builds and starts the pool. If parsing
	 * or loading throws, m_pool stays null and the next call tries again.
	 */
	private synchronized static void createPool() throws PssInternalException {
		if (m_pool == null) {
			m_notificationTimeout = Long.parseLong(QuickRegistry.getValue(WAIT_TIMEOUT_IN_POOL));
			m_pool = new TaskPoolFactory("IN").loadFromRegistry("main-dispatch");
			m_pool.start();
		}
	}

	public static Map<Integer, ProxyResponseMessage> sendAndReceive(Map<Integer, ProxyRequestMessage> requestMessages)
			throws PssInternalException {
		return sendAndReceive(requestMessages, false);
	}
	
	/**
	 * Queued mode returns null rather than an empty map, so callers must not read the result.
	 * Immediate mode returns one entry per input key once all workers have ended.
	 */
	public static Map<Integer, ProxyResponseMessage> sendAndReceive(Map<Integer, ProxyRequestMessage> requestMessages, boolean queueMessage)
			throws PssInternalException {
		if (queueMessage) { // queued: hand the messages to the request queues (or to main) and return without responses
			for (Map.Entry<Integer, ProxyRequestMessage> requestMessage : requestMessages.entrySet()) {
				// Only the main thread of the main JVM may feed the local queues; every other
				// caller forwards the message to main instead.
				if(MainThread.isMainJvm() && MainThread.isMainThread()){
					ProxyRequestQueueThread queueThread = ProxyRequestQueueFactory.getRequestQueueInstance(requestMessage.getKey(), requestMessage.getValue().getClientRequestorParameters());
					queueThread.addMessage(requestMessage.getValue());
				}
				else{
					sendRequestToMain(requestMessage.getKey(), requestMessage.getValue());
				}
			}
			
			return null;
		} else { // immediate: run a worker per proxy and wait for all responses
			RequestDispatcher dispatcher = new RequestDispatcher();
			dispatcher.runWorkers(requestMessages);
			return dispatcher.collectResponse();
		}
	}

	public static ProxyResponseMessage sendAndReceive(Integer proxyId, ProxyRequestMessage requestMessage) throws PssInternalException {
		return sendAndReceive(proxyId, requestMessage, false);
	}
	
	/**
	 * Single-proxy form; the immediate path wraps the message in a one-entry map and returns the
	 * response stored under proxyId.
	 */
	public static ProxyResponseMessage sendAndReceive(Integer proxyId, ProxyRequestMessage requestMessage, boolean queueMessgae) throws PssInternalException {
		if (queueMessgae) {
			if(MainThread.isMainJvm() && MainThread.isMainThread()){
				ProxyRequestQueueFactory.getRequestQueueInstance(proxyId, requestMessage.getClientRequestorParameters()).addMessage(
						requestMessage);
				return null;
			}
			else{
				sendRequestToMain(proxyId, requestMessage);
				return null;
			}
		} else {
			RequestDispatcher dispatcher = new RequestDispatcher();
			Map<Integer, ProxyRequestMessage> messages = new HashMap<Integer, ProxyRequestMessage>();
			messages.put(proxyId, requestMessage);
			dispatcher.runWorkers(messages);
			return dispatcher.collectResponse().get(proxyId);
		}
	}
	
	public static Map<Integer, ProxyResponseMessage> sendAndReceive(ProxyRequestMessage requestMessage, boolean onlyEnabled)
			throws PssInternalException {
		return sendAndReceive(requestMessage, false, onlyEnabled);
	}
	

	/**
	 * Broadcasts one message object to every proxy of the message's product; onlyEnabled filters
	 * the proxies loaded. With no proxies, immediate mode returns an empty map because no worker
	 * is created.
	 */
	public static Map<Integer, ProxyResponseMessage> sendAndReceive(ProxyRequestMessage requestMessage, boolean queueMessage, boolean onlyEnabled)
			throws PssInternalException {
		DbProxies dbProxies = DbProxies.loadByProduct(requestMessage.getClientRequestorParameters().getProductCode(), onlyEnabled);
		Map<Integer, ProxyRequestMessage> request = new HashMap<Integer, ProxyRequestMessage>();

		for (DbProxy proxy : dbProxies) {
			request.put(proxy.getId(), requestMessage);
		}

		return sendAndReceive(request, queueMessage);
	}

	/**
	 * Each worker is recorded before it is submitted, so collectResponse waits for it even if it
	 * finishes at once.
	 */
	private void runWorkers(Map<Integer, ProxyRequestMessage> data) throws PssInternalException {
		for (Map.Entry<Integer, ProxyRequestMessage> entry : data.entrySet()) {
			RequestWorker worker = new RequestWorker(entry.getKey(), entry.getValue(), m_notification);
			m_workers.add(worker);
			m_pool.addTask(worker);
		}
	}

	/**
	 * Each pass takes every finished worker's response and then waits. The timeout bounds how long
	 * a notification sent between a scan and the wait can go unnoticed. Example: three workers,
	 * two done on the first pass; they are removed, the loop waits, and the next pass takes the
	 * third.
	 */
	private Map<Integer, ProxyResponseMessage> collectResponse() throws PssInternalException {
		Map<Integer, ProxyResponseMessage> response = new HashMap<Integer, ProxyResponseMessage>();

		while (m_workers.size() > 0) {
			Iterator<RequestWorker> workers = m_workers.iterator();
			while (workers.hasNext()) {
				RequestWorker worker = workers.next();
				if (worker.isFinished()) {
					response.put(worker.getProxyId(), worker.getResponse());
					workers.remove();
				}
			}

			synchronized (m_notification) {
				try {
					m_notification.wait(m_notificationTimeout);
				} catch (InterruptedException e) {
					// Restores the interrupt flag before converting to InfraException, so callers
					// can still see the interruption.
					Thread.currentThread().interrupt();
					throw new InfraException(e, "interrupted while waiting for the proxies' responses");
				}
			}
		}
		return response;
	}

	public static boolean canRun(String productCode, String installationCode, int proxyID) throws PssInternalException {
		TaskParameters taskParameters = new TaskParameters();
		taskParameters.addProduct(productCode + "/" + installationCode, proxyID);
		return Controller.getInstance().canRun("RequestDispatcher", taskParameters);
	}

	private static void sendRequestToMain(Integer proxyId, ProxyRequestMessage requestMessage) throws PssInternalException {
		RequestDispatcherParameters parameters = new RequestDispatcherParameters();
		parameters.setProxyId(proxyId);
		parameters.setRequestMessage(requestMessage);
		sendRequestToMain(parameters);
	}
	
	/**
	 * Serializes the parameters with EnhancedObjectStream and sends them as a
	 * "request-dispatcher-queued" request to "/main". No reply is read, so the caller only learns
	 * of send failures.
	 */
	private static void sendRequestToMain(RequestDispatcherParameters parameters) throws PssInternalException {
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", "/main");
		requestor.addRequest("request-dispatcher-queued");
		requestor.sendRequests(EnhancedObjectStream.getObjectAsStream(parameters));
	}
}
