/*
 * Maps a read-only row that links two template tiers of one application type; isUpdatable returns
 * false. loadObject builds the type and both tiers from their ids with addMode false, and
 * fillObjectProperties writes the three ids back. addFieldsForComplexId identifies a row by the
 * consumer and producer ids. The string key is set from the same two ids once the row is loaded.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * A template connection between two template tiers of an application type: the consumer tier
 * takes from the producer tier. The key is "consumer-producer".
 */
public class DbApplicationConnection extends DatabaseObjectKeyString {
	private final static String QUERIES_FILE = "in_db_application_connection.xml";

	public final static String APPLICATION_TYPE = "AC_AT_ID";
	public final static String CONSUMER_ID = "AC_CONSUMER_ID";
	public final static String PRODUCER_ID = "AC_PRODUCER_ID";

	private DbApplicationType m_applicationType;
	private DbApplicationApptier m_consumer;
	private DbApplicationApptier m_producer;

	public DbApplicationConnection(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
		// m_consumer and m_producer are assigned only in loadObject, so this line relies on the
		// super constructor having loaded the row. With consumer 3 and producer 7, the key is
		// "3-7".
		setKey(m_consumer.getId() + "-" + m_producer.getId());
	}

	@Override
	protected boolean isUpdatable() {
		return false;
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		// The row is found by the consumer and producer pair, not by the application type.
		queryParameters.setParameter(CONSUMER_ID, m_consumer.getId());
		queryParameters.setParameter(PRODUCER_ID, m_producer.getId());
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(APPLICATION_TYPE, m_applicationType.getId());
		properties.setParameter(CONSUMER_ID, m_consumer.getId());
		properties.setParameter(PRODUCER_ID, m_producer.getId());
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		m_applicationType = new DbApplicationType(Integer.parseInt(dbResult.get(APPLICATION_TYPE)), false);
		// parseInt throws on a null or non-numeric id column.
		m_consumer = new DbApplicationApptier(Integer.parseInt(dbResult.get(CONSUMER_ID)), false);
		m_producer = new DbApplicationApptier(Integer.parseInt(dbResult.get(PRODUCER_ID)), false);
		return true;
	}

	public DbApplicationType getApplicationType() throws PssInternalException {
		load();
		return m_applicationType;
	}

	public DbApplicationApptier getConsumer() throws PssInternalException {
		load();
		return m_consumer;
	}

	public DbApplicationApptier getProducer() throws PssInternalException {
		load();
		return m_producer;
	}
}
