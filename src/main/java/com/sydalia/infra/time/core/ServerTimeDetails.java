/*
 * Measures one server's clock offset from this machine and writes it to the database and to the
 * server. getServerDiffOnce asks the server for its GMT time and, across calls, keeps the smallest
 * difference. updateResults then stores the kept value, sends it to the server and returns a short
 * summary. The main server is not queried and keeps an offset of 0.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Syncs servers to i3FP main.
 */
public class ServerTimeDetails
{
	private DbServer	m_mainServer;
	private DbServer	m_server;
	private String		m_serverName;
	/**
	 * Local time minus the server's time, the smallest seen so far; stays 0 for the main server.
	 */
	private long			m_diff;
	/**
	 * Set once a reading succeeded, or at once for the main server; updateResults does nothing
	 * until then.
	 */
	private boolean		m_done;

	public ServerTimeDetails(DbServer server, DbServer mainServer) throws PssInternalException
	{
		m_server = server;
		m_mainServer = mainServer;
		m_done = false;

		m_serverName = m_server.getName();
	}

	/**
	 * Calculates the offset of the server, which is the difference between the local time here and the server's local time.
	 */
	public void getServerDiffOnce()
	{
		// log:
		CommonTimeLogger.logFine("starting server:(" + m_serverName + ")");

		try
		{
			if (!m_mainServer.equals(m_server))
			{
				getServerDiffOnceSafe();
			}
			// else 0

			m_done = true;
		}
		catch (Exception e)
		{
			// caught here so we continue to the next server
			CommonTimeLogger.logWarning(1001002, "cannot get server offset", e, new Object[] { m_serverName });
		}
	}

	private synchronized void getServerDiffOnceSafe() throws PssInternalException
	{
		String dummy = "<root><get-gmt/></root>";

		ClientData data = new ClientData(new EnhancedString(dummy).getInputStream());
		ClientRequestor requestor = new ClientRequestor("in-gmt-get", "/server_id/" + m_server.getId());
		data = requestor.sendAndReceive(data);

		// test the result
		InputStream in = data.getReturnedInputStream();

		// not exactly accurate...
		long i3Gmt = System.currentTimeMillis();

		Element result = new XmlBuilder(in).getRoot();
		long localGMT = new Long(result.getChild("gmt-time").getText());
		
		CommonTimeLogger.logFine("server (" + m_server.getName() + ") local time is (" + localGMT + "), i3time is (" + i3Gmt + ")");
		// Example: local 1000500 and server 1000000 give 500.
		long diff = i3Gmt - localGMT;
		findBestDiff(diff, localGMT);
	}

	private void findBestDiff(long diff, long localGMT)
	{
		// After the first reading only smaller differences replace the kept one, e.g. 500 then 300
		// keeps 300 and a later 400 is ignored, so the least delayed reading wins.
		if (m_done && m_diff < diff)
		{
			return;
		}
		// else: set this
		m_diff = diff;
	}

	public String updateResults() throws PssInternalException
	{
		// validate:
		if (!m_done)
		{
			return ""; // no working data
		}

		// The database is written first; an InfraException from the server step afterwards is only
		// logged, so the database keeps the new value either way.
		updateDiffInDb();

		updateDiffInServer();

		// Summary such as name 500~, ending with a tilde.
		return m_server.getName() + " " + m_diff + "~";
	}

	private void updateDiffInServer() throws PssInternalException
	{
		try
		{
			String input = Long.toString(m_diff);
			ClientData data = new ClientData(new EnhancedString(input).getInputStream());
			ClientRequestor requestor = new ClientRequestor("in-gmt-set", "/server_id/" + m_server.getId());
			data = requestor.sendAndReceive(data);

			InputStream in = data.getReturnedInputStream();
			XmlAnswer.checkNoErrorAllLevels(new XmlBuilder(in).getRoot());

		}
		catch (InfraException e)
		{
			String errmsg = "failed syncronizing server offset";
			CommonTimeLogger.logWarning(1001002, errmsg, e, new Object[] { m_server.getName() });
		}
	}

	private void updateDiffInDb() throws PssInternalException
	{
		Parameters hash = new Parameters();
		hash.setParameter("id", m_server.getId());
		hash.setParameter("diff", m_diff);
		I3DbQuery.runAndCheck("UpdateServerTimeSync", "in_common_time.xml", hash);
	}
}
