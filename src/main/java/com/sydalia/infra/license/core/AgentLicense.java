/*
 * Represents one required license for one agent on a server and resolves whether an applied
 * license covers it. The constructor runs setData, which builds a Server and a LicenseInformation
 * from the required row, replaces its dates and encrypted fields with those of the first applied
 * license that LC.checkValid accepts, then derives a LicenseStatus from the expiration date,
 * translates names into the user's language and fills a field map. After construction
 * getFieldValue serves that map to list filters, while listLicense and listLicenseForUiReport
 * render the same data as XML rows.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.license.LC;
import com.sydalia.shared.util.license.LCServerData;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This class keeps all the data and functionality for a single (row) license
 *
 */
public class AgentLicense
{
    // License constants
    private final static String KEY                           = "KEY";
    /**
     * Keys into m_licenseData and tag names in listLicense; the values under these name keys are
     * translated text, not codes.
     */
    public final static String  PRODUCT_NAME                  = "PRODUCT_NAME";
    
    private final static String INSTALLATION_NAME             = "INSTALLATION_NAME";
    private final static String FEATURE_NAME                  = "FEATURE_NAME";
    private final static String LICENSE_STATUS                = "LICENSE_STATUS";
    
    /**
     * Column names read from the required row in setData to build the Server.
     */
    private final static String SERVER_OS                     = "SERVER_OS";
    private final static String SERVER_FLAVOR                 = "SERVER_FLAVOR";
    private final static String SERVER_MODEL                  = "SERVER_MODEL";
    private final static String SERVER_CPUS                   = "SERVER_CPUS";
    
    /**
     * Column names read from the required row in setData; the proxy name key is reused as map key
     * and XML tag.
     */
    public static final String SERVER_PROXY_NAME              = "PROXY_NAME";
    public static final String SERVER_PROXY_ID                = "PROXY_ID";
    /**
     * Prefix of the resource key used to translate a feature; setTranslations appends the feature
     * to it, and LicenseFeature returns it as its resource prefix.
     */
    public final static String RES_FEATURE_CODE               = "IN_LICENSE_FEATURE_CODE_";

    /**
     * Filled once by buildMap, keyed by the constants above and LicenseInformation's DB_ names; it
     * is the only source for getFieldValue.
     */
    private Hashtable<String, String> m_licenseData;

    private LicenseInformation m_licenseInformation;
    private LicenseStatus      m_licenseStatus;

    private String       m_productName; // Translated
    private String       m_installationName; // Translated
    private String       m_licenseFeatureName; // Translated

    /**
     * Constructor
     * @param requiredLicenseRow the license row required for the agent
     * @param appliedLicenses all the licenses applied to the agents
     * @param userLanguage language of the user that requested the licenses
     */
    public AgentLicense(HashMap<String, String> requiredLicenseRow, LinkedList<HashMap<String, String>> appliedLicenses, UiLanguage userLanguage) throws PssInternalException
    {
        setData(requiredLicenseRow, appliedLicenses, userLanguage);
    }

    /**
     * Initialize the agent license object with data fetched from multiple sources
     */
    private void setData(HashMap<String, String> requiredLicenseRow, LinkedList<HashMap<String, String>> appliedLicenses, UiLanguage userLanguage) throws PssInternalException
    {
    	String serverName = requiredLicenseRow.get(LicenseInformation.DB_SERVER_NAME);
    	String serverOs = requiredLicenseRow.get(SERVER_OS);
    	String serverFlavor = requiredLicenseRow.get(SERVER_FLAVOR);
    	String serverCpus = requiredLicenseRow.get(SERVER_CPUS);
    	String serverModel = requiredLicenseRow.get(SERVER_MODEL);
    	String serverProxyName = requiredLicenseRow.get(SERVER_PROXY_NAME);
    	// The proxy id must be a decimal integer string; a missing or non-numeric value makes
    	// Integer.parseInt throw NumberFormatException and no license object is built.
    	int proxyId = Integer.parseInt(requiredLicenseRow.get(SERVER_PROXY_ID));
    	Server serverDetails = new Server(serverName,  serverFlavor, serverOs, serverCpus, serverModel, serverProxyName, proxyId);
    	
    	// Codes, dates and encrypted fields start as taken from the required row;
    	// seekAndSetLicense then overwrites the dates and encrypted fields.
    	m_licenseInformation = new LicenseInformation(serverDetails, requiredLicenseRow);

        // Seek for a matching license for the agent
        seekAndSetLicense(appliedLicenses);
        // The status must be built after seekAndSetLicense, because it reads the expiration date
        // the search just set; with no match that date is the empty string.
        m_licenseStatus = new LicenseStatus(m_licenseInformation.getExpirationDate(), userLanguage);
        // Translations and then the map come last, since buildMap copies the translated names and
        // the status description.
        setTranslations(userLanguage);

        // Build the data structure
        buildMap();
    }

    public String getProxyAlias()
    {
        return m_licenseInformation.getServerProxyName();
    }

