/*
 * Lazily created singleton that keeps a map from instance id to availability record, merged across
 * all SSL servers. On construction it reloads the map from an XML file that prepare writes.
 * prepare asks each SSL server for its instance list, merges the answers into the map, saves the
 * file, and then looks for any consumer server with a listener up. Lookups and prepare are
 * synchronized on the singleton, so a lookup never sees a half-merged map. isAnyConsumerUp reads a
 * volatile flag instead.
 */
package com.sydalia.infra.thin.core.server.available;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.thin.InterfaceThinAvailableInstances;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class ThinAvailableInstancesClient  implements InterfaceThinAvailableInstances {
	private static volatile ThinAvailableInstancesClient m_instance;
	
	private HashMap<Integer, ThinAvailableInstance> m_instances;
	private volatile boolean m_consumerUp;
	
	public synchronized static ThinAvailableInstancesClient getInstance() throws PssInternalException {
		if (m_instance == null) {
			m_instance = new ThinAvailableInstancesClient();
		}
		return m_instance;
	}
	
	/**
	 * The main-thread check comes first, so the first getInstance call, which loads the server
	 * list and the saved file, is rejected on the main thread.
	 */
	private ThinAvailableInstancesClient() throws PssInternalException {
		MainThread.verifyNotMainThread();

		m_instances = new HashMap<Integer, ThinAvailableInstance>();
		loadFromFile();
	}

	/**
	 * A missing file leaves the map empty. Saved elements are merged through update, so duplicate
	 * ids in the file combine instead of overwriting each other.
	 */
	private void loadFromFile() throws PssInternalException {
		File file = new File("./infra/thin/available.xml");
		
		if (!file.exists()) {
			return;
		}
		
		DbServers servers = DbServers.loadAll(true, false);
		Element root = new XmlBuilder(file).getRoot();
		
		for (Element data : XmlUtility.getChildren(root)) {
			ThinAvailableInstance instance = new ThinAvailableInstance(data, servers);
			instance.update(m_instances);
		}
	}
	
	/**
	 * Records whose server set has become empty are still written, with only their id and time.
	 */
	public void saveToFile() throws PssInternalException {
		Element root = new Element("available");
		
		for (ThinAvailableInstance instance : m_instances.values()) {
			root.addContent(instance.toXml());
		}
		
		new XmlPrinter(root).print("./infra/thin/available.xml");
	}

	/**
	 * The map is never cleared. Instances seen earlier stay, their times only grow, and a server
	 * that fails to connect is removed from records rather than the records being dropped.
	 */
	@Override
	public synchronized void prepare() throws PssInternalException {
		MainThread.verifyNotMainThread();

		DbServers allServers = DbServers.loadAll(true, false);
		
		// ssl
		DbServers sslServers = allServers.filterBySsl(true);
		
		for (DbServer server : sslServers) {
			updateAvailableInstances(server, m_instances);
		}
		
		saveToFile();

		// consumer
		boolean consumerUp = false;
		
		DbServers consumerServers = allServers.filterByConsumer(true);
		
		// The search stops at the first consumer with a listener up. With no consumer servers at
		// all, the flag becomes false.
		for (DbServer server : consumerServers) {
			CommunicationVerifier verifier = new CommunicationVerifier();
			if (verifier.isListenerUp(server)) {
				consumerUp = true;
				break;
			}
		}
		m_consumerUp = consumerUp;
	}


	/**
	 * A connect error removes the server from every known record and returns quietly. Any other
	 * error propagates as InfraException, which ends prepare before saveToFile.
	 */
	public static void updateAvailableInstances(DbServer server, HashMap<Integer, ThinAvailableInstance> instances) throws PssInternalException {
		Element response;
		
		try {
			Requestor requestor = new Requestor("in-thin-simple", server);
			requestor.addRequest("get-available-instances");
			requestor.sendRequests();
			response = requestor.getFirstResponse();
		}
		catch (Exception e) {
			if (!CommunicationConnectException.isConnectError(e)){
				throw new InfraException(e, "error getting instances from server " + server.getName());
			}
			
			// mark as down
			for (ThinAvailableInstance instance : instances.values())
			{
				instance.setServerDown(server);
			}
			
			return;
		}

		updateAvailableInstances(server, instances, response);
	}


	/**
	 * Each instance element becomes a one-server record merged into the map. A server is not
	 * removed from records it no longer lists, because update only adds servers.
	 */
	private static void updateAvailableInstances(DbServer server, HashMap<Integer, ThinAvailableInstance> instances, Element response) throws PssInternalException {
		for (Element instanceXml : XmlUtility.getChildren(response, ThinAvailableInstance.INSTANCE)) {
			ThinAvailableInstance instance = new ThinAvailableInstance(instanceXml, server);
			instance.update(instances);
		}
	}


	@Override
	public synchronized boolean isFound(int instanceIdInProxy) throws PssInternalException {
		ThinAvailableInstance instance = m_instances.get(instanceIdInProxy);
		if (instance == null) {
			return false;
		}
		
		return true;
	}


	@Override
	public synchronized long getLastDataTime(int instanceIdInProxy) throws PssInternalException {
		ThinAvailableInstance instance = m_instances.get(instanceIdInProxy);
		if (instance == null) {
			return 0;
		}
		
		return instance.getLastDataTime();
	}


	@Override
	public synchronized boolean isSslAvailable(int instanceIdInProxy) throws PssInternalException {
		ThinAvailableInstance instance = m_instances.get(instanceIdInProxy);
		if (instance == null) {
			return false;
		}
		
		return instance.isSslAvailable();
	}


	@Override
	public boolean isAnyConsumerUp() throws PssInternalException {
		return m_consumerUp;
	}

}
