package com.sydalia.shared.communication;

import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Hashtable;

/**
* by this router, you may decode the routing alias.
* Only TargetRouter is aware of a alias in its format.
* decoded routes are cached as TargetRouterData.
*/
public class TargetRouter
{
	//vars---------------------------------------
	private static volatile Hashtable<String,TargetRouterData> m_cache = new Hashtable<String,TargetRouterData>(); 
	/**
	 * Null means the relay settings have not been read yet; clearCache resets it so the registry
	 * is read again on next use.
	 */
	private static volatile Boolean m_isRelayToMain = null;
	/**
	 * Only meaningful once m_isRelayToMain is non-null.
	 */
	private static int m_relayToMainPort;
	
	private String m_product;
	private String m_serverFullName;
	private String m_serverAlias;
	private int m_baPort;
	private String m_alias;
	//------------------------------------------------------
	/**
	  * ctor
	  * @param alias      routing alias to decode
	  * @exception  throws PssInternalException 
	*/
	public TargetRouter(String alias) throws PssInternalException
	{
		// Kept whole for error messages and for the proxy and server_n_port branches, which parse
		// it again.
		m_alias = alias;

		if(alias.startsWith("/install_id/"))
		{
			String id = alias.substring("/install_id/".length());
			getIdRoute(id);
		}
		else if(alias.startsWith("/product_n_code/"))
		{
			String id = alias.substring("/product_n_code/".length());
			// Only the first '/' splits, so the code part may contain further slashes:
			// "/product_n_code/AB/x/y" gives product "AB" and code "x/y".
			int pos = id.indexOf('/');
			if(pos == -1)
				throw new CommunicationException("could not interpretate communication alias:" + alias);
			
			String product = id.substring(0,pos);
			String code = id.substring(pos + 1);
			
			getProductNCodeRoute(product, code);
		}
		else if(alias.startsWith("/server_n_code/"))
		{
			String id = alias.substring("/server_n_code/".length());
			int pos = id.indexOf('/');
			if(pos == -1)
				throw new CommunicationException("could not interpretate communication alias:" + alias);
			
			// The server part ends at the first '/', so a server name can never contain one.
			String server = id.substring(0,pos);
			String code = id.substring(pos + 1);
			
			getServerNCodeRoute(server, code);
		}	
		else if(alias.startsWith("/server_id/"))
		{
			String id = alias.substring("/server_id/".length());
			getServerIdRoute(id);
		}				
		else if(alias.startsWith("/main"))
		{
			// Matched by prefix, so anything starting with "/main" routes here. This route is
			// never cached and is resolved again on every call.
			getMainRoute();
		}
		else if (alias.startsWith("/server_n_port/"))
		{
			// No lookup and no caching; the product stays null for this route.
			getServerNportRout();
		}
		else if (alias.startsWith("/proxy/"))
		{
			getProxyAdress();
		}		
		else
		{
			throw new CommunicationException("unknown communication alias prefix:" + alias);
		}
		
	}
	
	/**
	 * get proxy ip adress 
	  * @exception  throws PssInternalException 
	*/
	private void getProxyAdress() throws PssInternalException
	{
		// The whole alias is the cache key here, so proxy entries cannot share a key with the bare
		// ids or "x/y" keys of the other routes.
		String key = m_alias;
		if(getFromCache(key))
			return;
		
		String alias = m_alias.substring("/proxy/".length());
		
		Parameters parameters = new Parameters();
		parameters.setParameter("proxy_id", alias);
		
		I3DbQuery i3DbQuery = new I3DbQuery("GetInstallationDetailsByProxyId", "in_communication.xml", parameters);
		
		i3DbQuery.skipToNextRow();
		m_serverAlias = i3DbQuery.getCurrentRowColumnValue("SERVER_NAME");
		m_serverFullName = i3DbQuery.getCurrentRowColumnValue("SERVER_FULL_NAME");
		m_baPort = i3DbQuery.getCurrentRowColumnValueAsInteger("SERVER_PORT");
		// The product is this process's own product code, not a column of the query row.
		m_product = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
		
		saveToCache(key);
	}

	/**
	   * get ip adress and port
	  * @exception  throws CommunicationException 
	*/
	private void getServerNportRout() throws CommunicationException
	{
		String id = m_alias.substring("/server_n_port/".length());
		int pos = id.indexOf('/');
		if(pos == -1)
			throw new CommunicationException("could not interpretate communication alias:" + m_alias);
		
		String server = id.substring(0,pos);
		String strport = id.substring(pos + 1);
		m_serverFullName = server;
		m_serverAlias = m_serverFullName;
		// Throws NumberFormatException for a non-numeric port, e.g. "/server_n_port/host1/abc";
		// "/server_n_port/host1/2702" gives host1 and port 2702.
		m_baPort = Integer.parseInt(strport);
		
	}

	/**
	   * check if relay to main
	  * @exception  throws PssInternalException 
	*/
	private boolean isRelayToMain() throws PssInternalException
	{
		Boolean isRelay = m_isRelayToMain;
		if(isRelay == null)
		{
			// The port is written before the volatile flag, so a thread that sees the flag set
			// also sees the port.
			m_relayToMainPort = QuickRegistry.getValueInt("/registry/products/infrastructure/relay/settings/port");
			isRelay = QuickRegistry.getValueBoolean("/registry/products/infrastructure/relay/settings/active");
			m_isRelayToMain = isRelay;
		}
		
		return isRelay;
	}

