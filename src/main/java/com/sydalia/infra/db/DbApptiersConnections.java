/*
 * Collects consumer-to-producer tier links read from the DB and deletes them in bulk. Each finder
 * binds at most one id parameter and runs a named query from the connections queries file.
 * loadByQuery rebuilds every row as a DbApptiersConnection around two DbAppTier objects created
 * from ids only. deleteAllByApptier chains the consumer and producer finders with
 * deleteConnections to remove every link a tier takes part in.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Wrapper for several relations from apptier to apptier.
 * 
 */
public class DbApptiersConnections implements Iterable<DbApptiersConnection> {
	private static final String QUERIES_FILE = "in_db_apptiers_connections.xml";

	private LinkedList<DbApptiersConnection> m_apptiersConnections = new LinkedList<DbApptiersConnection>();
	
	public void add(DbApptiersConnection apptiersConnection) {
		m_apptiersConnections.add(apptiersConnection);
	}
	
	/**
	 * Returns the internal list itself, so changes made through it change this wrapper.
	 */
	public LinkedList<DbApptiersConnection> getList() {
		return m_apptiersConnections;
	}

	public Iterator<DbApptiersConnection> iterator() {
		return m_apptiersConnections.iterator();
	}

	/**
	 * Delegates to LinkedList.contains, which compares with DbApptiersConnection equals.
	 */
	public boolean contains(DbApptiersConnection apptiersConnection) {
		return m_apptiersConnections.contains(apptiersConnection);
	}

	public static DbApptiersConnections loadByQuery(I3DbQuery query) throws PssInternalException
	{
		DbApptiersConnections apptiersConnections = new DbApptiersConnections();
		
		// Reads rows until skipToNextRow reports none left; a query with no rows gives an empty
		// wrapper.
		while (query.skipToNextRow())
		{
			int producerId = query.getCurrentRowColumnValueAsInteger(DbApptiersConnection.PRODUCER_ID);
			int consumerId = query.getCurrentRowColumnValueAsInteger(DbApptiersConnection.CONSUMER_ID);
			DbAppTier producer = new DbAppTier(producerId, false);
			DbAppTier consumer = new DbAppTier(consumerId, false);
			// The constructor takes the consumer first, so the two tiers are passed in the reverse
			// of the order their ids were read.
			DbApptiersConnection apptiersConnection = new DbApptiersConnection(consumer, producer, false);
			apptiersConnections.add(apptiersConnection);
		}
		return apptiersConnections;
	}

	public static DbApptiersConnections loadByConsumer(DbAppTier consumer) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbApptiersConnection.CONSUMER_ID, consumer.getId());
		I3DbQuery query = new I3DbQuery("GetApptiersConnectionsByConsumer", QUERIES_FILE, queryParameters);
		
		return loadByQuery(query);
	}
	
	public static DbApptiersConnections loadByProducer(DbAppTier producer) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbApptiersConnection.PRODUCER_ID, producer.getId());
		I3DbQuery query = new I3DbQuery("GetApptiersConnectionsByProducer", QUERIES_FILE, queryParameters);
		
		return loadByQuery(query);
	}
	
	/**
	 * Connections between tiers of the environment.
	 */
	public static DbApptiersConnections loadByEnvironment(DbEnvironment environment) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		// The environment filter is bound under DbEnvironment.ID, not under CONSUMER_ID or
		// PRODUCER_ID.
		queryParameters.setParameter(DbEnvironment.ID, environment.getId());
		I3DbQuery query = new I3DbQuery("GetApptiersConnectionsByEnvironment", QUERIES_FILE, queryParameters);
		
		return loadByQuery(query);
	}

	public static DbApptiersConnections loadAll() throws PssInternalException {
		I3DbQuery query = new I3DbQuery("GetAllApptiersConnections", QUERIES_FILE);
		return loadByQuery(query);
	}

	/**
	 * Delete all connections of the given apptier, as consumer and as producer.
	 * @param apptier
	 * @throws PssInternalException 
	 */
	public static void deleteAllByApptier(DbAppTier apptier) throws PssInternalException {
		// Links where the tier is the consumer are deleted first, then a new query finds those
		// where it is the producer.
		DbApptiersConnections apptiersConnections = DbApptiersConnections.loadByConsumer(apptier);
		deleteConnections(apptiersConnections);
		
		apptiersConnections = DbApptiersConnections.loadByProducer(apptier);
		deleteConnections(apptiersConnections);
	}

	private static void deleteConnections(DbApptiersConnections apptiersConnections) throws PssInternalException {
		for (DbApptiersConnection apptiersConnection : apptiersConnections.getList()) {
			// Each link is removed through its own delete, one call per connection.
			apptiersConnection.delete();
		}
	}

}
