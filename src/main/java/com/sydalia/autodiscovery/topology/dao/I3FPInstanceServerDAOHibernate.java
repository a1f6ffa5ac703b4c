/*
 * Reads monitoring-server data through the Hibernate session held by an ADDBContext.
 * getI3FPMonitoringServerURLs returns the raw rows of a named query filtered by a list of IPs.
 * getI3AndMonitoredServers runs a plain SQL join over the session's JDBC connection and groups the
 * monitored servers under each main server name. Both methods close the context in their finally
 * blocks, so a context serves one call only, and both log a failure before rethrowing it as
 * ADException.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

@SuppressWarnings("unchecked")
public class I3FPInstanceServerDAOHibernate extends ADDAOHibernate implements I3FPInstanceServerDAO {

	private static final String GET_MONITORING_URLS = "I3FPInstanceServer.getMonitoringUrls"; 
	/**
	 * For each instance row in AD_I3FP_INSTANCE_SERVER, column 1 is the mainServerName property of
	 * the server hosting that instance and column 2 is the monitored IP. The outer joins make
	 * column 3 the entity name only when that IP belongs to an entity whose discovery status is
	 * FULL, and null otherwise; distinct drops repeated triples.
	 */
	private static final String GET_I3_AND_MONITORED_SERVERS =    
		"select distinct prop.PR_PROPERTY_VALUE i3fpServerName," +
		"iis.IIS_SERVER_IP monitoredServerIP, " +
		"entity.EN_NAME adtServerName from AD_PROPERTIES prop, " +
		"    AD_INSTANCE instance, " +
		"    AD_I3FP_INSTANCE_SERVER iis left outer join AD_SERVER_IPS ips on iis.IIS_SERVER_IP=ips.SI_IP_ADDRESS " +
		"left outer join AD_ENTITY entity on ips.SI_SERVER_ID=entity.EN_ID and entity.EN_DISCOVERY_STATUS='FULL' " +
		"where  instance.IN_INSTANCE_ID=iis.IIS_INSTANCE_ID and instance.IN_SERVER_ID=prop.PR_ENTITY_ID " +
		"and prop.PR_PROPERTY_NAME='mainServerName'"; 
	
	@Override
	public List<Object[]> getI3FPMonitoringServerURLs(ADDBContext context,String[] ips) throws ADException {
		Session session = (Session) context.getSession();
		List<Object[]> rc = null ;
		try {
			Query query = session.getNamedQuery(GET_MONITORING_URLS);
			// The whole array is bound to the named parameter "ips", so one query covers all
			// addresses.
			query.setParameterList("ips", ips);
			rc = query.list();
		} catch (Exception e) {
			Object[] params={GET_MONITORING_URLS};
			ADLogger.focalLogger.log(Level.WARNING, "1005215", params,e);
			throw new ADException("1006530", params, 19, e);
		} finally {
			// Runs on success and on failure alike, so the caller must not use this context again
			// after the call.
			context.close();
		}
		return rc;
	}
	
	@Override
	public Map<String, Set<String>> getI3AndMonitoredServers(ADDBContext context)throws ADException {
		Session session = (Session) context.getSession();
		Map<String, Set<String>> rc = new HashMap<String, Set<String>>();
		try {		
			Connection conn = session.connection();
			ResultSet resultSet = null;
			// Runs plain SQL rather than a named query; the inner finally closes the statement
			// even when reading the rows fails.
			Statement statement = conn.createStatement();			
		    try {
		    resultSet = statement.executeQuery(GET_I3_AND_MONITORED_SERVERS);
		    while(resultSet.next()) {
		    	String i3Server = resultSet.getString(1);
		    	String i3MonitoredServerIP = resultSet.getString(2);
		    	String i3MonitoredServerName = resultSet.getString(3);
		    	Set<String> monitoredServers = rc.get(i3Server);
		    	if(monitoredServers==null){
		    		monitoredServers = new HashSet<String>();
		    		rc.put(i3Server,monitoredServers);
		    	}
		    	// servers not fully discovered are shown by their IP
		    	if (i3MonitoredServerName==null) {
		    		monitoredServers.add(i3MonitoredServerIP);
		    	}
		    	else {
		    		monitoredServers.add(i3MonitoredServerName);
		    	}
		    } 
		    } finally {
		    	statement.close();
		    }
		  } catch (Exception e) {
			  // The SQL text itself becomes the log and exception parameter, so the failing
			  // statement shows up in the message.
			  Object[] params={GET_I3_AND_MONITORED_SERVERS};
			 ADLogger.focalLogger.log(Level.WARNING, "1005219", params,e);
			 throw new ADException("1006530", params, 19, e);
		  } finally {
			  context.close();
		  }
		return rc;
	}
	
	
}
