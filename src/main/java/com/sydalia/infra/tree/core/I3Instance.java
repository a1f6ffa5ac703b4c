/*
 * Holds one monitored instance built from a database column map and exports it as a parameter set,
 * XML, a JAXB row or an inventory spreadsheet row. The constructor parses the columns, resolves
 * the technology type and localized name, derives an action-item code from the given ActionItems
 * and records the row's environment link. The public addEnvironment adds further links. Every
 * export that reports app tier or environment reads the first link and throws InfraException when
 * there are none: getParameters, the print and toXml calls built on it, and getJaxbRow. Identity,
 * ordering and hashing use only the instance id.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.inventory.core.ServersSheet;
import com.sydalia.infra.message.entities.JaxbInstance;
import com.sydalia.infra.message.entities.JaxbInstanceRow;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Tree node keyed by the instance id; equals, hashCode and compareTo all agree on that id alone.
 */
public class I3Instance implements InterfaceTreeObject, Comparable<I3Instance>
{
    public static final String INSTANCE                       = "instance";
    public static final String INSTANCE_ID                    = "INSTANCE_ID";
    public static final String INSTANCE_ID_IN_PROXY           = "INSTANCE_ID_IN_PROXY";
    public static final String INSTANCE_NAME                  = "INSTANCE_NAME";
    public static final String INSTANCE_SERVER_NAME           = "INSTANCE_SERVER_NAME";
    public static final String INSTANCE_SERVER_ID             = "INSTANCE_SERVER_ID";
    public static final String TECHNOLOGY_CODE                = "TECHNOLOGY_CODE";
    public static final String TECHNOLOGY_NAME                = "TECHNOLOGY_NAME";
    public static final String TECHNOLOGY_TYPE                = "TECHNOLOGY_TYPE";
    public static final String ENVIRONMENT_LINKS              = "ENVIRONMENTS_LINKS";
    /**
     * ACTIVE and NOT_ACTIVE are the two values written under ACTIVE_ICON in getParameters, chosen
     * by the monitored flag.
     */
    public static final String ACTIVE                         = "0";
    public static final String NOT_ACTIVE                     = "220";
    public static final String ACTION_ITEMS                   = "ACTION_ITEMS";
    public static final String PROXY_ID                       = "PROXY_ID";
    public static final String PROXY_NAME                     = "PROXY_NAME";
    public static final String INSTANCE_CRITICALITY           = "INSTANCE_CRITICALITY";
    public static final String INSTANCE_FREE_TEXT1            = "INSTANCE_FREE_TEXT1";
    public static final String INSTANCE_FREE_TEXT2            = "INSTANCE_FREE_TEXT2";
    public static final String INSTANCE_FREE_TEXT3            = "INSTANCE_FREE_TEXT3";
    public static final String INSTANCE_FREE_TEXT4            = "INSTANCE_FREE_TEXT4";
    public static final String INSTANCE_MONITORED             = "INSTANCE_MONITORED";
    public static final String ACTIVE_ICON                    = "ACTIVE";
    public static final String PROXY_GUI_URL                  = "PROXY_GUI_URL";
    public static final String EDIT_ALLOWED                   = "EDIT_ALLOWED";
    /**
     * Action-item codes stored in m_actionItems; the constructor sets the mandatory code last, so
     * it replaces the not-mandatory one.
     */
    public static final String ACTION_ITEMS_NOT_MANDATORY     = "407";
    public static final String ACTION_ITEMS_MANDATORY         = "38";
    public static final String ACTION_ITEMS_EMPTY             = "0";

    private int                m_id = 0;
    private int                m_idInProxy;
    private String             m_name;
    private int                m_serverId;
    private String             m_serverName;
    /**
     * Compared with the Sybase replication server code in getSybaseApptierId, and with the web and
     * J2EE codes in isTemplateInstance.
     */
    private String             m_technologyCode;
    /**
     * Never null. The first link decides the app tier and environment that all exports report, so
     * the order in which links are added matters.
     */
    private EnvironmentsLinks  m_environmentLinks             = new EnvironmentsLinks();
    private String             m_technologyName;
    /**
     * Either "I3" or "SDK", fixed in the constructor and exported under TECHNOLOGY_TYPE.
     */
    private String             m_technologyType;
    /**
     * May be null; when present, its entries are merged into the getParameters output.
     */
    private Parameters         m_additionalParameters;
    /**
     * Holds one of the ACTION_ITEMS_* codes. It stays "0" when no ActionItems are supplied or none
     * of them name this id.
     */
    private String             m_actionItems                 = ACTION_ITEMS_EMPTY;
    private String             m_proxyId;
    private String             m_proxyName;
    private String             m_proxyGuiUrl;
    private UiLanguage         m_uiLanguage;

