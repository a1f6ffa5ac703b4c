/*
 * Checks that a configured query can run on a configured connection pool, and turns the database's
 * reply into a pass or fail. init reads the query, the pool name and the single-connection flag.
 * doTest builds one free query, sends it by a route chosen from the pool name, and reads the error
 * element of the XML reply. It records the pool, plus any error description or exception, in the
 * rule status. init must run before doTest, because doTest reads all three fields.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import org.jdom.Document;
import org.jdom.Element;

public class QueryBuilderUsageVerifier extends AbstractVerifier
{
	private static final String HSQL = "hsql";

	/**
	 * query to check DB connection
	 */
	protected String m_query;

	/**
	 * connection pool name; "hsql" is sent to the focal, anything else to PW
	 */
	protected String m_pool;

	/**
	 * if the db query objects will create a new connection or use the previous one
	 */
	protected boolean m_singleConnectionPerQuery;

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#init(Conf)
	 */
	public void init(Conf configuration) throws Exception
	{
		super.init(configuration);
		m_query = configuration.getString("query");
		m_pool = configuration.getString("connection-pool");
		// Defaults to true when the "single-connection" key is absent.
		m_singleConnectionPerQuery = configuration.getBoolean("single-connection", true);
	}

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(RuleStatus, TaskParameters)
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception
	{
		boolean result = false;
		// Recorded before the query runs, so the status names the pool even when the query throws.
		status.put("CONNECTION_POOL", m_pool);
		try
		{
			Document dbResponse = null;
			QueriesBuilder queryBuilder = new QueriesBuilder(m_pool, m_singleConnectionPerQuery);
			queryBuilder.addFreeQuery("133", m_query, new MetaDataBuilder());
			// Only the exact, case-sensitive name "hsql" goes to the focal, which returns the
			// Document directly; every other pool name goes through sendRequestToPW and its
			// returned XML.
			if (m_pool.equals(HSQL))
				dbResponse = queryBuilder.sendRequestToFocal();
			else
				dbResponse = queryBuilder.sendRequestToPW().getReturnedXml();
			Element error = dbResponse.getRootElement().getChild("error");
			// The reply must hold error/code as integer text; a code of 0 passes, while any other
			// value, such as 5, fails and saves the description text as DB_ERROR.
			int errorCode = Integer.parseInt(error.getChildText("code"));
			if (errorCode == 0)
				result = true;
			else
			{
				result = false;
				status.put("DB_ERROR", error.getChildText("description"));
			}
		}
		catch (Exception x)
		{
			// A code that is not numeric also ends up here. The exception is stored so the report
			// carries it, then rethrown so the caller still sees the failure.
			status.put("DB_ERROR", x);
			throw x;
		}
		return result;
	}
}