	/**
	   * get main route
	  * @exception  throws PssInternalException 
	*/
	private void getMainRoute() throws PssInternalException
	{
		if(isRelayToMain())
		{
			// In relay mode the host comes from the focal installation, and the port comes from
			// the relay registry setting rather than from the main details.
			m_serverFullName = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getFullName();
			m_serverAlias = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getName();
			m_baPort = m_relayToMainPort;
		}
		else
		{
			m_serverFullName = MainRegistryDetails.getInstance().getMainHost();
			m_serverAlias = m_serverFullName;
			// An empty or null host means the main details are not initialised yet. The exception
			// is marked not to be logged.
			if(m_serverFullName == null || m_serverFullName.length() == 0)
			{
				CommunicationException e = new CommunicationException("main initialize not done yet");
				e.setPerformLog(false);
				throw e;
			}
			m_baPort = MainRegistryDetails.getInstance().getMainPort();
		}
		
		m_product = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
	}
	
	
	//id//
	/**
	   * get id route
	  * @param id      installation id
	  * @exception  throws PssInternalException 
	*/
	private void getIdRoute(String id) throws PssInternalException
	{
		// Installation ids are cached under the bare id.
		if(getFromCache(id))
			return;
		
		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put("installation_id", id);
		
		getParms("GetInstallationDetailsByInstallationId", hash, null);
		saveToCache(id);
	}
	
	//product//
	/**
	   * get product and code route
	  * @param product      product code
	  * @param code      installation code
	  * @exception  throws PssInternalException 
	*/
	private void getProductNCodeRoute(String product, String code) throws PssInternalException
	{
		String key = product + "/" + code;
		if(getFromCache(key))
			return;
		
		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put("product_code", product);
		hash.put("installation_code", code);
		
		getParms("GetInstallationDetailsByProdAndInstallType", hash, null);
		saveToCache(key);
	}
	
	//server//
	/**
	   * get server name and type route
	  * @param server      server name
	  * @param code      code used as the product of the route
	  * @exception  throws PssInternalException 
	*/
	private void getServerNCodeRoute(String server, String code) throws PssInternalException
	{
		String key = "/server_n_code/" + server + "/" + code;
		if(getFromCache(key))
			return;
		
		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put("server_name", server);
		// The lookup always uses product "IN"; the caller's code only replaces the product after a
		// row is found.
		hash.put("product_code", "IN");
		
		getParms("GetInstallationDetailsByInstallTypeAndServerName", hash, code);
		saveToCache(key);	
	}

	//server//
	/**
	   * get product by server id
	  * @param id      server id
	  * @exception  throws PssInternalException 
	*/
	private void getServerIdRoute(String id) throws PssInternalException
	{
		// The "id/" prefix keeps server-id keys apart from the bare installation-id keys in the
		// same cache.
		String key = "id/" + id;
		if(getFromCache(key))
			return;
		
		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put("server_id", id);
		
		getParms("GetInstallationDetailsByServerId", hash, null);
		saveToCache(key);
	}
	

	
	/**
	   * get parameters
	  * @param query      query name
	  * @param hash      query parameters
	  * @param productIfFound      product to use instead of the queried one, if not null
	  * @exception  throws PssInternalException 
	*/
	private void getParms(String query, Hashtable<String,String> hash, String productIfFound) throws PssInternalException
	{
		I3DbQuery i3DbQuery = new I3DbQuery(query, "in_communication.xml", hash);		
		// Zero rows fail with the original alias. With several rows, only the first is used.
		if(i3DbQuery.countAffectedRows() == 0)
			throw new CommunicationException("alias not found (" + m_alias + ")");

		i3DbQuery.skipToNextRow();
		m_serverAlias = i3DbQuery.getCurrentRowColumnValue("SERVER_NAME");
		m_serverFullName = i3DbQuery.getCurrentRowColumnValue("SERVER_FULL_NAME");
		m_baPort = i3DbQuery.getCurrentRowColumnValueAsInteger("SERVER_PORT");
		m_product = i3DbQuery.getCurrentRowColumnValue("PRODUCT_CODE");
		if(productIfFound != null)
		{
			m_product = productIfFound;
		}
	}
	
	/**
	   * save into cache
	  * @param alias      cache key
	*/
	private void saveToCache(String alias)
	{
		// Snapshots the current fields, so it must run after they are filled.
		TargetRouterData data = new TargetRouterData(m_product, m_serverAlias, m_serverFullName, m_baPort);
		m_cache.put(alias, data);
	}	

	/**
	   * load route from cache
	  * @param alias      cache key
	  * @return true if found in cache
	*/
	private boolean getFromCache(String alias)
	{
		TargetRouterData data = m_cache.get(alias);
		if(data == null)
			return false;
		
		m_serverAlias = data.getServerAlias();
		m_serverFullName = data.getAddress();
		m_baPort = data.getMainPort();
		m_product = data.getProduct();
		
		return true;
	}

	//get//
	/**
	   * get ip address
	*/
	public String getAddress()
	{
		return m_serverFullName;
	}

	/**
	   * get alias
	*/
	public String getServerAlias()
	{
		return m_serverAlias;
	}
	
	/**
	   * get port number
	*/
	public int getMainPort()
	{
		return m_baPort;
	}
	
	/**
	   * get product code
	*/
	public String getProduct()
	{
		return m_product;
	}
	
	/**
	  *  Clear cache.
	  */
	public static void clearCache()
	{
		// The map is replaced rather than cleared. Routers already built keep the values they
		// copied.
		m_cache = new Hashtable<String,TargetRouterData>();
		m_isRelayToMain = null;
	}
}
