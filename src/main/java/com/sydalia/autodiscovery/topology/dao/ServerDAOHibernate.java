/*
 * Reads and writes server topology records through the Hibernate session held by the ADDBContext
 * passed into each call. Lookups run named queries or an inline HQL query, and read-only ones set
 * lock mode NONE on their alias. Failures are wrapped in ADException with a message code and an
 * argument such as the query name; some paths also log at WARNING first. Partial servers are saved
 * only after a query filters out names already stored. initServersWithI3SupportAndTechnologies
 * bypasses HQL and runs native SQL on the session's JDBC connection, filling two caller-owned maps
 * keyed by server name.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.ServerIP;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.logger.Level;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.classic.Session;

public class ServerDAOHibernate extends ADDAOHibernate implements ServerDAO {

	/**
	 * Native SQL returning one row per distinct combination of server name, instance productName
	 * value, version name, support flag, OS row version and the server's own recorded OS version,
	 * for servers whose entity has discovery status FULL. Left joins keep servers that have no
	 * instance or no matching support rows, with those columns left null. An OS row with an empty
	 * processor matches any server processor. initServersWithI3SupportAndTechnologies reads the
	 * columns by position (1 to 6), so reordering the select list means changing those indexes
	 * too.
	 */
	private static final String GET_SERVERS_WITH_I3_SUPPORT_AND_TECHNOLOGIES =
		  //include details of servers that appear in AD_SERVER only
		   "select distinct serverEntity.EN_NAME, instanceProperties.PR_PROPERTY_VALUE , i3Version.VER_NAME, supportMatrix.IS_SUPPORTED,os.OS_VERSION, server.SE_I3_OS_VERSION" +
		   " from AD_SERVER server" +
		   " inner join AD_ENTITY serverEntity on server.SE_SERVER_ID=serverEntity.EN_ID" +
		   "      left outer join AD_INSTANCE instance on server.SE_SERVER_ID=instance.IN_SERVER_ID" +
		   "      left outer join AD_ENTITY instanceEntity on instance.IN_INSTANCE_ID=instanceEntity.EN_ID" +
		   "      left outer join AD_PROPERTIES instanceProperties on (instance.IN_INSTANCE_ID=instanceProperties.PR_ENTITY_ID and instanceProperties.PR_PROPERTY_NAME='productName')" +
		   "      left outer join OS os on ((os.OS_PROCESSOR=server.SE_I3_OS_PROCESSOR or os.OS_PROCESSOR='') and os.OS_VENDOR=server.SE_I3_OS_VENDOR and os.OS_BITS=server.SE_I3_OS_BITS)" +
		   "      left outer join (SUPPORT_MATRIX supportMatrix inner join TECHNOLOGY technology on (technology.TECH_ID=supportMatrix.TECH_ID and technology.TECH_NAME='focal points')" +
		   "      inner join I3_PRODUCT i3Product on (i3Product.I3_PROD_ID=supportMatrix.PROD_ID and i3Product.I3_PROD_NAME='i3 server - basic agent' )" +
		   "      left outer join I3_VERSION i3Version on i3Version.VER_ID=supportMatrix.VER_ID)" +
		   "      on os.OS_ID=supportMatrix.OS_ID" +
		   " where serverEntity.EN_DISCOVERY_STATUS='FULL'"
		  ;

    /**
     * Keys passed to session.getNamedQuery; several methods also pass the same string as the
     * ADException argument when the query fails.
     */
    private static final String QUERY_SERVERS_BY_IPS_OR_NAMES = "server.selectServersByIpsOrNames";
	private static final String QUERY_SERVERS_NAMES_BY_IPS = "server.selectServersNamesByIps";
	private static final String QUERY_GET_COMPLETE_SERVER_BY_NAME = "server.getCompleteServerByName";
    private static final String QUERY_SERVER_GET_SERVER_IPS_BY_IP_LIST = "server.getServerIpsByIPList";
    private static final String QUERY_SERVER_GET_SERVER_NAMES_BY_STATUS = "server.getServerNamesByStatus";

    /**
     * The status enum is bound directly as the "status" parameter. Any failure is logged at
     * WARNING and rethrown as ADException "1005179" with the query name, so callers never get a
     * partial list.
     */
    public List<String> getServerNames(ADDBContext context, TopologyEntity.DiscoveryStatus status) throws ADException
    {
        Session session = (Session) context.getSession();
        List<String> serverNames = null;
        try {
            Query query = session.getNamedQuery(QUERY_SERVER_GET_SERVER_NAMES_BY_STATUS);
            query.setParameter("status", status);
            serverNames = (List<String>) query.list();
        }
        catch(Exception e)
        {
        	ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_SERVER_GET_SERVER_NAMES_BY_STATUS},e);
        	throw new ADException("1005179", new Object[]{QUERY_SERVER_GET_SERVER_NAMES_BY_STATUS}, 19, e);
        }
        return serverNames;
    }

    public List<String> getIPsWithoutServerNames(List<String> ips, ADDBContext context)
            throws ADException {

        // Works on a copy so the caller's list is never changed; a null input gives an empty list,
        // and an empty input skips the database.
        List<String> rc = (ips != null) ? new ArrayList<String>(ips) : new ArrayList<String>();
        if (ips != null && rc.size() > 0)
        {
            Session session = (Session) context.getSession();
            try {

                Query query = session.getNamedQuery(QUERY_SERVER_GET_SERVER_IPS_BY_IP_LIST);
                query.setLockMode("si", LockMode.NONE); //do not lock, it is read-only
				query.setParameterList("ipList", ips);
                List<ServerIP> allKnownServerIPs = query.list();
				List<String> allKnownIPs = new ArrayList<String>();
				for (ServerIP si : allKnownServerIPs) {
					allKnownIPs.add(si.getIp());
				}
				// Example: ips [a, b, c] with a stored ServerIP only for b returns [a, c].
				// removeAll drops every copy of a known IP, so duplicates of b all disappear.
				rc.removeAll(allKnownIPs);
            }
            catch(Exception e)
            {
                ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_SERVER_GET_SERVER_IPS_BY_IP_LIST},e);
                throw new ADException("1005179", new Object[]{QUERY_SERVER_GET_SERVER_IPS_BY_IP_LIST}, 19, e);
            }
        }
        return rc;

    }

    /**
     * Returns the first row of the named query, or null when nothing matches; a miss is logged at
     * FINER only and is not an error.
     */
    public Server getCompleteServerByName(ADDBContext context, String serverName) throws ADException{
        Session session = (Session) context.getSession();
		Server rc = null;
        try {
        	Query query = session.getNamedQuery(QUERY_GET_COMPLETE_SERVER_BY_NAME);
            query.setParameter("serverName", serverName);
            List<Server> result = (List<Server>) query.list();
            if (result.size()==0) {
            	ADLogger.ADTLogger.finer("No server named "+serverName+" was found in the DB");
            }
            else {
            	rc = result.get(0);
            }
        }
        catch(Exception e)
        {
        	ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[]{QUERY_GET_COMPLETE_SERVER_BY_NAME},e);
        	throw new ADException("1005179", new Object[]{QUERY_GET_COMPLETE_SERVER_BY_NAME}, 19, e);
        }
		return rc;
    }

	public Server getServerByIP(ADDBContext context, String ip) throws ADException {
		Server rc = null;
		// The single IP is wrapped in an array and the names list is null, so only the IP side of
		// the query can match; the first server found wins and null means no match.
		List<Server> servers = getServersByIpOrName((Session) context.getSession(), new String[]{ip}, null);
		if (servers.size()>0) {
			rc = servers.get(0);
		}
		return rc;
	}

	/**
	 * Persists only those servers whose main name is not already stored. The map is keyed by
	 * getMainServerName, so when two inputs share a main name the later one replaces the earlier
	 * and only one is saved. Example: inputs A, B, C with B already stored saves A and C. A null
	 * or empty list does nothing; any failure is wrapped in ADException "1005200" with the whole
	 * list, without logging.
	 */
	public void saveNewPartialServers(ADDBContext context, List<Server> partialServers) throws ADException {
		if (partialServers!=null && partialServers.size()>0) {
			Map<String, Server> partialServersMap = new HashMap<String, Server>();
			for (Server partialServer:partialServers) {
				partialServersMap.put(partialServer.getMainServerName(), partialServer);
			}
			Session session = (Session) context.getSession();

			Set<String> serverNames = partialServersMap.keySet();

			try {

				// The HQL compares server.name with the main names, and matches are removed from
				// the map by their getMainServerName.
				Query q = session.createQuery("from Server server where server.name in (:serversList)");
				q.setParameterList("serversList", serverNames);
				// The results are only used to filter the map, so they are loaded read-only and
				// without locks.
				q.setReadOnly(true);
				q.setLockMode("server", LockMode.NONE);
				List<Server> serversFound = new ArrayList<Server>();
				serversFound = (List<Server>) q.list();
				for (Server server:serversFound) {
					partialServersMap.remove(server.getMainServerName());
				}
				// servers that already appear in the DB were filtered out above; save only the remaining ones.
				for (Server partialServer:partialServersMap.values()) {
					saveOrUpdate(context, partialServer);
				}
			}
			catch(Exception e) {
				throw new ADException("1005200", new Object[]{partialServers}, 19, e);
			}
		}
	}

	/**
	 * Unlike saveNewPartialServers, there is no existence check: a non-null server always goes to
	 * saveOrUpdate, and null is ignored.
	 */
	public void saveFullyDiscoveredServer(ADDBContext context, Server fullServer) throws ADException {
		if (fullServer!=null) {
			saveOrUpdate(context, fullServer);
		}
	}

	private List<Server> getServersByIpOrName(Session session, String[] ips, String[] serverNames) {
		// Both arrays, including the null names array that getServerByIP passes, go through
		// DBUtils.convertArrayToQueryArray before being bound as parameter lists.
		String[] ipsArg = DBUtils.convertArrayToQueryArray(ips);
		String[] namesArg = DBUtils.convertArrayToQueryArray(serverNames);
		Query q = session.getNamedQuery(QUERY_SERVERS_BY_IPS_OR_NAMES);
		q.setParameterList("ipList",ipsArg);
		q.setParameterList("serverNames",namesArg);

		q.setLockMode("server1", LockMode.NONE); //this is a read-only query, no need to obtain locks.
		return (List<Server>)q.list();
	}

    /**
     * Builds a map from IP to server name from rows read as a two-element array, name first and IP
     * second. If two rows share an IP, the later row's name overwrites the earlier one. There is
     * no try/catch, so query exceptions reach the caller unwrapped.
     */
    public Map<String, String> getServersNamesByIPs(ADDBContext context, String[] ips) {
        Map<String, String> rc = new HashMap<String, String>();
        Session session = (Session) context.getSession();
        String[] ipsArg = DBUtils.convertArrayToQueryArray(ips);
        Query q = session.getNamedQuery(QUERY_SERVERS_NAMES_BY_IPS);
        q.setParameterList("ipList",ipsArg);
        List<String> servers = (List<String>)q.list();
        Iterator<?> iter = servers.iterator();
        while(iter.hasNext()) {
            Object[] row = (Object[])iter.next();
            String i3ServerName = (String)row[0];
            String i3ServerIP = (String)row[1];
            rc.put(i3ServerIP, i3ServerName);
        }
        return rc;
    }

	/**
	 * Deletes servers one by one in list order; a null list does nothing. On the first failure the
	 * loop stops, and the servers before it have already been passed to session.delete. The
	 * failure is wrapped in ADException "1005202".
	 */
	public void deleteServers(ADDBContext context, List<Server> serversToDelete) throws ADException {
		if (serversToDelete!=null) {
			try {
				Session session = (Session) context.getSession();
				for (Server server:serversToDelete) {
					session.delete(server);
				}
			}
			catch(Exception e) {
				throw new ADException("1005202", new Object[]{serversToDelete}, 19, e);
			}
		}
	}

	/**
	 * Matches on every IP and every name of fullServer, which must not be null because its getters
	 * are called directly.
	 */
	public List<Server> getMatchingServers(ADDBContext context, Server fullServer) {
		Session session = (Session) context.getSession();
		return getServersByIpOrName(session, fullServer.getIps(), fullServer.getServerNames());
	}

	/**
	 * Adds to the caller's maps without clearing them. Every server name returned gets an entry in
	 * both maps, even when its row has no product name or support data. A non-null productName
	 * (column 2) is added to that server's technology set.
	 */
	public void initServersWithI3SupportAndTechnologies(ADDBContext context, Map<String, Set<String>> technologiesMap, Map<String, I3Settings> i3SettingsMap) throws ADException {
		Session session = (Session) context.getSession();
		// The statement and result set are closed in the finally block, but the connection is left
		// open because it belongs to the session.
		Connection conn = session.connection();
		ResultSet resultSet = null;
		Statement statement = null;
		try {
			statement = conn.createStatement();
			resultSet = statement.executeQuery(GET_SERVERS_WITH_I3_SUPPORT_AND_TECHNOLOGIES);
			//the query runs over plain JDBC; rows are filtered by OS version below.
			while (resultSet.next()) {
				String serverName = resultSet.getString(1);
				Set<String> currTechnologies = technologiesMap.get(serverName);
				if (currTechnologies==null) {
					currTechnologies = new HashSet<String>();
					technologiesMap.put(serverName, currTechnologies);
				}
				String currTechnology = resultSet.getString(2);
				if (currTechnology!=null) {
					currTechnologies.add(currTechnology);
				}
				I3Settings settings = i3SettingsMap.get(serverName);
				if (settings==null) {
					settings = new I3Settings();
					i3SettingsMap.put(serverName, settings);
				}
				// add support info only when the OS version is unknown or matches the server's OS version.
				String osVersion= resultSet.getString(5);
				String i3ServerOsVersion= resultSet.getString(6);
				// A null OS version means the left join found no OS row, so the support data is
				// kept. Otherwise StringUtils.isMatch on the server's OS version and the row's OS
				// version decides whether it is kept.
				if (osVersion==null || StringUtils.isMatch(i3ServerOsVersion, osVersion)) {
					String i3Version = resultSet.getString(3);
					Long supportLevel = resultSet.getLong(4);
					if (i3Version!=null && supportLevel!=null) {
						settings.addBASupportStatus(i3Version, supportLevel);
					}
				}
			}
		}
		catch (SQLException e) {
			throw new ADException("1005179", new Object[]{GET_SERVERS_WITH_I3_SUPPORT_AND_TECHNOLOGIES}, 19, e);
		}
		finally {
			// The result set is closed before its statement, and close errors are swallowed so
			// they cannot replace an exception already thrown from the try block.
			if (resultSet != null) {
				try {
					resultSet.close();
				}
				catch (SQLException e) {
					// nothing more to do on close
				}
			}
			if (statement != null) {
				try {
					statement.close();
				}
				catch (SQLException e) {
					// nothing more to do on close
				}
			}
		}

	}
}
