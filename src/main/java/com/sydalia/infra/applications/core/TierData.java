/*
 * Holds the display state of one apptier on an application diagram and renders it as an "apptier"
 * XML element. One constructor builds it from a template apptier, with no instances and possibly
 * the database vendor as its name. Another builds a storage placeholder with id -1 at the origin.
 * The third builds it from a live tier, deriving instance count, cluster presence, adopt
 * availability, action items, recommendations and enablement from the tree root and the
 * recommendation set. toXml writes these fields together with a derived sdk kind and a localized
 * tooltip. The location accessors let callers move the tier after construction, which changes the
 * x and y attributes written later.
 */
package com.sydalia.infra.applications.core;

import com.sydalia.infra.applications.core.install.InstallRecommends;
import com.sydalia.infra.applications.requests.install.RequestGetAdoptableInstances;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.infra.tree.core.I3Cluster;
import com.sydalia.infra.tree.core.I3Clusters;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

import java.util.Collection;

import org.jdom.Element;

public class TierData implements InterfaceLocation 
{	
	public static final String Y = "y";
	public static final String X = "x";
	public static final String APPTIER = "apptier";
	/**
	 * Identifies the storage placeholder, which has no database row of its own.
	 */
	public static final int STORAGE_DUMMY_ID = -1;
	
	private int m_apptierId;
	private String m_name;
	private int m_instanceCount;
	private int m_x;
	private int m_y;
	private boolean m_clusterExist;
	private boolean m_forceInstanceView;
	private TechnologyCode m_technology;
	private boolean m_enableAdopt;
	private boolean m_hasActionItem;
	private boolean m_hasRecommend;
	private boolean m_enabled;
	private UiLanguage m_language;
	
	public TierData(DbApplicationApptier dbApplicationApptier, String dbVendor, UiLanguage language) throws PssInternalException
	{
		m_technology = dbApplicationApptier.getTechnologyCode();
		
		m_name = dbApplicationApptier.getName();
		// A template with no technology is the database tier; it shows the vendor name when one is
		// given, otherwise the template's own name.
		if ((m_technology == null) && (!new EnhancedString(dbVendor).isEmptyOrNull()))
			m_name = dbVendor;
		
		m_apptierId = dbApplicationApptier.getId();
		m_x = dbApplicationApptier.getLocationX();
		m_y = dbApplicationApptier.getLocationY();
		
		// In a template view only the template rule applies, since there are no recommendations
		// yet.
		m_forceInstanceView = isForceInstanceView(dbApplicationApptier);
		
		m_instanceCount = 0;
		m_clusterExist = false;
		m_enableAdopt = true;
		m_hasActionItem = false;
		m_hasRecommend = false;
		m_enabled = true;
		m_language = language;
	}
	
	
	/**
	 * Placeholder for the storage tier: it sits at 0,0, has no instances, and its name comes from
	 * the storage technology's resource text.
	 */
	public TierData(UiLanguage language) throws PssInternalException
	{	
		m_technology = RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING;
		m_name = m_technology.getResourceTextSafe();
		m_apptierId = STORAGE_DUMMY_ID;
		m_x = 0;
		m_y = 0;
		m_forceInstanceView = false;
		m_instanceCount = 0;
		m_clusterExist = false;
		m_enableAdopt = true;
		m_hasActionItem = false;
		m_hasRecommend = false;
		m_enabled = true;
		m_language = language;
	}
	
	public TierData(DbAppTier dbAppTier, InstallRecommends allRecommends, TreeNodeRoot nodeRoot, boolean isClusterForEmptyApptier, UiLanguage language) throws PssInternalException
	{
		I3Instances instances = getAppTierInstances(dbAppTier, nodeRoot);
		m_instanceCount = instances.size();
		I3Clusters clusters = getAppTierClusters(dbAppTier, nodeRoot);
		// Order matters: m_clusterExist and m_instanceCount must be set before isAdoptEnabled
		// reads them, and m_hasRecommend before isForceInstanceView uses it.
		m_clusterExist = isClusterExist(dbAppTier);
		m_enableAdopt = isAdoptEnabled(dbAppTier, nodeRoot, isClusterForEmptyApptier);
		m_hasRecommend = hasRecommend(dbAppTier, allRecommends);
		m_hasActionItem = hasItems(instances, clusters);
		
		m_forceInstanceView = isForceInstanceView(dbAppTier, m_hasRecommend);
		
		m_enabled = isEnabled(dbAppTier);

		m_apptierId = dbAppTier.getId();
		m_name = dbAppTier.getName();
		m_technology = dbAppTier.getTechnologyCode();
		m_x = dbAppTier.getLocationX();
		m_y = dbAppTier.getLocationY();
		
		m_language = language;
	}

