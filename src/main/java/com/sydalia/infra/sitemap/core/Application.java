/*
 * Builds an in-memory application (environment) from database result rows keyed by column name,
 * keeps its tiers in a map keyed by tier id, and renders it as parameters, XML or a printed
 * stream. Rows come in through load, and then loadInstance, loadOa, loadConnection, loadOs and
 * loadVm send per-tier data to the Tier whose id the row carries or set flags that stay on once
 * set. getParameters builds its Parameters once and caches them, so
 * updateTechnologiesAndTiersString and calculateTpmVersion must run before its first call.
 * updateInstanceTier connects an instance to a named tier or disconnects it from one, and creates
 * the tier when connecting to an unknown name.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.ObjectWithParametersAndExtensionInterface;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Sorted by name, but equals and hashCode use only the id, so two objects with the same id are
 * equal whatever their names.
 */
public class Application implements Comparable<Application>, ObjectWithParametersAndExtensionInterface
{
	/**
	 * Error number thrown by updateInstanceTier when connecting an instance that already sits in
	 * one of this application's tiers.
	 */
	public static final int ERROR_ALREADY_EXISTS=11131;

	public static final String ENVIRONMENT="environment";

	/**
	 * These column names are used both to read result rows and as keys of the parameters built by
	 * getParameters.
	 */
	public static final String ID="ENV_ID";

	public static final String ID_IN_PROXY="ENV_ID_IN_PROXY";

	private static final String TID="ENV_TID";

	public static final String NAME="ENV_NAME";

	private static final String CORRELATION="CORRELATION_TYPE";

	private static final String TAC="TAC_APPLICATION";

	public static final String TAC_NAME="TAC_APPLICATION_NAME";

	private static final String NETWORK="ACTIVE_NETWORK_AGENTS";

	private static final String OS="OS_INDICATOR";

	private static final String VM="VM_INDICATOR";

	private static final String STORAGE="STORAGE_INDICATOR";

	public static final String TPM_VERSION_HIGH="TPM_VERSION";

	public static final String TPM_VERSION_LOW="TPM_VERSION_LOW";

	public static final String ENVIRONMENT_FREE_TEXT1="ENVIRONMENT_FREE_TEXT1";

	public static final String ENVIRONMENT_FREE_TEXT2="ENVIRONMENT_FREE_TEXT2";

	public static final String ENVIRONMENT_FREE_TEXT3="ENVIRONMENT_FREE_TEXT3";

	public static final String ENVIRONMENT_FREE_TEXT4="ENVIRONMENT_FREE_TEXT4";

	public static final String ENVIRONMENT_FREE_TEXT5="ENVIRONMENT_FREE_TEXT5";

	public static final String APPLICATION_TYPE_NAME="APPLICATION_TYPE_NAME";

	public static final String APPLICATION_TIERS="ENVIRONMENT_APPTIERS";

	public static final String ENVIRONMENT_TECHNOLOGIES="ENVIRONMENT_TECHNOLOGIES";

	private static final String PRODUCT_INSTALLED_ALERTS="INSTALLED_INDICATOR_ALERTS";

	private static final String PRODUCT_INSTALLED_INSIGHT="INSTALLED_INDICATOR_INSIGHT";

	private static final String PRODUCT_INSTALLED_FORESIGHT="INSTALLED_INDICATOR_FORESIGHT";

	private static final String PROXY_ID="PROXY_ID";

	public static final String PROXY_NAME="PROXY_NAME";

	private static final String PROXY_URL="PROXY_GUI_URL";

	private static final String ALERTS_STATUS="ALERT_STATUS";

	private static final String ALERTS_STATUS_TOOLTIP="ALERT_STATUS_TOOLTIP";

	/**
	 * XML tag that printExtension wraps around the printed tiers.
	 */
	private static final String TIERS="app-tiers";

	/**
	 * Set by the id constructor, or by add once the application is created; it alone drives
	 * equals, hashCode and the permission check.
	 */
	private int m_id;

	/**
	 * Parsed from the ENV_TID column by the private load.
	 */
	private int m_idInProxy;

	private String m_name;

	private String m_correlation;

	private String m_applicationName;

	private String m_tac;

	private String m_tiersString;

	private String m_technologiesString;

	/**
	 * These indicator flags start false and are only ever switched to true while rows are loaded.
	 */
	private boolean m_network=false;

	private boolean m_os=false;

