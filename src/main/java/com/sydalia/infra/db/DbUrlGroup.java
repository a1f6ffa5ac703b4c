/*
 * Maps one row of the URL-group table: a URL stored under a group name for a proxy. Its string key
 * is the proxy id, a dash and the group name, so proxy 7 with group "web" gives "7-web", and both
 * the row constructor and the proxy constructor build the key that way. Query parameters for the
 * id and for writes both come from fillUrlGroupProperties, and the URL is added only for object
 * properties. Each accessor calls load() before touching its cached field.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/*
* Infrastructure DB URL Group 
* Each DbProxy has groups of urls
* 
* Infrastructure DB MAPPING:
* ===================
* IN_DB_URL_GROUP (in_db_url_group.xml)
* 
* VAR USAGE:
* =============
* proxy - GROUP_URL_PROXY
* groupName - GROUP_URL_GROUP_NAME
* url - GROUP_URL_URL
*/
public class DbUrlGroup extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_url_group.xml";
	public static final String GROUP_NAME = "GROUP_URL_GROUP_NAME";
    public static final String PROXY = "GROUP_URL_PROXY";
    public static final String URL = "GROUP_URL_URL";
	
	private DbProxy m_proxy;
	private String m_groupName;
	private String m_url;
	
	public DbUrlGroup(HashMap<String,String> queryResults, String dbNameSpace) throws PssInternalException
	{
		super(queryResults, dbNameSpace);
        // Reads m_proxy and m_groupName, so the superclass constructor must already have filled
        // them from the row; a null m_proxy here would throw.
        setKey(m_proxy.getId() + "-" + m_groupName); // key is proxy id + group-name
	}
	
	public DbUrlGroup(String key, boolean addMode) {
        super(key, addMode);
    }
    
    public DbUrlGroup(DbProxy proxy, String groupName, boolean addMode) {    
        super(proxy.getId()+ "-" + groupName, addMode);
        m_proxy = proxy;
        m_groupName = groupName;
    }
    
    @Override
	protected void addFieldsForComplexId(Parameters parameters)
			throws PssInternalException {
    	fillUrlGroupProperties(parameters);
		super.addFieldsForComplexId(parameters);
	}

    @Override
    protected void fillObjectProperties(Parameters params, boolean forDb) throws PssInternalException {
        fillUrlGroupProperties(params);
        params.setParameter(URL, m_url);
    }
    
	private void fillUrlGroupProperties(Parameters parameters)
			throws PssInternalException {
		parameters.setParameter(GROUP_NAME, m_groupName);
		parameters.setParameter(PROXY, m_proxy.getId());
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}
	
	@Override
	protected boolean loadObject(HashMap<String, String> mapping, UpdateVersion updateVersion) throws PssInternalException {
        String proxyId = mapping.get(PROXY);
        // The proxy column must hold an integer; a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        m_proxy = new DbProxy(Integer.parseInt(proxyId), false);
        m_groupName = mapping.get(GROUP_NAME);
        m_url = mapping.get(URL);
		return true;
	}


	public DbProxy getProxy() throws PssInternalException {
		super.load();
		return m_proxy;
	}

	public String getGroupName() throws PssInternalException {
		super.load();
		return m_groupName;
	}

	public String getUrl() throws PssInternalException {
		super.load();
		return m_url;
	}

	public void setUrl(String url) throws PssInternalException {
		super.load();
		m_url = url;
	}

	public static DbUrlGroup loadById(DbProxy proxy, String groupName, boolean mandatory) throws PssInternalException {
		// Builds the same proxy-and-group key in non-add mode, then lets loadObjectFromDb fetch
		// the row according to mandatory.
		DbUrlGroup group = new DbUrlGroup(proxy, groupName, false);
		return (DbUrlGroup)group.loadObjectFromDb(mandatory);
	}


	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
