/*
 * Represents one consumer-to-producer link between two app tiers as a DB object keyed by a string.
 * The pair of tiers is both the key and the only stored content. fillObjectProperties writes the
 * two tier ids, which also locate the row, and loadObject rebuilds the tiers from those ids. The
 * getters call load before returning.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * A relation between apptier to apptier.
 * Consumer relates to producer.
 * 
 */
public class DbApptiersConnection extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_apptiers_connection.xml";
	
	public static final String CONSUMER_ID = "CONSUMER_ID";
	public static final String PRODUCER_ID = "PRODUCER_ID";
	
	private DbAppTier m_apptierConsumer;
	private DbAppTier m_apptierProducer;

	/**
	 * With this constructor both tiers stay null until loadObject sets them, so
	 * fillObjectProperties cannot run before that.
	 */
	public DbApptiersConnection(String id, boolean addMode)
	{
		super(id, addMode);
	}

	/**
	 * An apptier consumer that relates to an apptier producer
	 * @param apptierConsumer
	 * @param apptierProducer
	 * @param addMode
	 */
	public DbApptiersConnection(DbAppTier apptierConsumer,
			DbAppTier apptierProducer, boolean addMode)
	{
		// The key joins the two ids with a dash, consumer first: consumer 12 and producer 7 give
		// "12-7".
		super(apptierConsumer.getId() + "-" + apptierProducer.getId(), addMode);
		m_apptierConsumer = apptierConsumer;
		m_apptierProducer = apptierProducer;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		// The row is found by both tier ids rather than by the string key alone.
		fillObjectProperties(queryParameters,true);
	}

	@Override
	protected void fillObjectProperties(Parameters properties,boolean isForDb) throws PssInternalException
	{
		properties.setParameter(CONSUMER_ID, m_apptierConsumer.getId());
 		properties.setParameter(PRODUCER_ID, m_apptierProducer.getId());
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		// Integer.parseInt throws NumberFormatException if a column is missing or not numeric;
		// each tier is built from its id alone with addMode false.
		String consumenrId = dbResult.get(CONSUMER_ID);
		m_apptierConsumer = new DbAppTier(Integer.parseInt(consumenrId),false);
		
		String producerId = dbResult.get(PRODUCER_ID);
		m_apptierProducer = new DbAppTier(Integer.parseInt(producerId),false);
		
		return true;
	}

	public DbAppTier getConsumer() throws PssInternalException
	{
		load();
		return m_apptierConsumer;
	}

	public DbAppTier getProducer() throws PssInternalException
	{
		load();
		return m_apptierProducer;
	}

	public static DbApptiersConnection load(DbAppTier consumer, DbAppTier producer, boolean mandatory) throws PssInternalException
	{
		DbApptiersConnection apptiersConnection = new DbApptiersConnection(consumer, producer, false);
		// The instance is built only as a lookup key; callers get the cast result of
		// loadObjectFromDb instead.
		return (DbApptiersConnection) apptiersConnection.loadObjectFromDb(mandatory);
	}
	
	/**
	 * Remove the DbApptiersConnection from db if it was marked to deletion.
	 * 
	 * @throws PssInternalException
	 */
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	
}