	private boolean m_vm=false;

	private boolean m_storage=false;

	protected boolean m_installedAlerts=false;

	protected boolean m_installedInsight=false;

	protected boolean m_installedForesight=false;

	private String m_freeText1;

	private String m_freeText2;

	private String m_freeText3;

	private String m_freeText4;

	private String m_freeText5;

	private String m_tpmVersionHigh;

	private String m_tpmVersionLow;

	/**
	 * Tiers keyed by tier id; iteration order is that of a HashMap, so callers that take the first
	 * match get an unspecified tier when several match.
	 */
	private HashMap<Integer,Tier> m_tiers=new HashMap<Integer,Tier>();

	private DbProxy m_proxy;

	private UiLanguage m_uiLanguage;

	/**
	 * Cache filled on the first getParameters call and never rebuilt.
	 */
	private Parameters m_parameters;

	/**
	 * Only the id constructor sets this; applications built from a name keep it false.
	 */
	private boolean m_includeEmpty;

	/**
	 * Used when reading rows: the name, proxy and tiers are filled in later by load.
	 */
	public Application(int envId,UiLanguage uiLanguage,boolean includeEmpty)
	{
		SiteMapLogger.fine("env created "+envId);
		m_id=envId;
		m_uiLanguage=uiLanguage;
		m_includeEmpty=includeEmpty;
	}

	/**
	 * Used for an application that add will create; the id stays 0 until then.
	 */
	public Application(String name,DbProxy proxy,UiLanguage uiLanguage)
	{
		SiteMapLogger.fine("env created "+name);
		m_name=name;
		m_proxy=proxy;
		m_uiLanguage=uiLanguage;
	}