    /**
     * Numeric level: getInventory labels 10, 20 and 30 as Low, Medium and High, and any other
     * value as None.
     */
    private int                m_criticality;
    private String             m_free_text1;
    private String             m_free_text2;
    private String             m_free_text3;
    private String             m_free_text4;
    private boolean            m_isMonitored;

    /**
     * Reads every field from the column map. INSTANCE_SERVER_ID, INSTANCE_CRITICALITY and
     * INSTANCE_ID_IN_PROXY go through Integer.parseInt, so each must be present and decimal or a
     * NumberFormatException escapes. loadOnlySystemEnvironments decides whether this row's own
     * link is kept.
     */
    public I3Instance(HashMap<String, String> columns, UiLanguage uiLanguage, Parameters params, ActionItems actionItems, boolean loadOnlySystemEnvironments) throws PssInternalException
    {
        m_id = getInstanceId(columns);
        m_name = columns.get(INSTANCE_NAME);

        m_serverId         = Integer.parseInt((columns.get(INSTANCE_SERVER_ID)));
        m_serverName       = columns.get(INSTANCE_SERVER_NAME);
        m_technologyCode   = columns.get(TECHNOLOGY_CODE);

        m_technologyType = "I3";

        // IF technology is NULL then it's SDK product
        if (RegisteredProducts.getInstance().produceTechnology(m_technologyCode, false) == null)
        {
            m_technologyType = "SDK";
        }

        UiMessageConstants uiMessageConstants = new UiMessageConstants(uiLanguage);
        // The localized name is looked up under "tech_" followed by the code; for example, code X
        // is looked up as tech_X.
        m_technologyName = uiMessageConstants.getConstantSafe("tech_" + m_technologyCode);
        m_uiLanguage     = uiLanguage;

        // Membership in the pending set gives the not-mandatory code. Membership in the blocking
        // set is checked afterwards and overrides it, so an id found in both sets ends as "38".
        if (actionItems != null)
        {
            HashSet<Integer> pendingInstances = actionItems.getInstancesIds();
            if (pendingInstances.contains(m_id))
            {
                m_actionItems = ACTION_ITEMS_NOT_MANDATORY;
            }

            HashSet<Integer> blockingInstances = actionItems.filterByBlocking(true).getInstancesIds();
            if (blockingInstances.contains(m_id))
            {
                m_actionItems = ACTION_ITEMS_MANDATORY;
            }
        }

        m_additionalParameters = params;

        // Uses the same column map, so one row carries both the instance and one environment link.
        addEnvironment(columns, loadOnlySystemEnvironments);

        m_proxyId          = columns.get(PROXY_ID);

        m_proxyName        = columns.get(PROXY_NAME);

        m_proxyGuiUrl      = columns.get(PROXY_GUI_URL);

        m_criticality      = Integer.parseInt((columns.get(INSTANCE_CRITICALITY)));
        m_free_text1       = columns.get(INSTANCE_FREE_TEXT1);
        m_free_text2       = columns.get(INSTANCE_FREE_TEXT2);
        m_free_text3       = columns.get(INSTANCE_FREE_TEXT3);
        m_free_text4       = columns.get(INSTANCE_FREE_TEXT4);
        // DbField interprets the raw column text as a boolean indication.
        m_isMonitored      = new DbField(columns.get(INSTANCE_MONITORED)).getIndication();

        m_idInProxy        = Integer.parseInt(columns.get(INSTANCE_ID_IN_PROXY));
    }
    // Copy constructor
    public I3Instance(I3Instance originalI3Instance)
    {
        // Copies each field in turn. Strings and the additional Parameters object are shared
        // references. The links go into this object's own fresh EnvironmentsLinks, so later adds
        // on either copy leave the other copy's list unchanged.
        m_id                     = originalI3Instance.m_id;
        m_name                   = originalI3Instance.m_name;
        m_serverId               = originalI3Instance.m_serverId;
        m_serverName             = originalI3Instance.m_serverName;
        m_technologyCode         = originalI3Instance.m_technologyCode;
        m_technologyName         = originalI3Instance.m_technologyName;
        m_technologyType         = originalI3Instance.m_technologyType;
        m_actionItems            = originalI3Instance.m_actionItems;
        m_additionalParameters   = originalI3Instance.m_additionalParameters;
        m_environmentLinks.addAll(originalI3Instance.m_environmentLinks);
        m_proxyId                = originalI3Instance.m_proxyId;
        m_proxyName              = originalI3Instance.m_proxyName;
        m_proxyGuiUrl            = originalI3Instance.m_proxyGuiUrl;
        m_criticality            = originalI3Instance.m_criticality;
        m_free_text1             = originalI3Instance.m_free_text1;
        m_free_text2             = originalI3Instance.m_free_text2;
        m_free_text3             = originalI3Instance.m_free_text3;
        m_free_text4             = originalI3Instance.m_free_text4;
        m_isMonitored            = originalI3Instance.m_isMonitored;
        m_idInProxy              = originalI3Instance.m_idInProxy;
        m_uiLanguage             = originalI3Instance.m_uiLanguage;
    }

