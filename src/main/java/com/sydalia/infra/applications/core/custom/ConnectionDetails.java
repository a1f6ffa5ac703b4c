package com.sydalia.infra.applications.core.custom;

import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * A drawn connection from a producer tier to a consumer tier, referred to by the tiers' drawing
 * ids.
 */
public class ConnectionDetails
{
	private TierDetails m_producer;
	private TierDetails m_consumer;
	private boolean m_added;

	/**
	 * added is true for a connection drawn in this session, false for one loaded from the
	 * application.
	 */
	public ConnectionDetails(TierDetails producer, TierDetails consumer, boolean added)
	{
		m_producer = producer;
		m_consumer = consumer;
		m_added = added;
	}

	public boolean equals(String producerId, String consumerId)
	{
		return m_producer.getId().equals(producerId) && m_consumer.getId().equals(consumerId);
	}

	public Element toXml() throws PssInternalException
	{
		Element connection = new Element("connection");
		connection.addContent(new Element("producer-id").setText(m_producer.getId()));
		connection.addContent(new Element("consumer-id").setText(m_consumer.getId()));
		return connection;
	}

	/**
	 * Runs after the tiers are saved, so both tiers have their stored ids. A drawn connection is
	 * written unless it already exists; a loaded one only names its row.
	 */
	public DbApptiersConnection save() throws PssInternalException
	{
		DbApptiersConnection dbConnection = new DbApptiersConnection(m_consumer.getDbApptier(), m_producer.getDbApptier(), m_added);
		if (m_added)
			dbConnection.addIfNotExist();
		return dbConnection;
	}

	@Override
	public String toString()
	{
		return m_producer + "->" + m_consumer;
	}
}