	/**
	 * Returns false and loads nothing beyond the name when the permission check fails; the check
	 * looks up the resource by m_id, so the id constructor must have set it.
	 */
	public boolean load(int activeUser,HashMap<String,String> rs,Permission permission) throws PssInternalException
	{
		m_name=rs.get(Application.NAME);

		String userId=rs.get("USER_ID");

		if(!shouldLoad(activeUser,userId,permission)) return false;

		load(rs);

		return true;
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the ENV_TID value is missing or not
	 * numeric.
	 */
	private void load(HashMap<String,String> rs) throws PssInternalException
	{
		String idInProxy=rs.get(Application.TID);
		m_idInProxy=Integer.parseInt(idInProxy);

		m_name=rs.get(Application.NAME);

		m_proxy=new DbProxy(rs,"");

		m_correlation=rs.get(Application.CORRELATION);

		m_applicationName=rs.get(Application.APPLICATION_TYPE_NAME);
		if(m_applicationName==null) m_applicationName="";

		m_tac=rs.get(Application.TAC);

		// A row carries at most one tier; a later row with the same tier id replaces the earlier
		// Tier in the map.
		Integer tierId=Tier.extractId(rs);

		if(tierId!=null)
		{
			SiteMapLogger.fine("tier created "+tierId+" in "+m_id);
			Tier tier=new Tier(this,rs);
			m_tiers.put(tierId,tier);
		}

		m_freeText1=rs.get(Application.ENVIRONMENT_FREE_TEXT1);
		m_freeText2=rs.get(Application.ENVIRONMENT_FREE_TEXT2);
		m_freeText3=rs.get(Application.ENVIRONMENT_FREE_TEXT3);
		m_freeText4=rs.get(Application.ENVIRONMENT_FREE_TEXT4);
		m_freeText5=rs.get(Application.ENVIRONMENT_FREE_TEXT5);
	}

	/**
	 * A null user means no filtering; otherwise the user is loaded and checked against the
	 * environment resource with this application's id.
	 */
	private boolean shouldLoad(Integer activeUser,String userId,Permission permission) throws PssInternalException
	{
		if(activeUser==null) return true;

		User user=User.loadById(activeUser);

		ResourceTypeEnvironment resource=ResourceTypeEnvironment.getInstance();

		return user.hasPermission(permission,resource.getResourceById(m_id));
	}

	/**
	 * A missing tier is only logged, and the network flag is checked either way.
	 */
	public void loadInstance(I3Instance instInfo,int tierId) throws PssInternalException
	{
		Tier tier=m_tiers.get(tierId);

		if(tier!=null)
			tier.loadInstance(instInfo);
		else
			SiteMapLogger.fine("instance tier not found "+tierId+" in env "+m_id);

		handleNetwork(instInfo);
	}

	/**
	 * Once set, the flag skips further checks; otherwise it is set from the INSTALLATIONS value in
	 * the instance's additional parameters.
	 */
	private void handleNetwork(I3Instance instInfo) throws PssInternalException
	{
		if(m_network) return;

		Parameters parameters=instInfo.getAddtionalParameters(false);

		if(parameters==null) return;

		String installations=parameters.getParameterValue("INSTALLATIONS",true);

		m_network=Tier.checkInstallation(installations,RegisteredProductInsight.INSTALLATION_NETWORK);
	}

	/**
	 * Maps true to "1" and false to "0".
	 */
	public static String getInstallationIndication(boolean status)
	{
		String data="0";

		if(status) data="1";

		return data;
	}

	/**
	 * True when there are no tiers or every tier reports empty.
	 */
	protected boolean isEmpty() throws PssInternalException
	{
		for(Tier tier : m_tiers.values())
		{
			if(tier.isEmpty()==false) return false;
		}

		return true;
	}

	public static int getId(HashMap<String,String> rs) throws PssInternalException
	{
		String id=rs.get(Application.ID);

		return Integer.parseInt(id);
	}

	/**
	 * Reads the ENV_ID child text of the given element; parseInt throws if it is missing or not
	 * numeric.
	 */
	public static int getId(org.jdom.Element instance) throws PssInternalException
	{
		String id=instance.getChildText(Application.ID);

		return Integer.parseInt(id);
	}

	/**
	 * Any value other than "0" sets the flag, and later "0" rows do not clear it.
	 */
	public void loadOs(HashMap<String,String> rs) throws PssInternalException
	{
		if(m_os) return;

		if(rs.get(Application.OS).equals("0")) return;

		m_os=true;
	}

	public void loadVm(HashMap<String,String> rs) throws PssInternalException
	{
		if(m_vm) return;

		if(rs.get(Application.VM).equals("0")) return;

		m_vm=true;
	}

	/**
	 * Finds the tier by the row's tier id and marks it; an unknown tier is only logged.
	 */
	public void loadOa(HashMap<String,String> rs) throws PssInternalException
	{
		int tierId=Tier.extractId(rs);

		Tier tier=m_tiers.get(tierId);

		if(tier!=null)
			tier.setOa();
		else
			SiteMapLogger.fine("oa tier not found "+tierId+" in env "+m_id);
	}

	public void loadConnection(HashMap<String,String> rs) throws PssInternalException
	{
		int tierId=Tier.extractId(rs);

		Tier tier=m_tiers.get(tierId);

		if(tier!=null)
			tier.loadConnection(rs);
		else
			SiteMapLogger.fine("connection tier not found "+tierId+" in env "+m_id);
	}

	public int compareTo(Application env)
	{
		return m_name.compareTo(env.m_name);
	}

	public String toString()
	{
		EnhancedList<Tier> tiers=new EnhancedList<Tier>();
		tiers.addAll(m_tiers.values());

		return "application "+m_id+" "+m_name+"\n"+tiers.toNiceString("\n");
	}

	/**
	 * Builds a "row" element holding the environment parameters followed by the matching tier's
	 * children, or returns null when no tier matches. Tiers that exclude promised instances are
	 * tried first, then all tiers. The parameters are built and cached even when null is returned.
	 */
	public Element getInstanceApplicationTier(DbInstance instIntrospection,UiLanguage uiLanguage) throws PssInternalException
	{
		Element environment=new Element("row");

		updateEnvironmentDetails(environment);

		Element tier=getInstanceApplicationTier(instIntrospection,true);
		if(tier==null) tier=getInstanceApplicationTier(instIntrospection,false);
		if(tier==null) return null;

		// removeContent detaches the children so they can be moved into the new element.
		environment.addContent(tier.removeContent());

		return environment;
	}

	private Element getInstanceApplicationTier(DbInstance instIntrospection,boolean excludePromised) throws PssInternalException
	{
		for(Tier tier : m_tiers.values())
		{
			Element xml=tier.getInstanceApplicationTier(instIntrospection,excludePromised);
			if(xml!=null) return xml;
		}

		return null;
	}

	/**
	 * Looks the tier up by the APPTIER_NAME child and throws InfraException when no tier has that
	 * name.
	 */
	public Tier getNewInstanceTier(DbInstance db,Element tierDetails,Tier tier) throws PssInternalException
	{
		String tierName=tierDetails.getChildText("APPTIER_NAME");
		Tier newTier=getTier(tierName);

		if(newTier==null) throw new InfraException(null,"tier "+tierName+" not found in application "+m_name);

		return newTier;
	}

	/**
	 * Returns the first tier that contains the instance, or null.
	 */
	public Tier getInstanceTier(DbInstance instInfo) throws PssInternalException
	{
		for(Tier tier : m_tiers.values())
		{
			if(tier.contains(instInfo)) return tier;
		}

		return null;
	}

	/**
	 * Casts and compares by id.
	 */
	public boolean equals(Object object)
	{
		return equals((Application)object);
	}

	public boolean equals(Application env)
	{
		if(m_id==env.m_id) return true;
		return false;
	}

	public int hashCode()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Loads the environment afresh on each call.
	 */
	public DbEnvironment getDbEnvironment() throws PssInternalException
	{
		return DbEnvironment.loadById(m_id,true);
	}

	public String getSmartLinkCorrelation()
	{
		return m_correlation;
	}

	/**
	 * Collects each tier's non-null result under one "rowset" element; the result is empty when no
	 * tier qualifies.
	 */
	public Element getSuitableTiers(int instId,UiLanguage uiLanguage) throws PssInternalException
	{
		DbInstance inst=DbInstance.loadById(instId,true);

		org.jdom.Element xml=new org.jdom.Element("rowset");

		for(Tier tier : m_tiers.values())
		{
			org.jdom.Element tierXml=tier.getSuitableTiers(inst,uiLanguage);
			if(tierXml!=null) xml.addContent(tierXml);
		}

		return xml;
	}

	/**
	 * Returns the live map, so changes made by callers change this application.
	 */
	public HashMap<Integer,Tier> getTiers()
	{
		return m_tiers;
	}

	public Tier getTier(int id)
	{
		return m_tiers.get(id);
	}

	/**
	 * Rejects an existing name with error 11136, then creates the environment through the proxy
	 * and takes its new id.
	 */
	public void add() throws PssInternalException
	{
		EntityApplication entity=new EntityApplication(m_name);

		if(entity.getDbEnvironment(false)!=null)
		{
			InfraException e=new InfraException(null,"application already exists");
			e.setErrorNumber(11136);
			e.setParameter("name",m_name);
			throw e;
		}

		DbEnvironment app=entity.add(m_proxy,null,true,true);

		m_id=app.getId();
	}

	/**
	 * Linear search by exact name; returns the first match or null.
	 */
	private Tier getTier(String name) throws PssInternalException
	{
		for(Tier tier : m_tiers.values())
		{
			if(tier.getName().equals(name)) return tier;
		}

		return null;
	}

	/**
	 * When connecting, fails with ERROR_ALREADY_EXISTS if the instance is already in any tier. An
	 * unknown tier name fails with 11127 when disconnecting, and when connecting a new tier is
	 * created and persisted first. After the update the environment is reloaded, and the
	 * application is removed if it has no tiers left.
	 */
	public void updateInstanceTier
	(
		DbInstance instInfo,
		boolean connect,
		String tierName,
		Boolean isFrontEnd,
		String model,
		boolean updateModel,
		GuiApi guiApi,
		boolean informAlerts
	) throws PssInternalException
	{
		if(connect)
		{
			Tier instTier=getInstanceTier(instInfo);

			if(instTier!=null)
			{
				InfraException e=new InfraException(null,"instance already exists in the application");
				e.setErrorNumber(ERROR_ALREADY_EXISTS);
				e.setParameter(ENVIRONMENT,m_name);
				e.setParameter("instance",instInfo.getName());
				throw e;
			}
		}

		Tier tier=getTier(tierName);

		if(tier==null)
		{
			if(connect==false)
			{
				InfraException e=new InfraException(null,"tier is not part of the environment");
				e.setErrorNumber(11127);
				throw e;
			}

			tier=new Tier(this,instInfo,tierName,isFrontEnd,model);
			tier.add();
		}

		tier.updateInstanceTier(instInfo,connect,updateModel,guiApi,informAlerts);

		DbEnvironment environment=getDbEnvironment();
		if(environment.getTiersSortedByOrder().size()==0) (new EntityApplication(m_name)).remove();
	}

	public DbProxy getProxy()
	{
		return m_proxy;
	}

	public int getId()
	{
		return m_id;
	}

	public void setStorage(boolean storage) throws PssInternalException
	{
		m_storage=storage;
	}

	/**
	 * Returns a new list each call; it is empty when no tier has the code.
	 */
	public LinkedList<Tier> getTiersByTechnology(TechnologyCode technologyCode)
	{
		LinkedList<Tier> list=new LinkedList<Tier>();

		for(Tier tier : m_tiers.values())
		{
			if(tier.getTechnologyCode().equals(technologyCode)) list.add(tier);
		}

		return list;
	}

	/**
	 * Sets drop duplicates: for example, two tiers of the same technology add their names to the
	 * tier set but only one technology text. Empty tiers are skipped unless shouldInclude is true.
	 * Run this before the first getParameters call, or the cached strings stay null.
	 */
	public void updateTechnologiesAndTiersString(boolean shouldInclude) throws PssInternalException
	{
		EnhancedSet<String> tierSet=new EnhancedSet<String>();
		EnhancedSet<String> technologySet=new EnhancedSet<String>();

		for(Tier tier : m_tiers.values())
		{
			if(tier.isEmpty() && !shouldInclude) continue;

			TechnologyCode technologyCode=tier.getTechnologyCode();
			String technologyText=technologyCode.getResourceTextSafe(m_uiLanguage);
			technologySet.add(technologyText);

			tierSet.add(tier.getName());
		}

		m_tiersString=tierSet.toNiceString();
		m_technologiesString=technologySet.toNiceString();
	}

	/**
	 * Prints under the ENVIRONMENT tag with print data that includes tiers and excludes no
	 * technology.
	 */
	public void print(PrintStream stream) throws PssInternalException
	{
		ApplicationsPrintData printData=new ApplicationsPrintData(false,"");

		ObjectWithParametersList<Application> list=new ObjectWithParametersList<Application>();
		list.printItem(Application.ENVIRONMENT,printData,this,stream,null);
	}

	private Element toXml() throws PssInternalException
	{
		Parameters parameters=getParameters(null);

		Element xml=ParametersXml.toXml(parameters,Application.ENVIRONMENT,new XmlSyntaxRowset());

		return xml;
	}

	/**
	 * Prints nothing when only the environment level is wanted. A tier is skipped only when
	 * m_includeEmpty is false and the tier is empty or its technology is excluded.
	 */
	public void printExtension(PrintStream stream,Object internalData) throws PssInternalException
	{
		ApplicationsPrintData printData=(ApplicationsPrintData)internalData;

		if(printData.isEnvironmentLevelOnly()) return;

		XmlStreamWriter.printXmlTagStart(stream,TIERS,null);

		for(Tier tier : m_tiers.values())
		{
			if((m_includeEmpty==false) && (tier.isEmpty() || printData.isExcluded(tier.getTechnologyCode()))) continue;

			tier.print(stream,false);
		}

		XmlStreamWriter.printXmlTagEnd(stream,TIERS);
	}

	/**
	 * Moves the children of the parameters XML into the given element.
	 */
	private void updateEnvironmentDetails(Element environment) throws PssInternalException
	{
		Element xml=toXml();
		environment.addContent(xml.removeContent());
	}

	/**
	 * The argument is ignored; the first call builds and caches the values, so later field changes
	 * are not seen. m_proxy must be set, since its alias, URL and id are read.
	 */
	public Parameters getParameters(Object object) throws PssInternalException
	{
		if(m_parameters==null)
		{
			m_parameters=new Parameters();

			m_parameters.setParameter(Application.ID,m_id);

			m_parameters.setParameter(ID_IN_PROXY,m_idInProxy);

			m_parameters.setParameter(Application.CORRELATION,m_correlation);

			m_parameters.setParameter(APPLICATION_TYPE_NAME,m_applicationName);

			m_parameters.setParameter(Application.TAC,m_tac);

			m_parameters.setParameter(Application.NETWORK,Application.getInstallationIndication(m_network));

			m_parameters.setParameter(Application.OS,DbField.toIndication(m_os));

			m_parameters.setParameter(Application.VM,DbField.toIndication(m_vm));

			m_parameters.setParameter(Application.STORAGE,DbField.toIndication(m_storage));

			m_parameters.setParameter(Application.TPM_VERSION_HIGH,m_tpmVersionHigh);

			m_parameters.setParameter(Application.TPM_VERSION_LOW,m_tpmVersionLow);

			m_parameters.setParameter(Application.ENVIRONMENT_FREE_TEXT1,m_freeText1);

			m_parameters.setParameter(Application.ENVIRONMENT_FREE_TEXT2,m_freeText2);

			m_parameters.setParameter(Application.ENVIRONMENT_FREE_TEXT3,m_freeText3);

			m_parameters.setParameter(Application.ENVIRONMENT_FREE_TEXT4,m_freeText4);

			m_parameters.setParameter(Application.ENVIRONMENT_FREE_TEXT5,m_freeText5);

			m_parameters.setParameter(PRODUCT_INSTALLED_ALERTS,DbField.toIndication(m_installedAlerts));

			m_parameters.setParameter(PRODUCT_INSTALLED_INSIGHT,DbField.toIndication(m_installedInsight));

			m_parameters.setParameter(PRODUCT_INSTALLED_FORESIGHT,DbField.toIndication(m_installedForesight));

			m_parameters.setParameter(PROXY_NAME,m_proxy.getAlias());

			m_parameters.setParameter(PROXY_URL,m_proxy.getUrl());

			// The alert status is always the NONE status here.
			m_parameters.setParameter(ALERTS_STATUS,AlertStatus.NONE_STATUS.getStatusIconCode());

			m_parameters.setParameter(ALERTS_STATUS_TOOLTIP,AlertStatus.NONE_STATUS.getStatusToolTip(m_uiLanguage));

			m_parameters.setParameter(APPLICATION_TIERS,m_tiersString);

			m_parameters.setParameter(ENVIRONMENT_TECHNOLOGIES,m_technologiesString);

			m_parameters.setParameter(PROXY_ID,m_proxy.getId());

			m_parameters.setParameter(Application.NAME,m_name);

			m_parameters.setParameter("ENVIRONMENT_PROXY_ID",m_proxy.getId());

			m_parameters.setParameter("ENVIRONMENT_PROXY_NAME",m_name);

			// The TAC display name is looked up only for a non-empty TAC code and is empty
			// otherwise.
			String tacName="";
			EnhancedString tacString=new EnhancedString(m_tac);
			if(tacString.isEmptyOrNull()==false)
			{
				UiMessageConstants messageConstants=new UiMessageConstants(m_uiLanguage);
				tacName=messageConstants.getConstantSafe("ENVIRONMENT_TAC_"+m_tac);
			}

			m_parameters.setParameter(TAC_NAME,tacName);
		}

		return m_parameters;
	}

	/**
	 * Both versions default to "9.5.0" and stay there when no server qualifies. Only distinct
	 * servers of transaction-coloring, non-remote-J2EE instances count, and of those only
	 * monitored ones are classified. For example, one monitored server at 9.5.0 and one below
	 * gives high "9.5.0", low "9.0.1"; all below gives "9.0.1" for both.
	 */
	public void calculateTpmVersion(ServersVersions serverVersions) throws PssInternalException
	{
		m_tpmVersionHigh="9.5.0";
		m_tpmVersionLow="9.5.0";

		DbServers servers=new DbServers();

		for(Tier tier : m_tiers.values())
		{
			for(I3Instance instance : tier.getInstances().values())
			{
				if(instance.getTechnology().isTransactionColoring()==false) continue;
				if(RegisteredProductJ2ee.isJ2eeRemote(instance)) continue;
				servers.addIfNotExists(instance.getInstanceServer());
			}
		}

		if(servers.size()==0) return;

		UpdateVersion version9_5_0=new UpdateVersion("9.5.0");
		boolean tpm950=false;
		boolean tpm901=false;

		for(DbServer server : servers)
		{
			if(server.getMonitored()==false) continue;

			UpdateVersion serverVersion=serverVersions.getServerVersion(server);
			if(serverVersion.isHigherOrEqualThan(version9_5_0))
				tpm950=true;
			else
				tpm901=true;
		}

		// High drops to "9.0.1" only when no monitored server reached 9.5.0.
		if(tpm950==false && tpm901) m_tpmVersionHigh="9.0.1";
		if(tpm901) m_tpmVersionLow="9.0.1";
	}

	public String getTpmVersionHigh()
	{
		return m_tpmVersionHigh;
	}

	public String getTpmVersionLow()
	{
		return m_tpmVersionLow;
	}
}
