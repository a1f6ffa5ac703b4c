/*
 * Resolves a communication alias string into a route: server alias, full server name, port and
 * product code, read through the getters once the constructor returns. The constructor dispatches
 * on the alias prefix to one resolver. Most resolvers first try a static cache, then fill the four
 * fields from a stored-procedure query, a proxy lookup or the main/relay registry settings, and
 * save the result. The main and server-and-port routes are never cached. The cache and the relay
 * flag are static, so every instance shares them until clearCache resets them.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Return the alias route. For a given alias will return the server, its port and the product code.
 * Resolved routes are cached by alias key.
 */
public class TargetRouter
{
	/**
	 * Keys differ per resolver: the raw alias for proxy and application-name routes, the bare id
	 * for installation ids, name/code for product routes, the full prefixed text for
	 * server-and-code routes, and "id/" plus the id for server ids.
	 */
	private static volatile Hashtable<String, TargetRouterData> m_cache = new Hashtable<String, TargetRouterData>();
	/**
	 * Null means the relay settings have not been read yet; isRelayToMain fills this and
	 * m_relayToMainPort together.
	 */
	private static volatile Boolean m_isRelayToMain = null;
	/**
	 * Only meaningful after isRelayToMain has run; clearCache resets the flag, so the port is read
	 * again on the next check.
	 */
	private static int m_relayToMainPort;

	
	/**
	 * Product code of the resolved route; a caller-supplied code can replace the queried one.
	 */
	private String m_product;
	// server in db (might be an alias)
	private String m_serverFullName;
	// server original name (a server name, as appears in registry, even if is does not exist yet)
	private String m_serverAlias;
	
	/**
	 * Port of the target server, or of the relay when main traffic is relayed.
	 */
	private int m_baPort;
	
	/**
	 * Alias as given, used as a cache key by some resolvers and in error messages.
	 */
	private String m_alias;
	
	/**
	 * Resolve the route of the given communication alias.
	 * @param alias communication alias, starting with one of the known prefixes
	 */
	public TargetRouter(String alias) throws PssInternalException
	{
		m_alias = alias;

		// Prefixes are tested in this order and the first match wins; the "/main" test accepts any
		// alias beginning with those five characters.
		if (m_alias.startsWith("/install_id/"))
		{
			String id = m_alias.substring("/install_id/".length());
			getInstallation(id);
		}
		else if (m_alias.startsWith("/product_n_code/"))
		{
			String id = m_alias.substring("/product_n_code/".length());
			// Only the first slash splits: "XY/Z/W" gives name "XY" and type "Z/W".
			int pos = id.indexOf('/');
			if (pos == -1)
				throw new CommunicationException("could not interpretate communication alias:" + m_alias);
			
			String name = id.substring(0, pos);
			String type = id.substring(pos + 1);
			// For the focal installation code, J2EE and .NET product codes are mapped to the TPM
			// code first, so the lookup and its cache key use the mapped name.
			if (type.equals(InstallationCode.FOCAL.getCode()))
				name = getRealProductCode(name);
			getProductAndCode(name, type);
		}
		else if (m_alias.startsWith("/server_n_code/"))
		{
			String id = m_alias.substring("/server_n_code/".length());
			int pos = id.indexOf('/');
			if (pos == -1)
				throw new CommunicationException("could not interpretate communication alias:" + m_alias);
			
			String name = id.substring(0, pos);
			String type = id.substring(pos + 1);
			getServerAndCode(name, type);
		}
		else if (m_alias.startsWith("/server_id/"))
		{
			String id = m_alias.substring("/server_id/".length());
			getServerIdRoute(id);
		}
		else if (m_alias.startsWith("/main"))
		{
			getMainRoute();
		}
		else if (m_alias.startsWith("/server_n_port/"))
		{
			getServerAndPort();
		}
		else if (m_alias.startsWith("/proxy/"))
		{
			getProxyAdress();
		}
		else if (m_alias.startsWith("/application_name/"))
		{
			getProxyAdressByApplicationName();
		}
		else
		{
			throw new CommunicationException("unknown communication alias prefix:" + m_alias);
		}
	}
	

	/**
	 * Maps the J2EE and .NET product codes to the TPM product code; any other code is returned
	 * unchanged.
	 */
	public static String getRealProductCode(String productCode)
	{
		if (productCode.equals(RegisteredProductJ2ee.PRODUCT_CODE.getCode()) ||
				productCode.equals(RegisteredProductDotNet.PRODUCT_CODE.getCode()))
			productCode = RegisteredProductTpm.PRODUCT_CODE.getCode();
		return productCode;
	}
	
