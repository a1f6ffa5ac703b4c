/*
 * Represents a producer-to-consumer link between two environments, keyed by a string id built from
 * both environment ids. Its complex-id fields and its saved properties are the same two ids.
 * Loading rebuilds each endpoint as an unloaded DbEnvironment from its stored id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbEnvironmentsConnection extends DatabaseObjectKeyString {
    // File with SQL Statements
    private static final String QUERIES_FILE = "in_db_environments_connection.xml";

    // Connection object constants
    public static final String CONSUMER_ID = "CONNECTION_CONSUMER_ID";
    public static final String PRODUCER_ID = "CONNECTION_PRODUCER_ID";

    // Environments pointed by the connection
    private DbEnvironment m_producer;
    private DbEnvironment m_consumer;

    /**
     * Leaves producer and consumer null until loadObject runs; addFieldsForComplexId,
     * fillObjectProperties and the getters rely on them being set.
     */
    public DbEnvironmentsConnection(String id, boolean isAdding) {
        super(id, isAdding);
    }

    public DbEnvironmentsConnection(DbEnvironment producer, DbEnvironment consumer,
            boolean isAdding) {
        // Producer 5 and consumer 9 give the id "5-9"; swapping them gives "9-5", a different key.
        super(producer.getId() + "-" + consumer.getId(), isAdding);
        m_producer = producer;
        m_consumer = consumer;
    }

    /**
     * Identifies the row by the producer id and the consumer id, the same two parameters
     * fillObjectProperties writes.
     */
    protected void addFieldsForComplexId(Parameters parameters) throws PssInternalException {
        parameters.setParameter(PRODUCER_ID, m_producer.getId());
        parameters.setParameter(CONSUMER_ID, m_consumer.getId());
    }

    protected void fillObjectProperties(Parameters parameters, boolean isAdding)
            throws PssInternalException {
        parameters.setParameter(PRODUCER_ID, m_producer.getId());
        parameters.setParameter(CONSUMER_ID, m_consumer.getId());
    }

    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    protected boolean isUpdatable() {
        return true;
    }

    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion objectVersionInt)
            throws PssInternalException {
        String producerId = dbResult.get(PRODUCER_ID);
        // Integer.parseInt throws NumberFormatException if either id is missing or not numeric.
        // Each endpoint is built with isAdding false, not loaded.
        m_producer = new DbEnvironment(Integer.parseInt(producerId), false);
        String consumerId = dbResult.get(CONSUMER_ID);
        m_consumer = new DbEnvironment(Integer.parseInt(consumerId), false);
        // Return 'true' to the outer loop to determine that our data was
        // retrieved OK.
        return (true);
    }

    public static void cleanDeleted() throws PssInternalException {
        cleanDeleted(QUERIES_FILE);
    }

    public DbEnvironment getProducer() {
        return m_producer;
    }

    public DbEnvironment getConsumer() {
        return m_consumer;
    }
}