	/**
	 * Only instances count here, so a tier built by the template or storage constructor is always
	 * empty.
	 */
	public boolean isEmpty()
	{
		if (m_instanceCount == 0) return true;
		return false;
	}
	
	/**
	 * Both checks return true for application types they do not handle, so only their own type can
	 * disable a tier.
	 */
	private boolean isEnabled(DbAppTier dbAppTier) throws PssInternalException
	{
		if (!isEnabledOa(dbAppTier)) return false;
		if (!isEnabledSiebel(dbAppTier)) return false;
		return true;
	}
	
	/**
	 * For Siebel, a tier made from template 511 that has no instances stays enabled only if some
	 * tier made from template 512 has instances. Example: 511 empty and a 512 tier with two
	 * instances gives true; both empty gives false.
	 */
	private boolean isEnabledSiebel(DbAppTier dbAppTier) throws PssInternalException
	{
		if (!dbAppTier.getEnvironment().getApplicationType().getType().equals("Siebel")) return true;
		
		if (dbAppTier.getOriginalApptierApplication() == null) return true;
		
		if (dbAppTier.getOriginalApptierApplication().getId() !=  511) return true;
	
		if (dbAppTier.getInstanceAppTiers().size() > 0) return true;
	
		boolean swe = false;
		for (DbAppTier otherApptier : dbAppTier.getEnvironment().getTiersSortedByOrder())
		{
			if (otherApptier.getOriginalApptierApplication() == null) continue;
		
			if (otherApptier.getOriginalApptierApplication().getId() !=  512) continue;
			
			if (otherApptier.getInstanceAppTiers().size() > 0) 
			{
				swe = true;
				break;
			}
		}
		
		if (swe) return true;
		
		return false;
	}
	
	/**
	 * For "Oracle Application Servlet V12", a tier from template 715 with no instances is enabled
	 * only when a tier from template 713 and a tier from template 714 both have instances; either
	 * one empty gives false.
	 */
	private boolean isEnabledOa(DbAppTier dbAppTier) throws PssInternalException
	{
		if (!dbAppTier.getEnvironment().getApplicationType().getType().equals("Oracle Application Servlet V12")) return true;
		
		if (dbAppTier.getOriginalApptierApplication() == null) return true;
		
		if (dbAppTier.getOriginalApptierApplication().getId() !=  715) return true;
	
		if (dbAppTier.getInstanceAppTiers().size() > 0) return true;
	
		boolean forms = false;
		boolean oracle = false;
	
		for (DbAppTier otherApptier : dbAppTier.getEnvironment().getTiersSortedByOrder())
		{
			if (otherApptier.getOriginalApptierApplication() == null) continue;
		
			if (otherApptier.getOriginalApptierApplication().getId() ==  713) 
			{
				if (otherApptier.getInstanceAppTiers().size() > 0) forms = true;
				continue;
			}

			if (otherApptier.getOriginalApptierApplication().getId() ==  714) 
			{
				if (otherApptier.getInstanceAppTiers().size() > 0) oracle = true;
				continue;
			}
		}
		
		if (forms && oracle) return true;
		
		return false;
	}