	private void getProxyAdressByApplicationName() throws PssInternalException
	{
		String key = m_alias;
		if (getFromCache(key))
			return;
		
		// Not tried as a nested route; the whole alias is looked up by application name.
		TargetRouterData routerData = TargetRouterData.getRouterDataByAliasApplicationName(m_alias);
		
		m_serverAlias = routerData.getServerAlias();
		m_serverFullName = routerData.getAddress();
		m_baPort  = routerData.getMainPort();
		m_product = routerData.getProduct();
		saveToCache(key);
	}
	
	private void getProxyAdress() throws PssInternalException
	{
		String key = m_alias;
		if (getFromCache(key))
			return;

		// A nested route inside the proxy alias takes precedence; only when none is present is the
		// alias looked up as a plain proxy.
		TargetRouterData data = getComplexProxyAliasData();
		if (data == null)
			data = TargetRouterData.getRouterDataByAliasProxy(m_alias);
		
		m_serverAlias = data.getServerAlias();
		m_serverFullName = data.getAddress();
		m_baPort = data.getMainPort();
		m_product = data.getProduct();

		saveToCache(key);
	}
	

	/**
	 * Returns "/proxy/<name>" when the alias carries a nested route after the proxy name,
	 * otherwise null.
	 */
	public static String getComplexProxyAlias(String alias) throws PssInternalException
	{
		if (alias.startsWith("/proxy/") == false)
			return null;
		
		// These substrings are matched anywhere in the alias, not only after the proxy segment.
		// "/main" is only looked for past the start of the proxy name.
		if ((alias.contains("/product_n_code/") == false) &&
			(alias.contains("/server_n_code/") == false) &&
			(alias.contains("/install_id/") == false) &&
			(alias.contains("/server_n_port/") == false) &&
			(alias.contains("/server_id/") == false) &&
			(alias.indexOf("/main", "/proxy/".length()) == -1))
		{
			// no complex path - default alias path - return null
			return null;
		}
		
		// get only the first seqment of the alias
		StringTokenizer tokenizer = new StringTokenizer(alias, "/");
		// The first token is always "proxy"; the second is the proxy name, e.g.
		// "/proxy/p1/server_id/7" gives "/proxy/p1".
		String proxyAlias = tokenizer.nextToken();
		proxyAlias = "/proxy/" + tokenizer.nextToken();

		return proxyAlias;
	}
	
	public TargetRouterData getComplexProxyAliasData() throws PssInternalException
	{
		String proxyAlias = getComplexProxyAlias(m_alias);
		if (proxyAlias == null)
			return null;		
		// The rest after the proxy prefix, e.g. "/server_id/7", is resolved by AliasTranslator
		// relative to that proxy.
		String otherAlias = m_alias.substring(proxyAlias.length());
		AliasTranslator aliasTranslator = new AliasTranslator(otherAlias, proxyAlias);
		return aliasTranslator.getRoutingData();
	}
	
	private void getServerAndPort() throws CommunicationException
	{
		// Example: "/server_n_port/host1/8080" gives server "host1" and port 8080; the product
		// stays null, nothing is cached, and a non-numeric port makes parseInt throw
		// NumberFormatException.
		String id = m_alias.substring("/server_n_port/".length());
		int pos = id.indexOf('/');
		if (pos == -1)
			throw new CommunicationException("could not interpretate communication alias:" + m_alias);
		
		String name = id.substring(0, pos);
		String port = id.substring(pos + 1);
		
		m_serverFullName = name;
		m_serverAlias    = m_serverFullName;
		m_baPort = Integer.parseInt(port);
	}
	
