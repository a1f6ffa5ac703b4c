/*
 * Starts relays toward servers listed in the database, with no main-JVM check. invoke() launches a
 * "RelaySelector" thread that polls every 15 seconds until the I3FP agent is up. It then runs the
 * GetRelayServers query from in_communication_relay.xml with no parameters. One I3FPRelay is
 * started for each returned row, using its NAME and PORT.
 */
package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class I3FPServersSelector implements Runnable
{
	public static void invoke()
	{
		new Thread(new I3FPServersSelector(),"RelaySelector").start();
	}

	public void run()
	{
		waitForI3FP();
		try
		{
			// Any exception from doWork is logged.
			doWork();
		}
		catch (Exception e)
		{				
			RelayLogger.severe(1000050,null,e);
		}
	}

	/**
	 * Query failures are rewrapped as InfraException with a database message.
	 */
	private Element getServers() throws PssInternalException
	{
		Hashtable<String, String> parms = new Hashtable<String, String>();
		try
		{
			Element main = I3DbQuery.runAndCheck("GetRelayServers",
					"in_communication_relay.xml",parms);

			return (main);
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e,"error query relay server from DB");
		}							
	}
	
	/**
	 * If the query fails, the error is logged and no relay is started.
	 */
	public void doWork()
	{
		Element servers;
		try
		{
			servers = getServers();			
		}
		catch (Exception e)
		{
			RelayLogger.severe(1000050,null,e);		
			return;
		}
			
		int started = 0;
		// Rows are read from the "row" children of the result's "rowset" element.
		Element rowset = servers.getChild("rowset");
		Iterator<?> rows = rowset.getChildren("row").iterator();
		while (rows.hasNext())
		{
			Element row = (Element)rows.next();
			String name = row.getChildText("NAME");
			String port = row.getChildText("PORT");
			// A non-numeric PORT is logged and that row is skipped; later rows are still started.
			try
			{
				new I3FPRelay(name,Integer.parseInt(port)).start();
				started++;
			}
			catch (NumberFormatException e)
			{
				RelayLogger.severe(1000050,null,e);
			}
		}
				
		// The started count is logged only when at least one relay was started.
		if (started > 0)
			RelayLogger.info(1000051,new Object[]{new Integer(started)});
	}

	private void waitForI3FP()
	{
		// Waits with no limit, and interruptions of the sleep are ignored.
		while (!I3FPIsUp())
		{
			try
			{
				Thread.sleep(15000);
			}
			catch (Exception e)
			{
			}
		}
	}

	private boolean I3FPIsUp()
	{
        Verifier ver = new Verifier();
		return ver.isAgentUp("/product_n_code/IN/FP");
	}

}