    // Per-user environment links are skipped when only system environments are requested
    private void addEnvironment(HashMap<String, String> columns, boolean loadOnlySystemEnvironments) throws PssInternalException
    {
        // Builds the link from the same row. If the link is skipped here, the instance can end
        // with no links, and the exports that read the first link will then throw.
        EnvironmentLink environmentLink = new EnvironmentLink(columns);
        if (!loadOnlySystemEnvironments || !environmentLink.isPerUser())
        {
            m_environmentLinks.add(environmentLink);
        }
    }

    /**
     * Appends after any existing links, so these never displace the first link that the exports
     * use.
     */
    public void addEnvironment(LinkedList<EnvironmentLink> higherLevelContainers)
    {
        m_environmentLinks.addAll(higherLevelContainers);
    }

    /**
     * Builds one spreadsheet row in a fixed column order: name, technology name, server name,
     * vendor, environment links text, proxy name, criticality label, the four free texts and the
     * monitored flag as "true" or "false". It reloads the instance and the server from the
     * database by id on every call, then passes the row and the server to
     * ServersSheet.updateInventory.
     */
    public ArrayList<String> getInventory() throws PssInternalException
    {
        ArrayList<String> inventory = new ArrayList<String>();

        inventory.add(m_name);
        inventory.add(m_technologyName);
        inventory.add(m_serverName);

        String vendor = DbInstance.loadById(m_id, true).getVendor();
        // A null vendor becomes an empty cell so that the later columns keep their positions.
        if (vendor == null)
        {
            inventory.add("");
        }
        else
        {
            inventory.add(vendor);
        }

        inventory.add(m_environmentLinks.getDisplayEnvironmentLinks());
        inventory.add(m_proxyName);

        if (m_criticality == 10)
        {
            inventory.add("Low");
        }
        else if (m_criticality == 20)
        {
            inventory.add("Medium");
        }
        else if (m_criticality == 30)
        {
            inventory.add("High");
        }
        else
        {
            inventory.add("None");
        }

        inventory.add(m_free_text1);
        inventory.add(m_free_text2);
        inventory.add(m_free_text3);
        inventory.add(m_free_text4);
        inventory.add(String.valueOf(m_isMonitored));
        ServersSheet.updateInventory(inventory, DbServer.loadById(m_serverId, true), true);

        return inventory;
    }

    public void print(PrintStream output, String elementName) throws PssInternalException
    {
        // Writes the start tag, then the parameter set as XML, then the end tag, all to the same
        // stream.
        XmlStreamWriter.printXmlTagStart(output, elementName, null);
        Parameters parameters = getParameters(null);
        parameters.printXml(output, null);
        XmlStreamWriter.printXmlTagEnd(output, elementName);
    }

    public Element toXml() throws PssInternalException
    {
        return toXml(INSTANCE);
    }

    public Element toXml(String tagName) throws PssInternalException
    {
        Parameters parameters = getParameters(null);
        // The parameter set is rendered under the given tag name using the ROWSET syntax.
        return parameters.toXml(tagName, XmlSyntax.ROWSET);
    }