    public int getProxyId()
    {
        return m_licenseInformation.getServerProxyId();
    }

    public String getServerName()
    {
        return m_licenseInformation.getServerName();
    }

    /**
     * Find the right license
     */
    private void seekAndSetLicense(LinkedList<HashMap<String, String>> appliedLicenses) throws PssInternalException
    {
        // The first license that matches wins, so the order of appliedLicenses decides which one
        // is used when several match; an empty list falls straight through to the reset with four
        // empty strings.
        for (HashMap<String, String> currentLicense : appliedLicenses)
        {
            if (licenseMatches(currentLicense))
            {
                m_licenseInformation.setLicenseInformation(currentLicense.get(LicenseInformation.DB_FROM_DATE),
                                                           currentLicense.get(LicenseInformation.DB_EXPIRATION_DATE),
                                                           currentLicense.get(LicenseInformation.DB_ENCRYPTED_LICENSE_FEATURE),
                                                           currentLicense.get(LicenseInformation.DB_ENCRYPTED_AGENT_DETAILS));
                return;
            }
        }

        // No matching license was detected - reset the results
        m_licenseInformation.setLicenseInformation("", "", "", "");
    }

    /**
     * Check if the license matches the agent (decrypt / calc keys etc...)
     */
    private boolean licenseMatches(HashMap<String, String> license) throws PssInternalException
    {
        // Matching is delegated to LC.checkValid, which receives both encrypted strings of the
        // applied license along with this agent's product, installation and feature codes and its
        // server data.
        LCServerData serverData = m_licenseInformation.getServerDetails().toLCServerData();
        return LC.checkValid(license.get(LicenseInformation.DB_ENCRYPTED_AGENT_DETAILS),
                             license.get(LicenseInformation.DB_ENCRYPTED_LICENSE_FEATURE),
                             m_licenseInformation.getProductCode().getCode(),
                             m_licenseInformation.getInstallationCode().getCode(),
                             m_licenseInformation.getFeatureCode().getCode(),
                             serverData);
    }

    /**
     * Translate the required fields
     */
    private void setTranslations(UiLanguage userLanguage) throws PssInternalException
    {
        m_productName = m_licenseInformation.getProductCode().getResourceText(userLanguage);
        m_installationName = m_licenseInformation.getInstallationCode().getResourceText(userLanguage);
        m_licenseFeatureName = translate(RES_FEATURE_CODE + m_licenseInformation.getFeatureCode(), userLanguage);
    }

    private String translate(String code, UiLanguage userLanguage) throws PssInternalException
    {
        // A null or empty key yields "" with no resource lookup; otherwise getConstantSafe looks
        // the key up in a UiMessageConstants built for the user's language.
        if ((code == null) || (code.equals("")))
            return "";

        UiMessageConstants messageConstants = new UiMessageConstants(userLanguage);
        return messageConstants.getConstantSafe(code);
    }

    /**
     * Store all the data in a Hash table
     */
    private void buildMap()
    {
        // Hashtable rejects null values with a NullPointerException, so each value read below must
        // be non-null for the map to build.
        m_licenseData = new Hashtable<String, String>();
        m_licenseData.put(KEY, m_licenseInformation.getKey());
        m_licenseData.put(LicenseInformation.DB_SERVER_NAME, getServerName());
        m_licenseData.put(AgentLicense.SERVER_PROXY_NAME, getProxyAlias());
        m_licenseData.put(LicenseInformation.DB_PRODUCT_CODE, m_licenseInformation.getProductCode().getCode());
        m_licenseData.put(LicenseInformation.DB_INSTALLATION_CODE, m_licenseInformation.getInstallationCode().getCode());
        m_licenseData.put(LicenseInformation.DB_ENCRYPTED_AGENT_DETAILS, m_licenseInformation.getEncryptedAgentDetails());
        m_licenseData.put(LicenseInformation.DB_LICENSE_FEATURE_CODE, m_licenseInformation.getFeatureCode().getCode());
        m_licenseData.put(LicenseInformation.DB_EXPIRATION_DATE, m_licenseInformation.getExpirationDate());
        m_licenseData.put(LicenseInformation.DB_FROM_DATE, m_licenseInformation.getFromDate());
        m_licenseData.put(LicenseInformation.DB_ENCRYPTED_LICENSE_FEATURE, m_licenseInformation.getEncryptedLicenseFeature());
        // The translated names pass through LicenseRow.getData before storage, whereas listLicense
        // writes them as they are.
        m_licenseData.put(PRODUCT_NAME, LicenseRow.getData(m_productName));
        m_licenseData.put(INSTALLATION_NAME, LicenseRow.getData(m_installationName));
        m_licenseData.put(FEATURE_NAME, LicenseRow.getData(m_licenseFeatureName));
        m_licenseData.put(LICENSE_STATUS, m_licenseStatus.getLicenseStatusDescription());
    }

