/*
 * Runs HSQL queries and returns each XML reply as a JDOM Document. hsqlQuery sends a named
 * predefined query with a parameter table through QueriesBuilder to the focal point, and its
 * one-argument form passes an empty table. hsqlFreeQuery builds a free-text query, sends it with a
 * ClientRequestor to the given server and port, and parses the returned stream.
 */
package com.sydalia.autodiscovery;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jdom.Document;

public class ADUtil 
{
	private static Document hsqlQuery(String queryName,Hashtable<String,String> ht) throws ADException
	{
		Document xmlDoc = null;
		try
		{
			QueriesBuilder qb = new QueriesBuilder("main", false);
			MetaDataBuilder mtbd = new MetaDataBuilder();
			mtbd.setTimeout((int)ADConfig.getADConfig().getQueriesTimeout());

			// The key/value dump is built only when FINER logging is active, so normal runs never
			// walk the parameter table.
			if (ADLogger.finerActive(ADLogger.focalLogger))
			{
				Enumeration<String> htEnum = ht.keys();
				StringBuffer sb = new StringBuffer();
				while (htEnum.hasMoreElements())
				{
					String key = htEnum.nextElement();
					sb.append("\nkey:(" + key + ") ");	
					sb.append("value:(" + ht.get(key) + ")");
				}
				
				ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Running query:" + queryName + " with values:" + sb.toString(), null);
			}			
			// The named query is looked up in psad_focal_predefine_queries.xml, and ht supplies
			// its parameter values.
			qb.addPreDefinedRequest("401", queryName, null, null,"psad_focal_predefine_queries.xml", mtbd, ht,null);
		    xmlDoc = qb.sendRequestToFocal();
		}
		catch(RetrieverException e)
		{	
			// Only RetrieverException is converted to ADException here; any runtime exception
			// propagates unchanged.
			throw new ADException("Unable to run HSQL query:" + queryName, ADException.GENERAL_PROBLEM, e);
		}
		return xmlDoc;
	}
	
	public static Document hsqlFreeQuery(String server, String port, String queryText,Hashtable<String,String> ht,long timeout) throws ADException
	{
		Document xmlDoc = null;
		try
		{
			QueriesBuilder qb = new QueriesBuilder("hsql", false);
			MetaDataBuilder mtbd = new MetaDataBuilder();
			mtbd.setTimeout((int)timeout);

			if (ADLogger.finerActive(ADLogger.focalLogger))
			{
				Enumeration<String> htEnum = ht.keys();
				StringBuffer sb = new StringBuffer();
				while (htEnum.hasMoreElements())
				{
					String key = htEnum.nextElement();
					sb.append("\nkey:(" + key + ") ");	
					sb.append("value:(" + ht.get(key) + ")");
				}
				
				ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Running on server:" + server + " port:" + port+ " query:" + queryText+ " with values:" + sb.toString(), null);
			}		
			SiteConfigParms.manualUpdate("localhost",0,"localhost");
			qb.addFreeQuery("freeQuery", queryText, mtbd, null);
			
			ClientData data = new ClientData(qb.toDocument());
			// Integer.parseInt throws on a non-numeric port, and the catch below wraps that
			// exception.
			ClientRequestor requestor = new ClientRequestor("pw-data-retrieve",server,Integer.parseInt(port));			
			// The transport timeout comes from the global config. The timeout argument only sets
			// the query metadata timeout.
			requestor.setTimeout((int)ADConfig.getADConfig().getQueriesTimeout());
			data = requestor.sendAndReceive(data);
			InputStream is = data.getReturnedInputStream();
			XmlBuilder builder = new XmlBuilder(is);
			xmlDoc = builder.getDocument();

		}
		catch(Exception e)
		{	
			// Every exception from building, sending or parsing ends up here, wrapped with the
			// server, port and query text.
			throw new ADException("Unable to run HSQL query on server:" + server +" port:" + port + " query:" + queryText, ADException.GENERAL_PROBLEM, e);
		}
		return xmlDoc;
	}	
	
	public static Document hsqlQuery(String queryName) throws ADException
	{
		// The empty table lets a query with no parameters take the same logging and request path.
		return hsqlQuery(queryName,new Hashtable<String,String>());
	}	
}
