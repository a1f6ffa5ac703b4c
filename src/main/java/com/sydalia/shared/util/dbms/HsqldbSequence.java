package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import java.util.HashMap;

/**
 * Keeps the id sequence counter in the HSQL DB.
 */
public class HsqldbSequence
{
	/**
	 * Returns the stored counter and stores counter + 1. For example, a stored 41 is returned and
	 * 42 is written. Being synchronized keeps the read-then-write of callers in this JVM from
	 * interleaving.
	 */
	public synchronized static int getCounterInI3fpJvm() throws PssInternalException
	{
		int counter = 0;
		int newCounter = 0;

		// read the current counter, then store the incremented value
		final I3DbResultSetQuery query = new I3DbResultSetQuery("getNextCounter", "in_in_predefined_queries.xml");
		try
		{
			final HashMap<?, ?> queryResult = query.getNext();
			final String counterString = (String)queryResult.get("SEQUENCE_ID");
			// A missing or non-numeric SEQUENCE_ID throws here, before the update, so the stored
			// counter stays unchanged.
			counter = Integer.parseInt(counterString);
		} finally
		{
			// Freed in finally so the result set is released even if parsing fails.
			query.free();
		}

		newCounter = counter + 1;

		updateCounterInI3fpJvm(newCounter);

		return counter;
	}

	/**
	 * update the counter in the DB
	 * 
	 * @param newCounter
	 * @throws PssInternalException
	 */
	public synchronized static void updateCounterInI3fpJvm(int newCounter) throws PssInternalException
	{

		final Parameters queryParameters = new Parameters();
		queryParameters.setParameter("new_id", newCounter);

		final I3DbResultSetQuery query = new I3DbResultSetQuery("updateSequence", "in_in_predefined_queries.xml", queryParameters, null);
		// The update runs inside the constructor; free only releases the result set.
		query.free();
	}

	/**
	 * send a request to get the current counter and return it
	 * 
	 * @return current counter
	 */
	private static int sendRequestToGetCounter() throws PssInternalException
	{
		final Requestor requestor = new Requestor("in-setup-simple", "/main");
		requestor.addRequest("get-sequence");
		requestor.sendRequests();
		final String counterStr = requestor.getFirstResponse().getChildText("counter");
		final Integer counter = Integer.parseInt(counterStr);
		return counter;
	}

	/**
	 * get the current counter
	 * 
	 * @return the current counter
	 */
	public static int getCounter() throws PssInternalException
	{
		// Inside the I3FP JVM the DB is read directly. Elsewhere the counter comes from a
		// "get-sequence" request.
		if (CommunicationForI3FP.inI3FP)
			return getCounterInI3fpJvm();
		else
			return sendRequestToGetCounter();
	}

	/**
	 * update the counter to one above the max id found in all tables
	 */
	public synchronized static void updateToMaxFromAllTables() throws PssInternalException
	{
		final I3DbQuery query = new I3DbQuery("GetMaxSequenceFromAllTables", "in_in_predefined_queries.xml");
		query.skipToNextRow();
		final int maxSeq = query.getCurrentRowColumnValueAsInteger("ID");
		// For example, a max ID of 120 sets the counter to 121, which the next getCounter returns.
		updateCounterInI3fpJvm(maxSeq+1);
	}
}