    public JaxbInstanceRow getJaxbRow() throws PssInternalException
    {
        // Fills a JaxbInstance from the fields, then copies its values into the row with numeric
        // ids turned into strings. The proxy GUI URL is split into host, port and protocol, and
        // the app tier and environment come from the first link. An instance with no links throws
        // InfraException here.
        JaxbInstanceRow jaxbInstancerow = new JaxbInstanceRow();
        JaxbInstance jaxbInstance = new JaxbInstance();

        jaxbInstance.setINSTANCEID(m_id);
        jaxbInstance.setINSTANCEIDINPROXY(m_idInProxy);
        jaxbInstance.setINSTANCENAME(m_name);
        jaxbInstance.setINSTANCESERVERNAME(m_serverName);
        jaxbInstance.setINSTANCESERVERID(m_serverId);
        jaxbInstance.setENVIRONMENTSLINKS(m_environmentLinks.getDisplayEnvironmentLinks());
        jaxbInstance.setTECHNOLOGYCODE(m_technologyCode);
        jaxbInstance.setTECHNOLOGYNAME(m_technologyName);
        // The action-item code text, such as "38", is parsed and narrowed to a short.
        jaxbInstance.setACTIONITEMS((Integer.valueOf(m_actionItems)).shortValue());
        jaxbInstance.setPROXYID( m_proxyId);
        jaxbInstance.setPROXYNAME(m_proxyName);
        jaxbInstance.setPROXYGUIURL(m_proxyGuiUrl);
        jaxbInstance.setINSTANCECRITICALITY(m_criticality);
        jaxbInstance.setINSTANCEFREETEXT1(m_free_text1);
        jaxbInstance.setINSTANCEFREETEXT2(m_free_text2);
        jaxbInstance.setINSTANCEFREETEXT3(m_free_text3);
        jaxbInstance.setINSTANCEFREETEXT4(m_free_text4);

        jaxbInstancerow.setINSTANCEID(String.valueOf(jaxbInstance.getINSTANCEID()));
        jaxbInstancerow.setINSTANCENAME(jaxbInstance.getINSTANCENAME());
        jaxbInstancerow.setINSTANCESERVERNAME(jaxbInstance.getINSTANCESERVERNAME());
        jaxbInstancerow.setINSTANCESERVERID(String.valueOf(jaxbInstance.getINSTANCESERVERID()));
        jaxbInstancerow.setINSTANCETECHNOLOGYCODE(jaxbInstance.getTECHNOLOGYCODE());
        jaxbInstancerow.setINSTANCETECHNOLOGYNAME(jaxbInstance.getTECHNOLOGYNAME());
        jaxbInstancerow.setINSTANCEPROXYID(jaxbInstance.getPROXYID());
        jaxbInstancerow.setINSTANCEPROXYNAME(jaxbInstance.getPROXYNAME());
        jaxbInstancerow.setINSTANCEPROXYGUIHOST(getProxyGuiHost(jaxbInstance.getPROXYGUIURL()));
        jaxbInstancerow.setINSTANCEPROXYGUIPORT(getProxyGuiPort(jaxbInstance.getPROXYGUIURL()));
        jaxbInstancerow.setINSTANCEPROXYGUIPROTOCOL(getProxyGuiProtocol(jaxbInstance.getPROXYGUIURL()));
        jaxbInstancerow.setINSTANCEAPPTIERID(getAppTierId().toString());
        jaxbInstancerow.setINSTANCEAPPTIERNAME(getAppTierName());
        jaxbInstancerow.setINSTANCESYBASEAPPTIERID(getSybaseApptierId());
        jaxbInstancerow.setINSTANCEENVID(getEnvironmentId().toString());
        jaxbInstancerow.setINSTANCEENVNAME(getEnvironmentName());

        Criticality criticality = Criticality.produce(m_criticality);
        // The criticality text is localized in the language stored at construction.
        jaxbInstancerow.setINSTANCECRITICALITY(criticality.getResourceText(m_uiLanguage));

        jaxbInstancerow.setINSTANCEFREETEXT1(jaxbInstance.getINSTANCEFREETEXT1());
        jaxbInstancerow.setINSTANCEFREETEXT2(jaxbInstance.getINSTANCEFREETEXT2());
        jaxbInstancerow.setINSTANCEFREETEXT3(jaxbInstance.getINSTANCEFREETEXT3());
        jaxbInstancerow.setINSTANCEFREETEXT4(jaxbInstance.getINSTANCEFREETEXT4());


        jaxbInstancerow.setINSTANCEIDINPROXY(String.valueOf(jaxbInstance.getINSTANCEIDINPROXY()));

        jaxbInstancerow.setINSTANCELAUNCHMENU("");


        return jaxbInstancerow;
    }