	private boolean isRelayToMain() throws PssInternalException
	{
		// The volatile flag is read once into a local; the registry is consulted only on the first
		// call or after clearCache.
		Boolean isRelay = m_isRelayToMain;
		if (isRelay == null)
		{
			m_relayToMainPort = QuickRegistry.getValueInt("/registry/products/infrastructure/relay/settings/port");
			isRelay = QuickRegistry.getValueBoolean("/registry/products/infrastructure/relay/settings/active");
			m_isRelayToMain = isRelay;
		}
		
		return isRelay;
	}
	
	
	private void getMainRoute() throws PssInternalException
	{
		// When relaying, the server names come from the focal infrastructure installation in the
		// database but the port is overridden by the relay port; either way the product is the
		// infrastructure code.
		if (isRelayToMain())
		{
			// get focal details
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("product_code", RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
			hash.put("installation_code", InstallationCode.FOCAL.getCode());
			getParms("GetInstallationDetailsByProdAndInstallType", hash, null);
			// replace our server port by relay port
			m_baPort = m_relayToMainPort;
		}
		else
		{
			m_serverFullName = MainRegistryDetails.getInstance().getMainHost();
			m_serverAlias 	 = m_serverFullName;
			// An empty or null main host means main initialization has not happened; the exception
			// is raised with logging turned off.
			if ((m_serverFullName == null) || (m_serverFullName.length() == 0))
			{
				CommunicationException e = new CommunicationException("main initialize not done yet");
				e.setPerformLog(false);
				throw e;
			}
			
			m_baPort 	= MainRegistryDetails.getInstance().getMainPort();
		}
		m_product 	= RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
	}
	
	private void getInstallation(String id) throws PssInternalException
	{
		// Cached under the bare installation id.
		if (getFromCache(id))
			return;
		
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("installation_id", id);
		getParms("GetInstallationDetailsByInstallationId", hash, null);		
		
		saveToCache(id);
	}

	private void getProductAndCode(String name, String code) throws PssInternalException
	{
		String key = name + "/" + code;
		if (getFromCache(key))
			return;

		PmdbManager manager = PmdbManager.getInstance();
		// If the PMDB manager is not ready, the default database server is used with the
		// infrastructure product code, and this result is cached under the same key until
		// clearCache.
		if (manager.isReady())
		{			
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("product_code", 	name);
			hash.put("installation_code", 	code);
			getParms("GetInstallationDetailsByProdAndInstallType", hash, null);
		}
		else
		{
			DbServer server = manager.getServer(null);
			m_serverAlias 	= server.getName();
			m_serverFullName     = server.getFullName();
			m_baPort    	= server.getPort();
			m_product     	= RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
		}
	
		saveToCache(key);
	}
	
	private void getServerAndCode(String name, String code) throws PssInternalException
	{
		// Keyed with the full prefix, so the same name and code also used in a product route key
		// do not collide.
		String key = "/server_n_code/" + name + "/" + code;
		if (getFromCache(key))
			return;

		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("server_name", name);
		// fixed product code for the query; the resulting product is replaced by the given code
		hash.put("product_code", "IN");
		getParms("GetInstallationDetailsByInstallTypeAndServerName", hash, code /*alternate product*/);
		
		saveToCache(key);	
	}
	
	private void getServerIdRoute(String id) throws PssInternalException
	{
		String key = "id/" + id;
		if (getFromCache(key))
			return;

		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("server_id", id);
		getParms("GetInstallationDetailsByServerId", hash, null);
		
		saveToCache(key);		
	}
	
	/**
	 * Runs the named stored procedure from in_communication.xml; zero rows throws "alias not
	 * found", otherwise only the first row is read and any further rows are ignored.
	 */
	private void getParms(String sp, Hashtable<String, String> hash, String alternateProduct) throws PssInternalException
	{
		I3DbQuery query = new I3DbQuery(sp, "in_communication.xml", hash);
		int affected = query.countAffectedRows();
		if (affected == 0)
			throw new CommunicationException("alias not found (" + m_alias + ")");
		
		query.skipToNextRow();
		m_serverAlias 		= query.getCurrentRowColumnValue("SERVER_NAME");
		m_serverFullName 	= query.getCurrentRowColumnValue("SERVER_FULL_NAME");
		m_baPort	 		= query.getCurrentRowColumnValueAsInteger("SERVER_PORT"); 
		m_product			= query.getCurrentRowColumnValue("PRODUCT_CODE");
		// A non-null alternate product replaces the PRODUCT_CODE column value.
		if (alternateProduct != null)
			m_product = alternateProduct;
	}
	
	private void saveToCache(String key)
	{
		// Snapshot of the four current route fields under the given key.
		TargetRouterData data = new TargetRouterData(m_product, m_serverAlias, m_serverFullName, m_baPort);
		m_cache.put(key, data);
	}
	
	private boolean getFromCache(String key)
	{
		// The static map is read twice, so if clearCache swaps it between the two reads the get
		// returns null and is treated as a miss.
		if (m_cache.containsKey(key) == false)
			return false;
		
		// return route details from cache
		TargetRouterData data = (TargetRouterData)m_cache.get(key);
		if (data == null)
			return false;
		
		m_serverAlias = data.getServerAlias();
		m_serverFullName = data.getAddress();
		m_baPort  = data.getMainPort();
		m_product = data.getProduct();
		return true;
	}

	public String getAddress()
	{
		return m_serverFullName;
	}	
	
	public String getServerAlias()
	{
		return m_serverAlias;
	}
	
	public int getMainPort()
	{
		return m_baPort;
	}
	
	public String getProduct()
	{
		return m_product;
	}
	
	/**
	 * Installs a new map instead of clearing the old one, and resets the relay flag so the relay
	 * settings are read again.
	 */
	public static void clearCache()
	{
		m_cache = new Hashtable<String, TargetRouterData>();
		m_isRelayToMain = null;
	}
	
}
