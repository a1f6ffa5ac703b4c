/*
 * Loads and deletes producer-to-consumer environment links in bulk; the class is itself a
 * LinkedList of connection objects. Each delete method runs one statement keyed by a single
 * endpoint's id. loadAll reads the two ids from each row and loads both environments before
 * building the link.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Hashtable;
import java.util.LinkedList;

public class DbEnvironmentsConnections extends LinkedList<DbEnvironmentsConnection> {
    // File with SQL Statements
    private static final String QUERIES_FILE = "in_db_environments_connections.xml";

    public static void deleteByProducer(DbEnvironment producer) throws PssInternalException {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put(DbEnvironmentsConnection.PRODUCER_ID, Integer.toString(producer.getId()));
        // Removes every link in which this environment is the producer; the id is passed as a
        // decimal string.
        I3DbQuery.runAndCheck("DeleteByProducer", QUERIES_FILE, parameters);
    }

    public static void deleteByConsumer(DbEnvironment consumer) throws PssInternalException {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put(DbEnvironmentsConnection.CONSUMER_ID, Integer.toString(consumer.getId()));
        I3DbQuery.runAndCheck("DeleteByConsumer", QUERIES_FILE, parameters);
    }

    public static DbEnvironmentsConnections loadAll() throws PssInternalException {
        DbEnvironmentsConnections environmentsConnections = new DbEnvironmentsConnections();
        I3DbQuery query = new I3DbQuery("GetEnvironmentsConnections", QUERIES_FILE);
        // Each row costs two loadById calls, both asking for an exception when the environment is
        // not found, so a row that points to a missing environment makes loadAll throw rather than
        // return a partial list.
        while (query.skipToNextRow()) {
            int producerId = query
                    .getCurrentRowColumnValueAsInteger(DbEnvironmentsConnection.PRODUCER_ID);
            int consumerId = query
                    .getCurrentRowColumnValueAsInteger(DbEnvironmentsConnection.CONSUMER_ID);
            DbEnvironment producer = DbEnvironment.loadById(producerId, true);
            DbEnvironment consumer = DbEnvironment.loadById(consumerId, true);
            DbEnvironmentsConnection environmentsConnection = new DbEnvironmentsConnection(
                    producer, consumer, false);
            environmentsConnections.add(environmentsConnection);
        }
        return environmentsConnections;
    }
}