    /**
     * Get the agent license data
     */
    public String getKey()
    {
        return m_licenseInformation.getKey();
    }

    public boolean isValid()
    {
        return m_licenseStatus.valid();
    }

    public boolean isAboutToExpire()
    {
        return m_licenseStatus.aboutToExpire();
    }

    /**
     * Live list for an agent license
     */
    public String getFieldValue(String fieldName)
    {
        // A null or empty name returns ""; a name that buildMap did not store returns null from
        // the Hashtable.
        if ((fieldName == null) || (fieldName.equals("")))
            return "";

        return m_licenseData.get(fieldName);
    }

    /**
     * Compares the stored product code to the given one by Code equality.
     */
    public boolean isMatch(ProductCode productCode)
    {
        if (m_licenseInformation.getProductCode().equals(productCode))
            return true;
        return false;
    }

    /**
     * Here the argument is the receiver of equals, the reverse of the product overload above.
     */
    public boolean isMatch(InstallationCode installationCode)
    {
        if (installationCode.equals(m_licenseInformation.getInstallationCode()))
            return true;
        return false;
    }

    public ProductCode getProductCode()
    {
        return m_licenseInformation.getProductCode();
    }

    public InstallationCode getInstallationCode()
    {
        return m_licenseInformation.getInstallationCode();
    }

    public LicenseFeature getFeatureCode()
    {
        return m_licenseInformation.getFeatureCode();
    }

    /**
     * List the agent license as an XML row
     */
    public void listLicense(PrintStream output)
    {
        // Builds one self-contained row element in a buffer and prints it as a single line, mixing
        // translated names and the status description with the product, installation and feature
        // codes and the expiration date.
        StringBuffer buffer = new StringBuffer();

        buffer.append(XmlStreamWriter.getXmlTagStart("row", null));
        buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_SERVER_NAME, getServerName(), null, false));
        buffer.append(XmlStreamWriter.getXmlElement(SERVER_PROXY_NAME, getProxyAlias(), null, false));
        buffer.append(XmlStreamWriter.getXmlElement(PRODUCT_NAME, m_productName, null, false));
        buffer.append(XmlStreamWriter.getXmlElement(INSTALLATION_NAME, m_installationName, null, false));
        buffer.append(XmlStreamWriter.getXmlElement(FEATURE_NAME, m_licenseFeatureName, null, false));
        buffer.append(XmlStreamWriter.getXmlElement(LICENSE_STATUS, m_licenseStatus.getLicenseStatusDescription(), null, false));
        buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_PRODUCT_CODE, m_licenseInformation.getProductCode(), null));
        buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_INSTALLATION_CODE, m_licenseInformation.getInstallationCode(), null));
        buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_LICENSE_FEATURE_CODE, m_licenseInformation.getFeatureCode(), null));
        buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_EXPIRATION_DATE, m_licenseInformation.getExpirationDate(), null, false));
        buffer.append(XmlStreamWriter.getXmlTagEnd("row"));

        output.println(buffer.toString());
    }
    
    /**
     * Create the agent row for the UI report
     * @return report row per agent
     */
    public Element listLicenseForUiReport()
    {
    	// Unlike listLicense, this row carries only codes and the status indicator, the latter
    	// under the tag ABOUT_TO_EXPIRE; each new Element has no parent, so detach returns it
    	// unchanged before it is added.
    	Element row = new Element("row");
    	Element content = new Element("AGENT_TYPE"); 
		content.setText(m_licenseInformation.getInstallationCode().getCode());
		row.addContent(content.detach()); 
		
		content = new Element("FEATURE");
		content.setText(m_licenseInformation.getFeatureCode().getCode());
		row.addContent(content.detach());
		
		content = new Element("PRODUCT");
		content.setText(m_licenseInformation.getProductCode().getCode());
		row.addContent(content.detach());
		
		content = new Element("ABOUT_TO_EXPIRE");
		content.setText(m_licenseStatus.getStatusIndicator());
		row.addContent(content.detach());
		
    	return row;
    }
    
    /**
     * Does the agent license expire within the threshold?
     * @param threshold - expiration threshold
     * @return true if it expires
     */
	public boolean expires(int threshold) throws PssInternalException
	{
		// Delegates to LicenseStatus, which was built from the expiration date settled in setData.
		return m_licenseStatus.expires(threshold);
	}
	
    /**
     * Days to expire
     * @return number days to expire
     */
	public int daysToExpire() throws PssInternalException
	{
		return m_licenseStatus.daysToExpire();
	}
	
	public String getStatusIndicator()
	{
		return m_licenseStatus.getStatusIndicator();
	}
	
	public boolean isExpired()
	{
		// E and N_L are the indicator values tested for expired and unlicensed; any other
		// indicator makes both methods return false.
		if (getStatusIndicator().equals("E"))
			return true;
		return false;
	}
	
	public boolean isNotLicensed()
	{
		if (getStatusIndicator().equals("N_L"))
			return true;
		return false;
	}
}