    private String getProxyGuiHost(String url)
    {
        if(url!= null)
        {
            String [] splitUrl = url.split("//");
            if(splitUrl.length != 2)
            {
                return "";
            }

            String [] splitAdress = splitUrl[1].split(":");
            if(splitAdress.length == 0)
            {
                return "";
            }
            return splitAdress[0];
        }
        return "";
    }

    private String getProxyGuiPort(String url)
    {
        if (url == null)
        {
            return "";
        }

        String[] splitUrl = url.split("//");
        if (splitUrl.length != 2)
        {
            return "";
        }

        String[] splitAdress = splitUrl[1].split(":");
        if (splitAdress.length != 2)
        {
            return "";
        }
        return splitAdress[1];
    }


    private String getProxyGuiProtocol(String url)
    {
        if (url == null)
        {
            return "";
        }

        String [] splitUrl = url.split("//");
        if(splitUrl.length == 0)
        {
            return "";
        }

        String [] splitAdress = splitUrl[0].split(":");
        if(splitAdress.length == 0)
        {
            return "";
        }

        return splitAdress[0];

    }

    private Integer getAppTierId() throws PssInternalException
    {
        // Each of the four first-link accessors runs this check, so an empty list raises
        // InfraException instead of an index error.
        sanityTestEnvLinks();

        return m_environmentLinks.get(0).getAppTierId();
    }

    private String getAppTierName() throws PssInternalException
    {
        sanityTestEnvLinks();

        return m_environmentLinks.get(0).getAppTierName();
    }

    private Integer getEnvironmentId() throws PssInternalException
    {
        sanityTestEnvLinks();

        return m_environmentLinks.get(0).getEnvironmentId();
    }

    private String getEnvironmentName() throws PssInternalException
    {
        sanityTestEnvLinks();

        return m_environmentLinks.get(0).getEnvironmentName();
    }

    private void sanityTestEnvLinks() throws InfraException
    {
        // Guard for the first-link accessors; the exception it throws carries a message but no
        // cause.
        if(m_environmentLinks.size() > 0)
        {
            return;
        }

        throw new InfraException(null, "Instance must be assigned to an Environment");
    }


    private String getSybaseApptierId() throws PssInternalException
    {
        // Only for the Sybase replication server technology: loads the first link's environment,
        // walks its app tiers in sorted order and returns the id of the first Sybase tier as text,
        // or "" if there is none. Other technologies get "" without any database access. A
        // replication server with no links throws InfraException.
        if(m_technologyCode.equals(new TechnologyCodeSybaseReplicationServer().getCode()))
        {
            if (m_environmentLinks.size() > 0)
            {
                DbEnvironment environment = DbEnvironment.loadById(m_environmentLinks.get(0).getEnvironmentId(), true);
                DbAppTiers apptiers = environment.getAppTiersSorted();

                for (DbAppTier apptier : apptiers)
                {
                    if (apptier.getTechnology().getCode().equals(new TechnologyCodeSybase().getCode()))
                    {
                        return String.valueOf(apptier.getId());
                    }
                }

                return "";

            }

            throw new InfraException(new Exception(""), "Instance must be assigned to an Environment");
        }

        return "";
    }




    public String getInstanceName()
    {
        return m_name;
    }

    public String getInstanceServerName()
    {
      return m_serverName;
    }

    public String getProxyName()
    {
        return m_proxyName;
    }

    public String getTechnologyCode()
    {
        return m_technologyCode;
    }


    public String getTechnologyName()
    {
        return m_technologyName;
    }

    /**
     * True when pending action items name this instance.
     */
    public boolean hasActionItems()
    {
        // Also true for blocking items, since both codes differ from ACTION_ITEMS_EMPTY.
        return !ACTION_ITEMS_EMPTY.equals(m_actionItems);
    }

    public boolean isMonitored()
    {
        return m_isMonitored;
    }

    public int getProxyId()
    {
      // The proxy id is stored as column text and parsed on each call, so a missing or non-numeric
      // value raises NumberFormatException.
      return Integer.parseInt(m_proxyId);
    }

    public int getId()
    {
        return m_id;
    }

