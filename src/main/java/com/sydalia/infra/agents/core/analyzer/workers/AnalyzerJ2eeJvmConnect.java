/*
 * Reads the local J2EE connector trace log line by line and tracks, for each instance name,
 * whether its latest logged event was a connect or a disconnect. Each event moves the name from
 * one set into the other, so only the last event per name counts. After the whole log is read,
 * disconnected instances whose cluster still has a connected member are dropped. Any names that
 * remain are reported together in one message, and nothing is reported when the log file is
 * absent.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class AnalyzerJ2eeJvmConnect extends AbstractRemoteIvpAnalyzer
{
	/**
	 * Names whose latest event was a disconnect; a name is never in both sets, since each event
	 * adds it to one set and removes it from the other.
	 */
	private HashSet<String> m_disconnected;
	private HashSet<String> m_connected;

	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
		// Both sets are recreated on every run so an earlier analysis cannot leak results into
		// this one.
		m_disconnected = new HashSet<String>();
		m_connected = new HashSet<String>();

		// Relative path, resolved against the process working directory.
		String logFile = "logs/j2ee.j2c.trc";
		if (!new File(logFile).exists())
		{
			return;
		}

	    LineNumberReader lnr = new EnhancedFile(logFile).getLineNumberReader();
		try
		{
			String currentLine;
		    while ((currentLine = lnr.readLine()) != null)  
		    {
		    	analyzeLine(currentLine);
		    }
		}
		catch (IOException ioe)
		{
			throw new InfraException(ioe,"error reading log " + logFile);
		}
		finally
		{
			try
			{
				// Closing happens in finally so the reader is released even when reading fails; an
				// error while closing is swallowed so it does not replace the read error.
				lnr.close();
			}
			catch (IOException ignored)
			{
			}
		}
		
		// Must run only after every line has been applied, because connection state is final only
		// at the end of the log.
		removeConnectedClusteredInstances();
		
		if (m_disconnected.size() == 0)
		{
			return;
		}
	
		UiMessage msg = new UiMessage(11237,"instances disconnected");
		msg.setParameter("instances", new EnhancedSet<String>(m_disconnected).toNiceString());
		addMessage(msg);
	}
	
	//---------------------------------------------------------------------------
	// no point reporting disconnection of an instance in a cluster to which we are still connected
	private void removeConnectedClusteredInstances() throws PssInternalException
	{
		DbServer server = getAgent().getServer();
		DbClusters connectedClustered = getConnectedClusters();
		List<String> connctedInCluster = new LinkedList<String>();
		
		for (String disconnectedName : m_disconnected)
		{
			// Looked up by server, J2EE technology and name; a name with no matching instance is
			// skipped and stays reported.
			DbInstance instance = DbInstance.loadByServerTechnologyAndName(server,RegisteredProductJ2ee.TECHNOLOGY_J2EE,disconnectedName,true,false);
			if (instance == null)
			{
				continue;
			}
			
			DbCluster cluster = instance.getCluster();
			if ((cluster != null) && (connectedClustered.contains(cluster)))
			{
				connctedInCluster.add(disconnectedName);
			}
		}
		
		// Matches are collected in a separate list and removed after the loop, because removing
		// from m_disconnected while iterating over it would throw ConcurrentModificationException.
		m_disconnected.removeAll(connctedInCluster);
	}
	
	//---------------------------------------------------------------------------
	private DbClusters getConnectedClusters() throws PssInternalException
	{
		DbServer server = getAgent().getServer();
		DbClusters clusters = new DbClusters();
		// Collects each cluster that has at least one connected instance once; names with no
		// instance or no cluster add nothing.
		for (String connectedName : m_connected )
		{
			DbInstance instance = DbInstance.loadByServerTechnologyAndName(server,RegisteredProductJ2ee.TECHNOLOGY_J2EE,connectedName,true,false);
			if (instance == null)
			{
				continue;
			}
			
			DbCluster cluster = instance.getCluster();
			if (cluster == null)
			{
				continue;
			}

			clusters.addIfNotExists(instance.getCluster());
		}
		
		return clusters;
	}
	
	//---------------------------------------------------------------------------
	private void analyzeLine(String currentLine)
	{
		// 11:42:15 PM  Msg       : Logger(webinst_keep,N/A) connected

		String match = "Msg       : Logger(";
		// Lines without the Logger marker are ignored. For the sample line, the text after the
		// marker is "webinst_keep,N/A) connected", which is cut at the first ')' to
		// "webinst_keep,N/A" and then stripped to "webinst_keep".
		int start = currentLine.indexOf(match);
		if (start < 0)
		{
			return;
		}
		
		String endMatchConnect = ") connected";
		String endMatchDisconnect = ") disconnected";
		// Acts only as a filter: lines ending in neither marker are ignored.
		if (currentLine.endsWith(endMatchConnect))
		{
		}
		else if (currentLine.endsWith(endMatchDisconnect))
		{
		}
		else
		{
			return;
		}

		boolean connect = currentLine.endsWith(") connected"); 
		
		String instanceName = currentLine.substring(start + match.length());
		int end = instanceName.indexOf(')');
		instanceName = instanceName.substring(0,end);

		instanceName = getInstanceNameWithoutNa(instanceName);
		
		if (connect)
		{
			m_disconnected.remove(instanceName);
			m_connected.add(instanceName);
		}
		else
		{
			m_disconnected.add(instanceName);
			m_connected.remove(instanceName);
		}
	}
	
	//---------------------------------------------------------------------------
	private String getInstanceNameWithoutNa( String instanceName )
	{
		String suffixNa = ",N/A";
		// Names without the ",N/A" suffix are returned unchanged.
		if (!instanceName.endsWith(suffixNa))
		{
			return(instanceName);
		}
		return  instanceName.substring(0,instanceName.length()-suffixNa.length());
	}
}