	/**
	 * A web or J2EE tier with recommendations always forces instance view. Otherwise the template
	 * rule decides, and a tier with no template gives false.
	 */
	private boolean isForceInstanceView(DbAppTier dbAppTier, boolean hasRecommend) throws PssInternalException
	{
		TechnologyCode technology = dbAppTier.getTechnologyCode();
		
		if (technology.equals(RegisteredProductWeb.TECHNOLOGY_WEB)
				|| (technology.equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
				) if (hasRecommend) return true;

		
		if (dbAppTier.getOriginalApptierApplication() == null) return false;
		
		return isForceInstanceView(dbAppTier.getOriginalApptierApplication());
	}

	/**
	 * Only web templates can force instance view. It is forced unless some web server type
	 * relevant to the application type supports clusters. Example: relevant types A without
	 * cluster support and B with it gives false; only A, or no relevant type, gives true.
	 */
	private boolean isForceInstanceView(DbApplicationApptier dbApplicationApptier) throws PssInternalException
	{
		if (dbApplicationApptier.getTechnologyCode() == null) return false;
		if (!RegisteredProductWeb.TECHNOLOGY_WEB.equals(dbApplicationApptier.getTechnologyCode())) return false;
		for (WebServerType type : CollectorInstallConfiguration.getInstance().getWebServerTypes())
		{
			if (!type.isApplicationTypeRelevant(dbApplicationApptier.getApplicationType().getType())) continue;
			if (type.isClusterSupport()) return false;
		}
		return true;
	}

	public Element toXml() throws PssInternalException 
	{
		Element apptier = new Element(APPTIER);
		
		apptier.setAttribute("id", Integer.toString(m_apptierId));
		apptier.setAttribute("name", m_name);
		apptier.setAttribute("instances-count", Integer.toString(m_instanceCount));
		apptier.setAttribute(X, Integer.toString(m_x));
		apptier.setAttribute(Y, Integer.toString(m_y));
		apptier.setAttribute("cluster-exist", Boolean.toString(m_clusterExist));
		apptier.setAttribute("force-instance-view", Boolean.toString(m_forceInstanceView));
		
		
		// The technology attribute is left out when the technology is null.
		if (m_technology != null) 
			apptier.setAttribute("technology", m_technology.toString());

		apptier.setAttribute("enable-adopt", Boolean.toString(m_enableAdopt));
		apptier.setAttribute("enabled", Boolean.toString(m_enabled));
		apptier.setAttribute("action-items", Boolean.toString(m_hasActionItem));
		apptier.setAttribute("recommend", Boolean.toString(m_hasRecommend));
		apptier.setAttribute("sdk", getSdk());
		apptier.setAttribute("tooltip", getTooltip());
		
		return apptier;
	}

	/**
	 * Zero instances picks the empty-tier text even if action items exist. Otherwise the
	 * action-item variant wins over the plain count. The recommendation text is appended to
	 * whichever text was chosen.
	 */
	private String getTooltip() throws PssInternalException
	{
		UiMessage message;
		if (m_instanceCount == 0)
		{
			message = new UiMessage(11304, "empty tier");
		}
		else if (m_hasActionItem)
		{
			 message = new UiMessage(11305, "X instances installed with action items");
			 message.setParameter("amount", m_instanceCount);
		}
		else 
		{
			 message = new UiMessage(11303, "X instances installed");
			 message.setParameter("amount", m_instanceCount);
		}
		message.setParameter("name", m_name);
		String result = message.getText(m_language, false);
		
		if (m_hasRecommend)
		{
			message = new UiMessage(11306, "has recommendations");
			result += message.getText(m_language, false);
		}

		return result;
	}


	/**
	 * Non-SDK or missing technologies give "none". SDK technologies give "arm" when
	 * isArmTechnology is true and "file" otherwise.
	 */
	private String getSdk() throws PssInternalException
	{
		String none = "none";
		if (m_technology == null) return none;
 		if (!(m_technology instanceof TechnologyCodeSdk)) return none;
 		TechnologyCodeSdk sdk = (TechnologyCodeSdk)m_technology;
 		if (sdk.isArmTechnology()) return "arm";
 		return "file";
	}


	public boolean hasActionItems() 
	{
		return m_hasActionItem;
	}
	
	/**
	 * Copies every instance from the tree, passing both flags as true, then keeps those whose
	 * APPTIERS_IDS field matches this tier's id.
	 */
	private I3Instances getAppTierInstances(DbAppTier dbAppTier, TreeNodeRoot nodeRoot) throws PssInternalException 
	{
		Collection<I3Instance> allInstances = nodeRoot.getInstances(true, true);
		I3Instances myApptierInstances = new I3Instances();
		
		myApptierInstances.addAll(allInstances);
		myApptierInstances.filterByField("APPTIERS_IDS", dbAppTier.getId());
		return myApptierInstances;
	}

	private I3Clusters getAppTierClusters(DbAppTier dbAppTier, TreeNodeRoot nodeRoot) throws PssInternalException 
	{
		Collection<I3Cluster> allClusters = nodeRoot.getClusters();
		I3Clusters myApptierClusters = new I3Clusters();
		
		myApptierClusters.addAll(allClusters);
		myApptierClusters.filterByField("APPTIERS_IDS", dbAppTier.getId());
		return myApptierClusters;
	}


	/**
	 * When the tier has any cluster, only cluster action items count and instance action items are
	 * ignored.
	 */
	private boolean hasItems(I3Instances instances, I3Clusters clusters) throws PssInternalException
	{
		if (clusters.size() > 0)
		{
			for (I3Cluster cluster : clusters)
				if (cluster.hasActionItems()) return true;
			
			return false;
		}
		
		for (I3Instance instance : instances)
		{
			if (instance.hasActionItems()) return true;
		}
		
		return false;
	}

	/**
	 * A recommendation counts only if it matches both this tier's technology and this tier as its
	 * source.
	 */
	private boolean hasRecommend(DbAppTier dbAppTier, InstallRecommends recommends) throws PssInternalException 
	{
		recommends = recommends.filterByTechnology(dbAppTier.getTechnologyCode());
		recommends = recommends.filterBySourceApptier(dbAppTier);
		if (recommends.size() == 0) return false;
		return true;
	}
	

	/**
	 * Clusters are checked when the tier has a non-standalone cluster, or when it is empty and the
	 * caller asks for cluster mode. Otherwise adoptable instances decide.
	 */
	private boolean isAdoptEnabled(DbAppTier dbAppTier, TreeNodeRoot nodeRoot, boolean isClusterForEmptyApptier) throws PssInternalException
	{
		boolean isAdoptEnabled = false;
		
		boolean checkByClusters = false;

		if (m_clusterExist) checkByClusters = true;
		if (m_instanceCount == 0)
		{
			if (isClusterForEmptyApptier) checkByClusters = true;
		}
		
		if (checkByClusters)
		{
			Collection<I3Cluster> adopteables;
			adopteables = RequestGetAdoptableInstances.getAdoptableClusters(nodeRoot, dbAppTier);
			if (adopteables.size() > 0) isAdoptEnabled = true;
		}
		else
		{
			Collection<I3Instance> myAdoptables;
			myAdoptables = RequestGetAdoptableInstances.getAdoptableInstances(nodeRoot, dbAppTier, false);
			if (myAdoptables.size() > 0) isAdoptEnabled = true;
		}
		
		return isAdoptEnabled;
	}
	
	/**
	 * True as soon as one instance belongs to a cluster whose type is not the standalone code.
	 * Instances without a cluster are skipped, so a tier with no instances gives false.
	 */
	public static boolean isClusterExist(DbAppTier dbAppTier) throws PssInternalException
	{
		boolean clusterExist = false;
		
		for (DbInstanceAppTier dbInstanceAppTier : dbAppTier.getInstanceAppTiers())
		{
			DbCluster dbCluster = dbInstanceAppTier.getInstance().getCluster(); 
			if (dbCluster == null) continue;
			if (dbCluster.getType().equals(ClusterType.STANDALONE.getCode())) continue;
			clusterExist = true;
			break;
		}
		
		return clusterExist;
	}


	@Override
	public int getLocationX() throws PssInternalException
	{
		return m_x;
	}


	@Override
	public int getLocationY() throws PssInternalException
	{
		return m_y;
	}


	/**
	 * Setting a location changes the x and y attributes that toXml writes afterwards.
	 */
	@Override
	public void setLocationX(int locationX) throws PssInternalException
	{
		m_x = locationX;
	}
	
	
	@Override
	public void setLocationY(int locationY) throws PssInternalException
	{
		m_y = locationY;
	}
}