    public static int getInstanceId(HashMap<String, String> columns) throws PssInternalException
    {
        // Reads INSTANCE_ID through DbField, which is the same id the constructor stores.
        return (new DbField(columns.get(INSTANCE_ID))).getInteger();
    }

    public static int getInstanceId(Element request) throws PssInternalException
    {
        // The request must have an INSTANCE_ID child holding a decimal integer.
        return Integer.parseInt(request.getChildText(INSTANCE_ID));
    }

    public EnvironmentsLinks getEnvironmentLinks()
    {
      // Returns the field itself, so changes made by callers alter this instance's links and the
      // first link it reports.
      return m_environmentLinks;
    }



    public Parameters getAddtionalParameters()
    {
        // The same object that was passed to the constructor; it may be null.
        return m_additionalParameters;
    }

    public int compareTo(I3Instance instance)
    {
        // Ascending by id; for example, comparing id 3 with id 7 gives a negative result.
        return m_id - instance.m_id;
    }

    public boolean equals(Object object)
    {
        return object instanceof I3Instance && equals((I3Instance) object);
    }

    public boolean equals(I3Instance instance)
    {
        // Only the id is compared
        return m_id == instance.m_id;
    }

    public int hashCode()
    {
        // Returns the id, so instances that are equal by id share a hash code.
        return m_id;
    }

    public String toString()
    {
        // For example, technology code X, id 12 and name db1 give "X 12:db1".
        return m_technologyCode + " " + m_id +  ":" + m_name;
    }

    public boolean connectedToApptier(String apptierId)
    {
        // True when any link's app tier id equals apptierId parsed as a decimal integer. The
        // string is parsed inside the loop, so with no links it is never parsed and the result is
        // false.
        for (EnvironmentLink apptier : m_environmentLinks)
        {
             if (apptier.getAppTierId() == Integer.parseInt(apptierId))
             {
                return true;
             }
        }
        return false;
    }

    public boolean isPartOfEnvironment(int environmentId)
    {
    	// False for an instance with no links; otherwise true as soon as one link belongs to
    	// environmentId.
    	for (EnvironmentLink environment : m_environmentLinks)
        {
             if (environment.getEnvironmentId() == environmentId)
             {
                return true;
             }
        }
        return false;
    }

    @Override
    public Parameters getParameters(Object object) throws PssInternalException
    {
        // Builds the flat parameter set used by print and toXml; the argument is ignored. The
        // technology name and the proxy name each go out under two keys, and the free texts are
        // XML-encoded. The first link supplies the app tier and environment keys, so this throws
        // InfraException when there are no links.
        Parameters parameters = new Parameters();

        parameters.setParameter(INSTANCE_ID,          m_id);

        parameters.setParameter(INSTANCE_ID_IN_PROXY, m_idInProxy);

        parameters.setParameter(INSTANCE_NAME,        m_name);

        parameters.setParameter(INSTANCE_SERVER_NAME, m_serverName);

        parameters.setParameter(INSTANCE_SERVER_ID,   m_serverId);

        parameters.setParameter(ENVIRONMENT_LINKS, m_environmentLinks.getDisplayEnvironmentLinks());

        parameters.setParameter(TECHNOLOGY_CODE, m_technologyCode);
        parameters.setParameter("INSTANCE_TECHNOLOGY_NAME", m_technologyName);
        parameters.setParameter(TECHNOLOGY_NAME, m_technologyName);
        parameters.setParameter(TECHNOLOGY_TYPE, m_technologyType);

        parameters.setParameter(ACTION_ITEMS, m_actionItems);

        parameters.setParameter(EDIT_ALLOWED, m_isMonitored);

        parameters.setParameter(PROXY_ID,   m_proxyId);

        parameters.setParameter(PROXY_NAME, m_proxyName);

        parameters.setParameter("INSTANCE_PROXY_NAME", m_proxyName);

        parameters.setParameter(INSTANCE_CRITICALITY, m_criticality);

        Criticality criticality = Criticality.produce(m_criticality);
        parameters.setParameter(INSTANCE_CRITICALITY + "_ICON", criticality.getResourceText(m_uiLanguage));

        parameters.setParameter(INSTANCE_FREE_TEXT1, XMLUtility.xmlEncoder(m_free_text1));

        parameters.setParameter(INSTANCE_FREE_TEXT2, XMLUtility.xmlEncoder(m_free_text2));

        parameters.setParameter(INSTANCE_FREE_TEXT3, XMLUtility.xmlEncoder(m_free_text3));

        parameters.setParameter(INSTANCE_FREE_TEXT4, XMLUtility.xmlEncoder(m_free_text4));

        parameters.setParameter(INSTANCE_MONITORED, m_isMonitored);

        parameters.setParameter(ACTIVE_ICON, ((m_isMonitored)?(ACTIVE):(NOT_ACTIVE)));

        // The additional parameters are merged before the app tier, environment, launch menu and
        // proxy GUI keys are set.
        if (m_additionalParameters != null)
        {
          parameters.setParameters(m_additionalParameters);
        }

        parameters.setParameter("INSTANCE_APPTIER_ID", getAppTierId().intValue());

        parameters.setParameter("INSTANCE_APPTIER_NAME", getAppTierName());

        // Collects distinct non-null app tier ids in link order; for example, links with tiers 5,
        // 7 and 5 plus one link without a tier give "5, 7".
        LinkedHashSet<String> appTiers = new LinkedHashSet<String>();
        for (EnvironmentLink link : m_environmentLinks)
        {
            if (link.getAppTierId() != null)
            {
                appTiers.add(link.getAppTierId().toString());
            }
        }
        parameters.setParameter("APPTIERS_IDS", String.join(", ", appTiers));

        parameters.setParameter("INSTANCE_ENV_ID", getEnvironmentId().intValue());

        parameters.setParameter("INSTANCE_ENV_NAME", getEnvironmentName());

        parameters.setParameter("INSTANCE_LAUNCH_MENU", "");

        parameters.setParameter(PROXY_GUI_URL,                     m_proxyGuiUrl);

        // These three helpers follow the same splitting rules as the URL-taking versions, applied
        // to the stored proxy GUI URL.
        parameters.setParameter("INSTANCE_PROXY_GUI_PROTOCOL", getProxyGuiProtocol());

        parameters.setParameter("INSTANCE_PROXY_GUI_HOST",     getProxyGuiHost());

        parameters.setParameter("INSTANCE_PROXY_GUI_PORT",     getProxyGuiPort());

        return parameters;
    }

