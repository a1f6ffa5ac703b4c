/*
 * Models one environment for the site map. It is assembled row by row from database results, where
 * each load call may add one AppTier to a map keyed by apptier id, and is then enriched by
 * instance, OS, VM, OA and connection rows. After loading, callers derive summary state: the
 * apptier and technology strings, the worst alert status and the TPM version range. That state is
 * exposed through a Parameters object that is built once and cached, and it is printed or turned
 * into XML from that cache, so summary updates must run before the first getParameters call. The
 * class also writes to the database: it creates environments and links or unlinks instances to
 * apptiers, removing the environment once no apptier is left.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersAndExtensionInterface;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class Environment implements Comparable<Environment>,ObjectWithParametersAndExtensionInterface{
    
	/**
	 * Element and tag name used for both the XML built by toXml and the printed item.
	 */
	public static final String ENVIRONMENT = "environment";
	
	/**
	 * Column names read from environment rows; most are reused as the parameter names written by
	 * getParameters.
	 */
	private static final String ID = "ENV_ID";
	private static final String NAME = "ENV_NAME";
	private static final String CORRELATION = "CORRELATION_TYPE";
	private static final String TAC = "TAC_APPLICATION";
	private static final String TAC_NAME = "TAC_APPLICATION_NAME";
	
	private static final String NETWORK = "ACTIVE_NETWORK_AGENTS";
	private static final String OS = "OS_INDICATOR";
	private static final String VM = "VM_INDICATOR";
	private static final String STORAGE = "STORAGE_INDICATOR";
	
	private static final String ENVIRONMENT_FREE_TEXT1 = "ENVIRONMENT_FREE_TEXT1";
	private static final String ENVIRONMENT_FREE_TEXT2 = "ENVIRONMENT_FREE_TEXT2";
	private static final String ENVIRONMENT_FREE_TEXT3 = "ENVIRONMENT_FREE_TEXT3";
	private static final String ENVIRONMENT_FREE_TEXT4 = "ENVIRONMENT_FREE_TEXT4";
	private static final String ENVIRONMENT_FREE_TEXT5 = "ENVIRONMENT_FREE_TEXT5";
	
	public static final String ENVIRONMENT_APPTIERS = "ENVIRONMENT_APPTIERS";
	public static final String ENVIRONMENT_TECHNOLOGIES = "ENVIRONMENT_TECHNOLOGIES";
	
	private static final String PRODUCT_INSTALLED_ALERTS = "INSTALLED_INDICATOR_ALERTS";
	private static final String PRODUCT_INSTALLED_INSIGHT= "INSTALLED_INDICATOR_INSIGHT";
	private static final String PRODUCT_INSTALLED_FORESIGHT= "INSTALLED_INDICATOR_FORESIGHT";
	
	private static final String PROXY_ID = "PROXY_ID";
	private static final String PROXY_NAME = "PROXY_NAME";
	private static final String PROXY_URL = "PROXY_GUI_URL";
	private static final String ALERTS_STATUS = "ALERT_STATUS";
	private static final String ALERTS_STATUS_TOOLTIP = "ALERT_STATUS_TOOLTIP";
	private static final String APPTIERS = "app-tiers";
	
	/**
	 * USER_ID value that marks a system environment, meaning one that no specific user owns.
	 */
	private static final String NO_USER = "-1";
	
	private static final String SYSTEM_ENVRIONMENT = "SYSTEM_ENVIRONMENT";
	
			
	/**
	 * Set by the id constructor, or assigned by add() for an environment built with the name and
	 * proxy constructor.
	 */
	private int             		m_id;
	private String          		m_name;
	private String          		m_correlation;
	private String          		m_tac;
	private String					m_apptiersString;
	private String					m_technologiesString;
	/**
	 * Installation flags start false and only ever switch to true, so one positive row or instance
	 * is enough to set them.
	 */
	private boolean 				m_network = false;
	private boolean         		m_os = false;
	private boolean         		m_vm = false;
	private boolean         		m_storage = false;
	
	protected boolean 				m_installedAlerts = false;
	protected boolean				m_installedInsight = false;
	protected boolean				m_installedForesight = false;
	/**
	 * Stays at the none status until setAlertsStatusForEnvironments aggregates the apptier
	 * statuses.
	 */
	private AlertStatus				m_alertStatus = AlertStatus.NONE_STATUS;
	private String					m_freeText1;
	private String					m_freeText2;
	private String					m_freeText3;
	private String					m_freeText4;
	private String					m_freeText5;
	private boolean 				m_isSystemEnvironment;
	
	/**
	 * Keyed by apptier id; a later row with the same id replaces the earlier AppTier.
	 */
	private HashMap<Integer,AppTier> m_apptiers = new HashMap<Integer, AppTier>();    
	
	/**
	 * Replaced on every load call; getParameters dereferences it, so it must be set before
	 * parameters are built.
	 */
	private DbProxy                 m_proxy;
	private UiLanguage m_uiLanguage;
	/**
	 * Cache filled by the first getParameters call and cleared only by
	 * setAlertsStatusForEnvironments.
	 */
	private Parameters m_parameters;
	/**
	 * Read only by printExtension; the name and proxy constructor leaves it false, so empty
	 * apptiers are skipped when printing.
	 */
	private boolean m_includeEmpty;

	/**
	 * Used when reading existing environments; the name, proxy and row data arrive later through
	 * load.
	 */
	public Environment(int id, UiLanguage uiLanguage, boolean includeEmpty){
		SiteMapLogger.fine("env created " + id);
		m_id = id;
		m_uiLanguage = uiLanguage;
		m_includeEmpty = includeEmpty;
	}

	/**
	 * Used when creating a new environment; the id stays 0 until add() stores it.
	 */
	public Environment(String name, DbProxy proxy, UiLanguage uiLanguage) {
		SiteMapLogger.fine("env created " + name);
		m_name = name;
		m_proxy = proxy;
		m_uiLanguage = uiLanguage;
	}

	/**
	 * 
	 * sets all the environment data, based on a row from db. returns:
	 * - false if a user ID provided and can't see the env, or no permissions, true otherwise
	 * 
	 */
    public boolean load(String userId, DbTechnologies technologies, HashMap<String, String> row, Permission permission) throws PssInternalException{
    	
    	// The name is set before the permission check because shouldLoad hands m_name to the owner
    	// check.
    	m_name = row.get(NAME);
		String environmentUser = row.get("USER_ID");
    	
    	// skip environment users of other users, and environments that can't be viewed by user
    	if (!shouldLoad(userId, environmentUser, permission)){
			return false;
		}
    	
    	// Only rows that pass the check reach the full load, so hidden environments gain no
    	// apptiers.
    	load(technologies, row);
    	return true;
    }
    
    /**
     * 
     * sets data extracted from pure environment info
     * it doesn't verify permissions
     */
    public void load(DbTechnologies technologies, HashMap<String, String> row) throws PssInternalException{
    	// Called once per row of the same environment, so name, proxy, correlation and free texts
    	// end up holding the values of the last row.
    	m_name = row.get(NAME);
		m_proxy = new DbProxy(row, "");
    	
    	m_correlation = row.get(CORRELATION);
    	m_tac = row.get(TAC);
    	// The row must carry USER_ID, because a missing value fails on the equals call.
    	m_isSystemEnvironment  = row.get("USER_ID").equals(NO_USER);
    	    	
    	
    	// load gradually
    	Integer apptierId = AppTier.extractId(row);
    	if (apptierId != null){
    		SiteMapLogger.fine("apptier created " + apptierId + " in " + m_id);
    		AppTier appTier = new AppTier(this, technologies, row);
    		m_apptiers.put(apptierId, appTier);
    	}
    	
		m_freeText1 = row.get(ENVIRONMENT_FREE_TEXT1);
		m_freeText2 = row.get(ENVIRONMENT_FREE_TEXT2);
		m_freeText3 = row.get(ENVIRONMENT_FREE_TEXT3);
		m_freeText4 = row.get(ENVIRONMENT_FREE_TEXT4);
		m_freeText5 = row.get(ENVIRONMENT_FREE_TEXT5);
    }

    /**
     * 
     * return true if the user can view the specified environment;
     * without a user, only system environments are viewable
     */
    private boolean shouldLoad(String userId, String environmentUser, Permission permission) throws PssInternalException{
    	// Without a user, only system environments pass. For MONITOR_VIEW, ownership alone
    	// decides, even for system environments. Otherwise the environment must be a system one
    	// and the user must hold the permission on it. Example: a user id, an environment owned by
    	// user "42" and a non-monitor permission give false.
    	boolean isSystemEnvironment = environmentUser.equals(NO_USER);
		if (userId == null){
			// no user validations
			return isSystemEnvironment;
		}
		
		User user = User.loadById(userId);
		if (permission.equals(UserPermissionsManager.MONITOR_VIEW)){
			// only the owner can see management info
			return user.owner(m_id, m_name);
		}

		return isSystemEnvironment &&
			user.hasPermission(permission, ResourceTypeEnvironment.getInstance().getResourceById(m_id));
	}

	/**
     * 
     * sets data extracted from an instance
     * it doesn't verify permissions
     */
	public void loadInstance(I3Instance instance, int apptierId) throws PssInternalException{
    	// A missing apptier only logs; the network check below still runs for the instance.
    	AppTier apptier = m_apptiers.get(apptierId);
		// an instance may be located in an environment without having a matching row for it
		if (apptier != null){
			apptier.loadInstance(instance);
		}else{
			SiteMapLogger.fine("instance apptier not found " + apptierId + " in env " + m_id);
		}
		
		handleNetwork(instance);
    }
    
    /**
     * Skips the lookup once network is known to be installed, so at most one positive instance is
     * needed.
     */
    private void handleNetwork(I3Instance instance) throws PssInternalException {
    	if (m_network){
			return;
		}
    	Parameters parameters = instance.getAddtionalParameters();
    	if (parameters == null){
    		return;
    	}
    	// The installations value is checked for the Insight network installation code through
    	// AppTier.
    	String installations = parameters.getParameterValue("INSTALLATIONS", true);
    	m_network = AppTier.checkInstallation(installations, RegisteredProductInsight.INSTALLATION_NETWORK);
	}
    
	/**
	 * Produces "1" or "0" for the network flag, while the other indications go through
	 * DbField.toIndication.
	 */
	public static String getInstallationIndication(boolean indication){
		String value = "0";
    	if (indication){
    		value = "1";
    	}
    	return value;
	}

	/**
	 * return true if all the apptiers are empty
	 */
	protected boolean isEmpty() throws PssInternalException {
		// An environment with no apptiers counts as empty.
		for (AppTier appTier: m_apptiers.values()){
			if (!appTier.isEmpty()){
				return false;
			}
		}
		return true;
	}
    /**
     * 
     * return env id from environment db row
     */
    public static int getId(HashMap<String, String> row) throws PssInternalException{
    	// A missing or non-numeric ENV_ID makes Integer.parseInt throw NumberFormatException.
    	return Integer.parseInt(row.get(ID));
    }

    /**
     * 
     * return env id from environment xml
     */
    public static int getId(Element xml) throws PssInternalException{
    	// Same rule as the row variant, but the id is read from the ENV_ID child text.
    	return Integer.parseInt(xml.getChildText(ID));
    }
    
	/**
	 * The OS flag turns on at the first row whose indicator is not "0"; the column must be
	 * present, or equals fails.
	 */
	public void loadOs(HashMap<String, String> row) throws PssInternalException {
		if (m_os){
			return;
		}
		
		String indication = row.get(OS);
    	if (indication.equals("0")){
    		return;
    	}
		m_os = true;
	}

	/**
	 * Follows the same sticky rule as loadOs, using the VM indicator column.
	 */
	public void loadVm(HashMap<String, String> row) throws PssInternalException {
		if (m_vm){
			return;
		}
		
		String indication = row.get(VM);
    	if (indication.equals("0")){
    		return;
    	}
		m_vm = true;
	}
	
	public void loadOa(HashMap<String, String> row) throws PssInternalException {
		// The row must carry an apptier id, because the Integer from extractId is unboxed to int
		// here.
		int apptierId = AppTier.extractId(row);
		AppTier appTier = m_apptiers.get(apptierId);
		if (appTier != null){
			appTier.setOa();
		}else{
			SiteMapLogger.fine("oa apptier not found " + apptierId + " in env " + m_id);
		}
	}

	public void loadConnection(HashMap<String, String> row) throws PssInternalException {
		// Unknown apptier ids only log, so connection rows for apptiers the user cannot see are
		// dropped.
		int apptierId = AppTier.extractId(row);
		AppTier appTier = m_apptiers.get(apptierId);
		if (appTier != null){
			appTier.loadConnection(row);
		}else{
			SiteMapLogger.fine("connection apptier not found " + apptierId + " in env " + m_id);
		}
	}
	
	
	/**
	 * Ordering uses the name, which must be non-null, while equality and hashCode use the id.
	 */
	public int compareTo(Environment other){
		return m_name.compareTo(other.m_name);
	}

	public String toString(){
		return m_id + " " + m_name;
	}
	
	/**
	 * 
	 * return the display data for an environment, including apptiers
	 */
	public Element getInstanceEnvironmentsAppTiers(DbInstance dbInstance, UiLanguage uiLanguage) throws PssInternalException{
		// Environment details come first, then the apptier children. The lookup tries an exact id
		// match across all apptiers, then a looser match, and finally the environment-level
		// apptier. Because the map is a HashMap, "first match" has no fixed order when several
		// apptiers qualify.
		Element environment = new Element("row");
		
		updateEnvironmentDetails(environment);
		
		Element apptier = getInstanceEnvironmentsAppTiers(dbInstance, true);
		if (apptier == null){
			apptier = getInstanceEnvironmentsAppTiers(dbInstance, false);
		}
		if (apptier == null){
			// use the environment level apptier
			apptier = AppTier.getInstanceAppTier(dbInstance, uiLanguage);
		}
		// removeContent detaches the children from their parent so they can be moved under the row
		// element.
		environment.addContent(apptier.removeContent());
		
		return environment;
	}

	/**
	 * 
	 * return the first apptier element found for the instance
	 */
	private Element getInstanceEnvironmentsAppTiers(DbInstance dbInstance, boolean exactId) throws PssInternalException{
		for (AppTier appTier: m_apptiers.values()){
			Element xml = appTier.getInstanceEnvironmentsAppTiers(dbInstance, exactId);
			if (xml != null){
				return xml;
			}
		}
		return null;
	}

	/**
	 * create a new apptier if doesn't exist, otherwise return the apptier entity
	 */
	public AppTier getNewInstanceAppTier(DbInstance dbInstance, Element xml, AppTier existing) throws PssInternalException{
		// Matches by apptier name. A newly built AppTier is returned but not added to m_apptiers
		// here.
		String name = xml.getChildText("APPTIER_NAME");
		AppTier appTier = getAppTier(name);
		
		// create a new entity, if necessary
		if (appTier == null){
			appTier = new AppTier(this, existing, name, dbInstance);
		}
		
		return appTier;
	}

    /**
	 * return the appTier containing the instance, if exists
	 */
	public AppTier getInstanceAppTier(DbInstance instance) throws PssInternalException {
    	// Scans every apptier and returns the first one reporting the instance; with no match it
    	// returns null.
    	for (AppTier appTier: m_apptiers.values()){
    		if (appTier.contains(instance)){
    			return appTier;
    		}
    	}
		return null;
	}

	public boolean equals (Object object){
		// Casts without a type check and delegates to the typed overload, which compares only ids.
		return equals((Environment)object);
	}

	public boolean equals (Environment other){
		return m_id == other.m_id; 
	}
	
	public int hashCode (){
		// Uses the id as the hash, which agrees with the id-based equals.
		return m_id;
	}
	
	public String getName() {
		return m_name;
	}
	
	public EnhancedDbEnvironment getDbEnvironment() throws PssInternalException {
		// Reloads from the database on each call, so the result reflects writes made just before.
		return EnhancedDbEnvironment.loadById(m_id, true);
	}
	
	public String getSmartLinkCorrelation() {
		return m_correlation;
	}

	public Element getSuitableAppTiers(int instanceId, UiLanguage uiLanguage) throws PssInternalException{
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		Element environment = new Element("rowset");
		
		// Apptiers that return null add nothing, so the rowset can be empty.
		for (AppTier appTier: m_apptiers.values()){
			Element xml = appTier.getSuitableAppTiers(dbInstance, uiLanguage);
			if (xml != null){
				environment.addContent(xml);
			}
		}
		
		return environment;
	}

	public HashMap<Integer,AppTier> getAppTiers() {
		// Returns the live map, so callers' changes affect this environment.
		return m_apptiers;
	}

	public AppTier getAppTier(int id) {
		return m_apptiers.get(id);
	}

	/**
	 * Refuses a name that already exists in the database, then inserts the environment with its
	 * proxy and adopts the generated id.
	 */
	public void add() throws PssInternalException {
		
		// check for duplicates
		EntityEnvironment entityEnvironment = new EntityEnvironment(m_name);
		if (entityEnvironment.getDbEnvironment(false) != null){
			InfraException infraException = new InfraException(null, "environment already exists");
			infraException.setErrorNumber(11136);
			infraException.setParameter("name", m_name);
			throw infraException;
		}

    	m_id = entityEnvironment.add(m_proxy).getId();
	}

    private AppTier getAppTier(String name) throws PssInternalException{
    	for (AppTier appTier: m_apptiers.values()){
    		if (appTier.getName().equals(name)){
    			return appTier;
    		}
    	}
		return null;
    }

    /** 
     * link or unlink an instance
     */
	public void updateInstanceAppTier(DbInstance dbInstance, boolean connect, String apptierName, Boolean apptierFrontEnd, String apptierApplication, boolean force) throws PssInternalException {
		if (connect){
        	// check for an existing instance -apptier link
        	if (getInstanceAppTier(dbInstance) != null){
        		InfraException infraException = new InfraException(null, "instance already exists in the environment");
        		infraException.setErrorNumber(11131);
        		infraException.setParameter("environment", m_name);
        		infraException.setParameter("instance", dbInstance.getName());
        		throw infraException;
        	}
		}
		
    	AppTier appTier = getAppTier(apptierName);
    	if (appTier == null){
    		if (!connect){
    			InfraException infraException = new InfraException(null, "apptier is not part of the environment");
    			infraException.setErrorNumber(11127);
    			throw infraException;
    		}
    		appTier = new AppTier(this, dbInstance, apptierName, apptierFrontEnd, apptierApplication);
    		// make sure the apptier exists in db
    		appTier.add();
    	}
    	// force is passed to the apptier, which decides how it affects the link change.
    	appTier.updateInstanceAppTier(dbInstance, connect, force);
    	
    	// remove the environment once it has no apptiers left
    	if (getDbEnvironment().getAppTiersSorted().size() == 0){
    		EntityEnvironment entityEnvironment = new EntityEnvironment(m_name);
    		entityEnvironment.remove();
    	}
	}

	public DbProxy getProxy() {
		return m_proxy;
	}

	public int getId() {
		return m_id;
	}

	public void setStorage(boolean storage) throws PssInternalException {
		// Not reflected in cached parameters unless the cache is cleared afterwards.
		m_storage = storage;
	}

	/**
	 *  return all the env's apptiers of the specified technology 
	 */
	public LinkedList<AppTier> getApptiersByTechnology(DbTechnology dbTechnology){
		LinkedList<AppTier> apptiers = new LinkedList<AppTier>();
		for (AppTier appTier: m_apptiers.values()){
			// Compares technologies with equals on the DbTechnology returned by each apptier.
			if (appTier.getDbTechnology().equals(dbTechnology)){
				apptiers.add(appTier);
			}
		}
		return apptiers;
	}
	
	/**
	 * 
	 * updates the environment's apptier names and technologies name strings
	 */
	public void updateTechnologiesAndApptiersString(boolean includeEmpty) throws PssInternalException{
		// Builds comma-separated lists in map order; technologies appear once, judged by whether
		// their text is already in the buffer. Empty apptiers count only when includeEmpty is
		// true. Parameters already built keep the old strings.
		StringBuffer appTierStr = new StringBuffer();
		StringBuffer technologiesStr = new StringBuffer();
		for (AppTier appTier: m_apptiers.values()){
			if (!includeEmpty && appTier.isEmpty()){
				continue;
			}

			// The technology label is the localized constant "tech_" plus the technology code.
			String technology = new UiMessageConstants(m_uiLanguage).getConstantSafe("tech_" + appTier.getDbTechnology().getTechnologyCode());
			
			if (technologiesStr.indexOf(technology) == -1){
				technologiesStr.append(technology);
				technologiesStr.append(", ");
			}
			String apptierName = appTier.getName();
			appTierStr.append(apptierName);
			appTierStr.append(", ");
		}
		// delete last ","
		if (technologiesStr.length() > 2){
			technologiesStr.deleteCharAt(technologiesStr.length()-2);
		}
		if (appTierStr.length() > 2){
			appTierStr.deleteCharAt(appTierStr.length()-2);
		}
		
		m_apptiersString = appTierStr.toString().trim();
		m_technologiesString = technologiesStr.toString().trim();
	}
	
	public void print(PrintStream output) throws PssInternalException {
		// Printing is delegated to the generic parameter list printer, which works with this class
		// through its parameters and extension interface.
		ObjectWithParametersList<Environment> list = new ObjectWithParametersList<Environment>();
		list.printItem(ENVIRONMENT, false, this, output, null);
	}
	
	private Element toXml() throws PssInternalException{
		// Uses the cached parameters, so the XML reflects the state at the time they were first
		// built.
		return getParameters(null).toXml(ENVIRONMENT, new XmlSyntaxRowset());
	}

	public void printExtension(PrintStream out, Object internalData)
			throws PssInternalException {
		// internalData must be a Boolean; true limits output to the environment level, and false
		// adds the app-tiers block.
		boolean environmentLevelOnly = (Boolean)internalData;
		if (!environmentLevelOnly){
			// print apptiers
	    	XmlStreamWriter.printXmlTagStart(out, APPTIERS, null);
	        for (AppTier appTier: m_apptiers.values()){
	       		if (!m_includeEmpty && appTier.isEmpty()){
	       			continue;
	       		}
	        	appTier.print(out, false);
	        }
	        XmlStreamWriter.printXmlTagEnd(out, APPTIERS);
		}
	}
	
	/**
	 * 
	 * copy the environment properties into the given element
	 */
	private void updateEnvironmentDetails(Element environment) throws PssInternalException{
		// Only the children of the generated element are moved, so the caller's element keeps its
		// own name.
		Element data = toXml();
		environment.addContent(data.removeContent());
	}

	/**
	 * 
	 * sets the environment alert status to the worst alert status of its apptiers
	 */
	public void setAlertsStatusForEnvironments() throws PssInternalException {
		// The start value is 0, so an environment without apptiers gets status 0. Example: apptier
		// statuses 1, 3 and 2 give 3.
		int maxAlert = 0;
		for (AppTier appTier: m_apptiers.values()){
			int apptierAlert = appTier.getAlertsStatus();
    		if (apptierAlert > maxAlert){
    			maxAlert = apptierAlert;
    		}
		}
		
		m_alertStatus = new AlertStatus(maxAlert);
		//force generation of xml content
		m_parameters = null;
	}

	public void setAlertsStatusForAppTiers(Element xml) throws PssInternalException{
		// The app-tiers child is mandatory, and every app-tier id in it must exist in m_apptiers,
		// because the lookup result is used directly.
		Element apptiers = XMLUtility.getChildMandatory(xml, APPTIERS);
		for (Element apptierXml: XMLUtility.getChildren(apptiers, "app-tier")){
			int id = AppTier.getAppTierId(apptierXml);
			AppTier appTier = m_apptiers.get(id);
			appTier.setAlertsStatus(apptierXml);
		}
	}

	@Override
	public Parameters getParameters(Object obj) throws PssInternalException {
		// Built only on the first call; later field changes stay invisible until m_parameters is
		// reset. The proxy must be non-null.
		if (m_parameters == null){
			m_parameters = new Parameters();
			// internal env info
			m_parameters.setParameter(ID, m_id);
			m_parameters.setParameter(SYSTEM_ENVRIONMENT, DbField.toIndication(m_isSystemEnvironment));
			m_parameters.setParameter(CORRELATION, m_correlation);
			m_parameters.setParameter(TAC, m_tac);

			// installations
			m_parameters.setParameter(NETWORK, getInstallationIndication(m_network));
			m_parameters.setParameter(OS, DbField.toIndication(m_os));
			m_parameters.setParameter(VM, DbField.toIndication(m_vm));
			m_parameters.setParameter(STORAGE, DbField.toIndication(m_storage));

			m_parameters.setParameter(ENVIRONMENT_FREE_TEXT1, m_freeText1);
			m_parameters.setParameter(ENVIRONMENT_FREE_TEXT2, m_freeText2);
			m_parameters.setParameter(ENVIRONMENT_FREE_TEXT3, m_freeText3);
			m_parameters.setParameter(ENVIRONMENT_FREE_TEXT4, m_freeText4);
			m_parameters.setParameter(ENVIRONMENT_FREE_TEXT5, m_freeText5);

			m_parameters.setParameter(PRODUCT_INSTALLED_ALERTS, DbField.toIndication(m_installedAlerts)); 
			m_parameters.setParameter(PRODUCT_INSTALLED_INSIGHT, DbField.toIndication(m_installedInsight)); 
			m_parameters.setParameter(PRODUCT_INSTALLED_FORESIGHT, DbField.toIndication(m_installedForesight)); 

			m_parameters.setParameter(PROXY_NAME, m_proxy.getAlias());
			m_parameters.setParameter(PROXY_URL, m_proxy.getUrl()); 

			m_parameters.setParameter(ALERTS_STATUS, m_alertStatus.getStatusIconCode());
			m_parameters.setParameter(ALERTS_STATUS_TOOLTIP, m_alertStatus.getStatusToolTip(m_uiLanguage));

			m_parameters.setParameter(ENVIRONMENT_APPTIERS, m_apptiersString);
			m_parameters.setParameter(ENVIRONMENT_TECHNOLOGIES, m_technologiesString);
			
			m_parameters.setParameter(PROXY_ID, m_proxy.getId());
			
			m_parameters.setParameter(NAME, m_name);
			// generic environment details
			m_parameters.setParameter("ENVIRONMENT_PROXY_ID", m_proxy.getId());
			m_parameters.setParameter("ENVIRONMENT_PROXY_NAME", m_name);
			String tacName = "";
			// The localized TAC name is looked up only for a non-empty TAC value; otherwise an
			// empty string is stored.
			if (!new EnhancedString(m_tac).isEmptyOrNull()){
				tacName = new UiMessageConstants(m_uiLanguage).getConstantSafe("ENVIRONMENT_TAC_" + m_tac);
			}
			m_parameters.setParameter(TAC_NAME, tacName);
		}
		return m_parameters;
	}


	/**
	 * Null until calculateTpmVersion runs.
	 */
	private String m_tpmVersionHigh;
	private String m_tpmVersionLow;

	/**
	 * Derives the version range from the monitored servers of the transaction-coloring instances,
	 * J2EE remote instances aside: high is 9.5.0 when any such server is at 9.5.0 or later, low is
	 * 9.0.1 when any is older. With no such server both stay 9.5.0.
	 */
	public void calculateTpmVersion(ServersVersions serverVersions) throws PssInternalException {
		// The defaults stay in place when no qualifying server is found.
		m_tpmVersionHigh = "9.5.0";
		m_tpmVersionLow = "9.5.0";

		DbServers servers = new DbServers();
		for (AppTier tier : m_apptiers.values()) {
			for (I3Instance instance : tier.getInstances().values()) {
				// Only transaction-coloring technologies count, and each qualifying instance is
				// reloaded from the database to reach its server.
				if (!SmartLinkCache.isTransactionColoringTechnology(instance.getTechnologyCode())) continue;
				DbInstance dbInstance = DbInstance.loadById(instance.getId(), true);
				if (RegisteredProductJ2ee.isJ2eeRemote(dbInstance)) continue;
				// addIfNotExists keeps a server shared by several instances from being counted
				// twice.
				servers.addIfNotExists(dbInstance.getServer());
			}
		}
		if (servers.size() == 0) return;

		UpdateVersion version9_5_0 = new UpdateVersion("9.5.0");
		boolean tpm950 = false;
		boolean tpm901 = false;
		for (DbServer server : servers) {
			// Unmonitored servers are ignored. If every collected server is unmonitored, neither
			// flag is set, so high drops to 9.0.1 while low stays 9.5.0.
			if (server.getMonitored() == false) continue;
			if (serverVersions.getServerVersion(server).isHigherOrEqualThan(version9_5_0))
				tpm950 = true;
			else
				tpm901 = true;
		}
		// Examples: servers at 9.5.0 and 9.0.1 give high 9.5.0 and low 9.0.1. Only older servers
		// give 9.0.1 for both values, and only newer ones keep 9.5.0 for both.
		if (tpm950 == false) m_tpmVersionHigh = "9.0.1";
		if (tpm901) m_tpmVersionLow = "9.0.1";
	}

	public String getTpmVersionHigh() {
		return m_tpmVersionHigh;
	}

	public String getTpmVersionLow() {
		return m_tpmVersionLow;
	}
}
