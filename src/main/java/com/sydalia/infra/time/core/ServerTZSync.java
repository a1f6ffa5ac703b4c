/*
 * On a scheduled run, asks each installation-agent server for its OS details, stores its time-zone
 * offset and daylight flag in the database, then saves the full reply through LCServerData. run
 * does nothing unless MainThread.handleMainScheduledTask allows it. A PssInternalException from
 * any server ends that pass and is logged.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.license.LCServerData;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Collects the time zone of all agent servers and stores it in the database.
 */
public class ServerTZSync implements Runnable
{
	@Override
	public void run()
	{
		try
		{
			// only operate if main and only one instance
			if (!MainThread.handleMainScheduledTask())
			{
				return;
			}

			getServers();
		}
		catch (PssInternalException e)
		{
			CommonTimeLogger.logWarning(1001001, e.getMessage(), e, null);
		}
	}

	private void getServers() throws PssInternalException
	{
		// connect to all agents and get details
		for (DbServer dbServer: DbServers.loadAll(true, false))
		{
			if (dbServer.getInstallationAgent())
			{
				handleServer(dbServer);
			}
		}
	}

	private void handleServer(DbServer dbServer) throws PssInternalException
	{
		// connect
		ClientData data = new ClientData(new EnhancedString("<root><getos/></root>").getInputStream());
		// The request goes to the in-get-os service, routed by the server's database id.
		ClientRequestor requestor = new ClientRequestor("in-get-os", "/server_id/" + dbServer.getId());
		data = requestor.sendAndReceive(data);

		// test the result
		InputStream in = data.getReturnedInputStream();
		Document result = null;
		try
		{
			result = new XmlBuilder(in).getDocument();
		}
		catch (InfraException e)
		{
			// Wrapped with the server name so the log shows which server sent the unreadable
			// reply.
			throw new InfraException(e, "xml error in result from server (" + dbServer.getName() + ")");
		}

		// get the fields
		Element main = result.getRootElement();
		// getChildText gives null for a missing child, and such nulls are passed on to the update
		// as they are.
		String tz = main.getChildText("time-zone-diff-sec");
		String daylight = main.getChildText("day-light");
		
		updateServerInDB(dbServer.getName(), tz, daylight);
		
		//save to local db
		LCServerData serverData = new LCServerData(dbServer.getName());
		serverData.getDetailsFromElement(main, false);
		serverData.updateDbAllFields();
	}

	/**
	 * Errors here are only logged, so the LCServerData save that follows still runs for this
	 * server.
	 */
	private static void updateServerInDB(String name, String tz, String daylight)
	{
		try
		{
			Parameters hash = new Parameters();
			hash.setParameter("name", name);
			hash.setParameter("tz", tz);
			hash.setParameter("daylight", daylight);
			I3DbQuery.runAndCheck("UpdateServerTZ", "in_common_time.xml", hash);
		}
		catch (PssInternalException e)
		{
			CommonTimeLogger.logWarning(1001002, "cannot update server tz", e, new Object[] { name });
		}
	}
}
