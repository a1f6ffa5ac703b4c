package com.sydalia.infra.login.ldap;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LDAPServices
{
	/**
	 * The LDAP object class attribute
	 */
	public static final String OBJECTCLASS = "objectClass";

	/** 
	 * The path in the registry to the flag indicated if LDAP 
	 * authentication is used 
	 */
	public final static String REGISTRY_LDAP_AUTH_IS_USED = "/registry/products/infrastructure/login/ldap/use-ldap-authentication";

	/** 
	 * The path in the registry to the flag indicated if LDAP 
	 * management is used 
	 */
	public final static String REGISTRY_LDAP_MANAGMENT_IS_USED = "/registry/products/infrastructure/login/ldap/use-ldap-managment";
	
	public final static String REGISTRY_LDAP_DOMAINS = "/registry/products/infrastructure/login/ldap/domains";
	
	public final static String REGISTRY_LDAP_DOMAIN_NAME = "domain-name";
	public final static String REGISTRY_LDAP_DOMAIN_USERS_ROOT = "users-root";
	public final static String REGISTRY_LDAP_DOMAIN_GROUPS_ROOT = "groups-root";
	public final static String REGISTRY_LDAP_DOMAIN_ROOT_GROUP = "root-group";
	
	
	/** 
	 * The path in the registry to the method to use in order to check if a the specific 
	 * user is one of the root users
	 */
	public final static String REGISTRY_LDAP_DOMAIN_ROOT_METHOD = "/registry/products/infrastructure/login/ldap/domain-root-method";

	/** 
	 * The maximum users that can return in search 
	 */
	public final static String REGISTRY_LDAP_MAX_USERS = "/registry/products/infrastructure/login/ldap/max-users";

	/** 
	 * The maximum roles that can return in search 
	 */
	public final static String REGISTRY_LDAP_MAX_ROLES = "/registry/products/infrastructure/login/ldap/max-roles";
	
	/** 
	 * The path in the registry to the flag indicated if the domainsare used in the 
	 * login screen 
	 */
	public final static String REGISTRY_LDAP_DOMAINS_USE_IN_LOGIN = "/registry/products/infrastructure/login/ldap/use-domain-in-login";
	
	/** 
	 * The path in the registry to the LDAP server host 
	 */
	public final static String REGISTRY_LDAP_HOST = "/registry/products/infrastructure/login/ldap/host";

	/** 
	 * The path in the registry to the flag indicated if names are case sensitive 
	 */
	public final static String REGISTRY_LDAP_USE_CASE_SENSITIVE = "/registry/products/infrastructure/login/ldap/use-case-sensitive";
	
	/** 
	 * The path in the registry to the LDAP server port 
	 */
	public final static String REGISTRY_LDAP_PORT = "/registry/products/infrastructure/login/ldap/port";

	/** 
	 * The path in the registry to the bind username 
	 */
	public final static String REGISTRY_LDAP_BIND_USER = "/registry/products/infrastructure/login/ldap/bind-user";
	/** 
	 * The path in the registry to the bind username's password
	 */
	public final static String REGISTRY_LDAP_BIND_PASSWORD = "/registry/products/infrastructure/login/ldap/bind-password";
	
	/** 
	 * The path in the registry to the root for users tree 
	 */
	public final static String REGISTRY_LDAP_USERS_ROOT = "/registry/products/infrastructure/login/ldap/users-root";
	/** 
	 * The path in the registry to the root for groups tree 
	 */
	public final static String REGISTRY_LDAP_GROUPS_ROOT = "/registry/products/infrastructure/login/ldap/groups-root";
	
	/** 
	 * The path in the registry to the object class name of a user 
	 */
	public final static String REGISTRY_LDAP_USER_OBJECT_CLASS = "/registry/products/infrastructure/login/ldap/user-object-class";
	
	/** 
	 * The path in the registry to the name attribute of a user 
	 */
	public final static String REGISTRY_LDAP_USER_NAME_ATTR = "/registry/products/infrastructure/login/ldap/user-name-attribute";
	
	/** 
	 * The path in the registry to the DN attribute of a user object 
	 */
	public final static String REGISTRY_LDAP_USER_DN_ATTR = "/registry/products/infrastructure/login/ldap/user-dn-attribute";
	
	/** 
	 * The path in the registry to the login name attribute of a user 
	 */
	public final static String REGISTRY_LDAP_USER_LOGIN_ATTR = "/registry/products/infrastructure/login/ldap/user-login-attribute";
	
	/** 
	 * The path in the registry to the object class name of a group 
	 */
	public final static String REGISTRY_LDAP_GROUP_OBJECT_CLASS = "/registry/products/infrastructure/login/ldap/group-object-class";
	
	/** 
	 * The path in the registry to the members attribute of a group 
	 */
	public final static String REGISTRY_LDAP_GROUP_MEMNER_ATTR = "/registry/products/infrastructure/login/ldap/group-members-attribute";

	/** 
	 * The path in the registry to the name attribute of a group 
	 */
	public final static String REGISTRY_LDAP_GROUP_NAME_ATTR = "/registry/products/infrastructure/login/ldap/group-name-attribute";
	
	/** 
	 * The path in the registry to the paging size of LDAP search 
	 */
	public final static String REGISTRY_LDAP_PAGIN_SIZE = "/registry/products/infrastructure/login/ldap/paging-size";




	private static volatile LDAPServices m_instance;
	
	private boolean m_isUsingLdapAuthentication;
	
	private boolean m_isUsingLdapManagment;
	
	private boolean m_useCaseSensitiv;

	private String m_ldapHost;
	private String m_ldapPort;
	private Integer m_ldapPagingSize;
	
	private String m_ldapBindUser;
	private String m_ldapBindPwd;
	
	private String m_ldapUsersObjectClass;
	private String m_ldapGroupsObjectClass;
	private String m_ldapGroupsMembersAttribute;
	private String m_ldapUsersNameAttribute;
	private final String m_ldapUsersDnAttribute = "DN";
	private String m_ldapGroupsNameAttribute;
	private String m_ldapUserLoginAttribute;
	
	private LdapContext m_dirContext;
	private LdapContext m_lookupContext;
	private boolean m_useClientAuthentication;

	
	public synchronized static void clearCache(){
		if (m_instance != null && m_instance.m_lookupContext != null){
			try
			{
				m_instance.m_lookupContext.close();
			}
			catch (NamingException e)
			{
				LdapLogger.getLogger().fine(e.getMessage(), e);
			}
		}
		m_instance = null;
	}
	
	public synchronized static LDAPServices getInstance() throws PssInternalException{
		return getInstance(true);
	}
	
	public synchronized static LDAPServices getInstance(boolean testConnection)
		throws PssInternalException{
		if (m_instance == null){
			m_instance = new LDAPServices();
		}
		
		try
		{
			if (testConnection && m_instance.m_lookupContext != null){
				m_instance.m_lookupContext.getAttributes("");
			}
		}
		catch (Exception e)
		{
			if ( (e.getMessage() != null)
			&& (e.getMessage().contains("connection closed")
				|| EnhancedString.lower(e.getMessage()).contains("connection reset")))
			{
				m_instance.initialize();
			}
			else
			{
				throw new InfraException(e, "Error testing the connection to LDAP"); 
			}
		}
		return m_instance;
	}
	
	public static boolean isUsingLDAPAuthentication()throws PssInternalException
	{
		return getInstance(false).m_isUsingLdapAuthentication;
	}
	
	public static boolean isUsingLDAPManagment()throws PssInternalException
	{
		return getInstance(false).m_isUsingLdapManagment;
	}

	public static String getLdapHost()throws PssInternalException
	{
		return getInstance(false).m_ldapHost;
	}

	public static Integer getLdapPort()throws PssInternalException
	{
		return Integer.parseInt(getInstance(false).m_ldapPort);
	}

	private LDAPServices() throws PssInternalException
	{
		initialize();
	}

	public synchronized void initialize() throws PssInternalException
	{
		getLdapConfigParamsFromRegistry();
		if (!m_isUsingLdapManagment) //--> recalc dir context established only if needed.
		{
			LdapLogger.getLogger().fine("no need to initialized directory context.");
			return;
		}
		
		try
		{
			if ((new EnhancedString(m_ldapBindUser)).isEmptyOrNull()
				|| (new EnhancedString(m_ldapBindPwd)).isEmptyOrNull())
			{
				m_lookupContext = new InitialLdapContext(getDirContextEnv(
					"uid=foo", ""), null);
				m_dirContext = null;
			}
			else
			{
				LdapLogger.getLogger().fine("admin: " + m_ldapBindUser);
				Hashtable<String, String> env = getDirContextEnv(m_ldapBindUser, m_ldapBindPwd);
				m_dirContext = new InitialLdapContext(env, null);
				m_lookupContext = m_dirContext;
			}
		}
		catch (NamingException e)
		{
			LdapLogger.getLogger().fine(e.getMessage(), e);
			throw new InfraException(e, e.getMessage());
		}
		

		LdapLogger.getLogger().fine(
				"successfully initialized directory context.");
	}

	private Hashtable<String, String> getDirContextEnv(String uid, String pwd)
	{
		// Set up the environment for creating the initial context
		Hashtable<String, String> env = new Hashtable<String, String>();
		String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,
				initialContextFactory);
		String wholeHost = "ldap://" + m_ldapHost + ":" + m_ldapPort + "/";
		LdapLogger.getLogger().fine("WholeHost = " + wholeHost);
		env.put(javax.naming.Context.PROVIDER_URL, wholeHost);
		env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
		env.put(javax.naming.Context.SECURITY_PRINCIPAL, uid);
		if( !(new EnhancedString(pwd)).isEmptyOrNull() ){
			env.put(javax.naming.Context.SECURITY_CREDENTIALS,pwd);
		}
		
		return env;
	}

	private Attributes fetchLdapObject(String distinguishedName)
	{
		Attributes toReturn;
		try
		{
			toReturn = m_lookupContext.getAttributes(distinguishedName);
		}
		catch (NamingException e)
		{
			toReturn = null;
		}	
		return toReturn;
	}
	
	
	public static Map<String, List<Object>> getAttributesMap (String distinguishedName)
		throws PssInternalException{
		try
		{
			return convertToAttributesMap(LDAPServices.getInstance().
				m_lookupContext.getAttributes(distinguishedName));
		}
		catch (NamingException e)
		{
			throw new InfraException(e, "Error converting to map");
		}
	}
	
	private static Map<String, List<Object>> convertToAttributesMap(Attributes attrs)
	{
		try
		{
			Map<String, List<Object>> attsMap = new HashMap<String, List<Object>>();
			
			NamingEnumeration<? extends Attribute> elements = attrs.getAll();
			while (elements.hasMoreElements())
			{
				Attribute e = elements.nextElement();
				List<Object> values = new ArrayList<Object>();
				NamingEnumeration<?> vals = e.getAll();
				while (vals.hasMoreElements())
				{
					values.add(vals.next());
					
				}
				attsMap.put(e.getID(), values);
			}			
			return attsMap;

		}
		catch (NamingException e)
		{
			// conversion failure is reported as a null map
		}
		return null;
	}

	public boolean objectExists(String dn)
	{
		return fetchLdapObject(dn) != null;
	}
	
	/**
	 * Authenticates a user to the directory.
	 * Assumes a valid dir context has been established.
	 * @param userDN
	 * @param password 
	 * @return true if authentication is successful, false otherwise
	 * @throws PssInternalException 
	 */
	public boolean authenticate(String userDN, String password) throws PssInternalException
	{
		validateDirContext();
		
		LdapLogger.getLogger().fine("username: " + userDN);

		// an empty password would make a simple bind unauthenticated and succeed
		if ((new EnhancedString(password)).isEmptyOrNull())
		{
			return false;
		}

		try
		{
			// auth user:
			Hashtable<String, String> env = getDirContextEnv(userDN, password);
			new InitialDirContext(env).close();
			LdapLogger.getLogger().fine("successfully got a context");
		}
		catch (NamingException e)
		{
			LdapLogger.getLogger().fine(e.getMessage());
			return false;
		}
		return true;
	}

	private static SearchControls buildSearchControls(String[] attributes)
	{
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(attributes);
		return sc;
	}
	
	public static List<Map<String, List<Object>>> listObjects(String parentDN, String[] attributes,
		String criteriaAttr, String criteriaValue) throws PssInternalException{
		List<Map<String, List<Object>>> vreturn = new Vector<Map<String, List<Object>>>();
		
		try 
		{
			LdapContext ctx = LDAPServices.getInstance().m_lookupContext;
			SearchControls sc = buildSearchControls(attributes);
			if (LDAPServices.getInstance().m_ldapPagingSize == 0) 
			{
				LdapLogger.getLogger().finer("Not using paging"); 
				listObjectsNoPaging(parentDN, attributes, criteriaAttr,
						criteriaValue, ctx, sc, vreturn);
			} 
			else 
			{
				LdapLogger.getLogger().finer("Using paging"); 
				listObjectsWithPaging(parentDN, attributes, criteriaAttr,
						criteriaValue, ctx, sc, vreturn);
			}
		}
		catch (NamingException e) 
		{
			LdapLogger.getLogger().severe("-1", e);
			throw new PssInternalException(e.getMessage(), e); 
		} 
		catch (IOException e) 
		{
			LdapLogger.getLogger().severe("-1", e);
			throw new PssInternalException(e.getMessage(), e);
		}
		return vreturn;
	}

	/**
	 * list objects with paging
	 * @param parentDN
	 * @param attributes
	 * @param criteriaAttr
	 * @param criteriaValue
	 * @param ctx
	 * @param sc
	 * @param vreturn
	 * @throws IOException
	 * @throws NamingException
	 * @throws PssInternalException
	 */
	private static void listObjectsWithPaging(String parentDN,
			String[] attributes, String criteriaAttr, String criteriaValue,
			LdapContext ctx, SearchControls sc,
			List<Map<String, List<Object>>> vreturn) throws IOException,
			NamingException, PssInternalException {
		byte[] cookie = null;
		Control[] ctls = { new PagedResultsControl(LDAPServices.getInstance().m_ldapPagingSize, true) };
		
		ctx = ctx.newInstance(ctls);
		try
		{
		
		do 
		{
			NamingEnumeration<SearchResult> results = ctx.search(parentDN, "("
					+ criteriaAttr + "={0})", new Object[] { criteriaValue }, sc);
							
			while (results != null && results.hasMoreElements()) {
				collectResult(results, vreturn);
			}
			
			cookie = parseControls(ctx.getResponseControls());
			ctx.setRequestControls(new Control[] { new PagedResultsControl(
					LDAPServices.getInstance().m_ldapPagingSize, cookie, true) });
			
		} while ((cookie != null) && (cookie.length != 0));
		}
		finally
		{
			ctx.close();
		}
		
	}

	/**
	 * @param parentDN
	 * @param attributes
	 * @param criteriaAttr
	 * @param criteriaValue
	 * @param ctx
	 * @param sc
	 * @param vreturn
	 * @throws IOException
	 * @throws NamingException
	 * @throws PssInternalException
	 */
	private static void listObjectsNoPaging(String parentDN, String[] attributes,
			String criteriaAttr, String criteriaValue, LdapContext ctx,
			SearchControls sc, List<Map<String, List<Object>>> vreturn)
			throws IOException, NamingException, PssInternalException {
		NamingEnumeration<SearchResult> e = LDAPServices.getInstance().m_lookupContext.search(parentDN, 
			"("+criteriaAttr+"={0})", new Object[] { criteriaValue }, sc);
		while(e.hasMore())
		{
			collectResult(e, vreturn);
		}
	}

	/**
	 * @param results
	 * @param vreturn
	 * @throws NamingException
	 * @throws PssInternalException
	 */
	private static void collectResult(
			NamingEnumeration<SearchResult> results, 
			List<Map<String, List<Object>>> vreturn)
			throws NamingException, PssInternalException {
		SearchResult entry = results.next();

		Attributes atts = entry.getAttributes();
		Map<String, List<Object>> attsMap = new HashMap<String, List<Object>>();

		NamingEnumeration<? extends Attribute> elements = atts.getAll();
		while (elements.hasMoreElements())
		{
			Attribute el = elements.nextElement();
			List<Object> values = new ArrayList<Object>();
			
			NamingEnumeration<?> vals = el.getAll();
			
			
			while (vals.hasMoreElements())
			{
				values.add(vals.next());
			}
			attsMap.put(el.getID(), values);
		}
		
		List<Object> dn = new ArrayList<Object>();
		dn.add(entry.getNameInNamespace());
		attsMap.put(LDAPServices.getLdapUsersDnAttribute(), dn);
		 
		vreturn.add(attsMap);
	}
	
	static byte[] parseControls(Control[] controls)
		throws NamingException
	{
		byte[] cookie = null;
		
		if (controls != null)
		{
			for (int i = 0; i < controls.length; i++) {
				
				if (controls[i] instanceof PagedResultsResponseControl)
				{
					PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];						
					cookie = prrc.getCookie();
				}
			}				
		}
		return (cookie==null) ? new byte[0] : cookie;
	}
	
	private void validateDirContext() throws PssInternalException{
		if(m_dirContext==null && isUsingLDAPManagment())
		{
			throw new InfraException(null, 
			"The LDAP Directory is not modifiable without " +
			"supplying a valid Directory Manager Admin user and password");
		}
		
	}

	public static String getStringAtttribute(Map<String, List<Object>> values,
		String attributeName) throws PssInternalException{
		return getStringAtttribute(values, attributeName, true);
	}
	
	public static String getStringAtttribute(Map<String, List<Object>> values,
		String attributeName, boolean mandatory) throws PssInternalException{
		List<Object> attrVals = values.get(attributeName);
		if (attrVals == null){
			if (mandatory){
				throw new InfraException(null, "Attribute name '"
					+ attributeName +"' was not found");
			} else {
				return null;
			}
		}
		
		if (attrVals.size() > 0) {
			return attrVals.get(0).toString();
		}
		return null;
		
	}
	
	public static List<Object> getListAtttribute(Map<String, List<Object>> values,
		String attributeName, boolean mandatory) throws PssInternalException{
		List<Object> attrVals = values.get(attributeName);
		if (attrVals == null){
			if (mandatory){
				throw new InfraException(null, "Attribute name '"
					+ attributeName +"' was not found");
			} else {
				return null;
			}
		}

		if (attrVals.size() > 0) {
			return attrVals;
		}
		return new ArrayList<Object>();
		
		
	}

	/**
	 * Gets LDAP config parameters from registry.
	 * @throws PssInternalException 
	 */
	@SuppressWarnings("boxing")
	private void getLdapConfigParamsFromRegistry() throws PssInternalException
	{
		m_ldapHost = QuickRegistry.getValue(REGISTRY_LDAP_HOST);
		m_ldapPort = QuickRegistry.getValue(REGISTRY_LDAP_PORT);
		m_ldapBindUser = QuickRegistry.getValue(REGISTRY_LDAP_BIND_USER);
		m_ldapBindPwd = QuickRegistry.getValue(REGISTRY_LDAP_BIND_PASSWORD);
		
		//decrypt bind password
		I3Encrypt crypt = new I3Encrypt();
		m_ldapBindPwd = crypt.decrypt(m_ldapBindPwd);
		
		m_ldapUsersObjectClass = QuickRegistry.getValue(REGISTRY_LDAP_USER_OBJECT_CLASS);
		m_ldapUsersNameAttribute = QuickRegistry.getValue(REGISTRY_LDAP_USER_NAME_ATTR);
		m_ldapGroupsObjectClass = QuickRegistry.getValue(REGISTRY_LDAP_GROUP_OBJECT_CLASS);
		m_ldapGroupsMembersAttribute = QuickRegistry.getValue(REGISTRY_LDAP_GROUP_MEMNER_ATTR); 
		m_ldapGroupsNameAttribute = QuickRegistry.getValue(REGISTRY_LDAP_GROUP_NAME_ATTR); 
		m_ldapUserLoginAttribute = QuickRegistry.getValue(REGISTRY_LDAP_USER_LOGIN_ATTR); 
		m_ldapPagingSize = QuickRegistry.getValueInt(REGISTRY_LDAP_PAGIN_SIZE); 

		m_useCaseSensitiv = QuickRegistry.getValueBoolean(REGISTRY_LDAP_USE_CASE_SENSITIVE);
		
		m_useClientAuthentication = QuickRegistry.getValueBoolean(
		"/registry/products/infrastructure/login/settings/use-client-authentication");
		
		String use = QuickRegistry.getValue(REGISTRY_LDAP_AUTH_IS_USED);
		if ( (use != null)
			&& EnhancedString.lower(use).equals("true") )
		{
			m_isUsingLdapAuthentication = true;
		}
		else
		{
			m_isUsingLdapAuthentication = false;
		}
		
		use = QuickRegistry.getValue(REGISTRY_LDAP_MANAGMENT_IS_USED);
		if ( (use != null)
			&& EnhancedString.lower(use).equals("true") )
		{
			m_isUsingLdapManagment = m_isUsingLdapAuthentication;
		}
		else
		{
			m_isUsingLdapManagment = false;
		}
	}

	public static String getLdapGroupsMembersAttribute()
		throws PssInternalException
	{
		return getInstance(false).m_ldapGroupsMembersAttribute;
	}

	public static String getLdapGroupsNameAttribute()
		throws PssInternalException
	{
		return getInstance(false).m_ldapGroupsNameAttribute;
	}
	
	public static String getLdapGroupsObjectClass()
		throws PssInternalException
	{
		return getInstance(false).m_ldapGroupsObjectClass;
	}

	public static String getLdapUserLoginAttribute()
		throws PssInternalException
	{
		return getInstance(false).m_ldapUserLoginAttribute;
	}

	public static String getLdapUsersNameAttribute()
		throws PssInternalException
	{
		return getInstance(false).m_ldapUsersNameAttribute;
	}

	public static String getLdapUsersObjectClass()
		throws PssInternalException
	{
		return getInstance(false).m_ldapUsersObjectClass;
	}

	public static String getLdapUsersDnAttribute()
		throws PssInternalException
	{
		return getInstance(false).m_ldapUsersDnAttribute;
	}

	public static boolean isUseCaseSensitiv()
		throws PssInternalException
	{
		return getInstance(false).m_useCaseSensitiv;
	}

	public static boolean isUseClientAuthentication()
		throws PssInternalException
	{
		return getInstance(false).m_useClientAuthentication;
	}
}