    private String getProxyGuiHost()
    {
        if(m_proxyGuiUrl!= null)
        {
            String [] splitUrl = m_proxyGuiUrl.split("//");
            if(splitUrl.length != 2)
            {
                return "";
            }

            String [] splitAdress = splitUrl[1].split(":");
            if(splitAdress.length == 0)
            {
                return "";
            }
            return splitAdress[0];
        }
        return "";
    }

    private String getProxyGuiPort()
    {
        if (m_proxyGuiUrl == null)
        {
            return "";
        }

        String[] splitUrl = m_proxyGuiUrl.split("//");
        if (splitUrl.length != 2)
        {
            return "";
        }

        String[] splitAdress = splitUrl[1].split(":");
        if (splitAdress.length != 2)
        {
            return "";
        }
        return splitAdress[1];
    }


    private String getProxyGuiProtocol()
    {
        if (m_proxyGuiUrl == null)
        {
            return "";
        }

        String [] splitUrl = m_proxyGuiUrl.split("//");
        if(splitUrl.length == 0)
        {
            return "";
        }

        String [] splitAdress = splitUrl[0].split(":");
        if(splitAdress.length == 0)
        {
            return "";
        }

        return splitAdress[0];

    }

    public boolean isTemplateInstance() throws PssInternalException
    {
        // Delegates with this instance's name and technology code, so the registry setting is read
        // on every call.
        return I3Instance.isTemplateInstance(m_name, m_technologyCode);
    }

    public static boolean isTemplateInstance(String instanceName, String technologyCode) throws PssInternalException
    {
        // Returns true only when show-cluster-template is off, the name ends with _TEMPLATE and
        // the technology is web or J2EE. For example, APP_TEMPLATE with the web code gives true,
        // while the same name with any other code, or with the setting on, gives false.
        boolean toShowClusterTemplates = SetupRegistrySettings.getInstance().getSettingBoolean("show-cluster-template");
        if (toShowClusterTemplates)
        {
            return false;
        }

        if(!instanceName.endsWith("_TEMPLATE"))
        {
            return false;
        }


        if( !(RegisteredProductWeb.TECHNOLOGY_WEB.equals(technologyCode) || RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(technologyCode)))
        {
            return false;
        }

        return true;
    }
}
