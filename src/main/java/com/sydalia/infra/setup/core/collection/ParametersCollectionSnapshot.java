/*
 * Holds a ParametersCollection with the request id it belongs to; equality and hashing use only
 * that id, so snapshots with equal ids match whatever collections they hold.
 */
package com.sydalia.infra.setup.core.collection;

public class ParametersCollectionSnapshot
{
	private ParametersCollection mCollection;
	private String mRequestId;

	public ParametersCollectionSnapshot(ParametersCollection collection, String requestId)
	{
		super();
		mCollection = collection;
		mRequestId = requestId;
	}

	public ParametersCollection getCollection()
	{
		return mCollection;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public String toString()
	{
		return "request " + getRequestId() + "\n" + mCollection;
	}

	public boolean equals(Object otherObject)
	{
		return equals((ParametersCollectionSnapshot)otherObject);
	}

	public boolean equals(ParametersCollectionSnapshot otherSnapshot)
	{
		return getRequestId().equals(otherSnapshot.getRequestId());
	}

	public int hashCode()
	{
		// Hashes the id alone, matching equals, so hash-based maps treat snapshots with equal ids
		// as one key.
		return getRequestId().hashCode();
	}
}
