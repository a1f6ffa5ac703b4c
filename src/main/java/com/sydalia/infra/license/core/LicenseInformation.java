/*
 * Holds the identity and license data of one agent license: server, feature, product and
 * installation codes, validity dates and two encrypted strings. It is built either from a database
 * row map or from an XML element, both read through getColumnValue so absent columns become empty
 * strings, and both go through setAgentInformation, which resolves the codes and composes the key.
 * AgentLicense later overwrites the dates and encrypted strings with setLicenseInformation, and
 * isValid checks a license by decrypting both strings and counting their fields.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This class hold all the information retrieved for a specific license.
 */

public class LicenseInformation 
{
	// License constants
	public final static String DB_SERVER_NAME                 = "SERVER_NAME";
	
	/**
	 * Column names for the map constructor; the XML_ names below are the matching child element
	 * names for the Element constructor.
	 */
	public final static String DB_PRODUCT_CODE 		  	      = "PRODUCT_CODE";
	public final static String DB_INSTALLATION_CODE	          = "INSTALLATION_CODE";
	public final static String DB_ENCRYPTED_AGENT_DETAILS     = "ENCRYPTED_AGENT_DETAILS";
	public final static String DB_LICENSE_FEATURE_CODE        = "FEATURE_CODE";
	public final static String DB_EXPIRATION_DATE             = "EXPIRATION_DATE";
	public final static String DB_FROM_DATE                   = "FROM_DATE";
	public final static String DB_ENCRYPTED_LICENSE_FEATURE   = "ENCRYPTED_LICENSE_FEATURE";
	
	public final static String XML_DUMMY_FEATURE_ID           = "feature-id";
	
	public final static String XML_SERVER_NAME                = "server";

	public final static String XML_PRODUCT_CODE               = "product";
	public final static String XML_INSTALLATION_CODE          = "installation";
	public final static String XML_ENCRYPTED_AGENT_DETAILS    = "license";
	
	public final static String XML_FEATURE_CODE               = "feature-code";
	public final static String XML_FROM_DATE                  = "from-date";
    public final static String XML_EXPIRATION_DATE            = "expiration-date";
    public final static String XML_ENCRYPTED_FEATURE_DETAILS  = "feature-license";

    
	public final static String XML_DUMMY_AGENT_ID             = "id";
	
	/**
	 * isValid splits each decrypted string on this delimiter and requires exactly these counts:
	 * seven fields in the agent details and four in the license feature.
	 */
	public static final String LICENSE_DELIMITER              = ";";
	public static final int LICENSE_AGENT_DETAILS_ELEMENTS_COUNT    = 7;
	public static final int LICENSE_FEATURE_ELEMENTS_COUNT          = 4;
	
	// class members
	private Server m_serverDetails;
	/**
	 * Left null when the row gives "*" for the feature; m_productCode and m_installationCode
	 * follow the same rule.
	 */
	private LicenseFeature m_feature; // Feature
	
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	private String m_expirationDate;
	private String m_fromDate;
	private String m_encryptedLicenseFeature;
	private String m_encryptedAgentDetails;
	/**
	 * Built once in setAgentInformation and not touched by setLicenseInformation.
	 */
	private String m_licenseKey;

	/**
	 * Build the license information from a database row.
	 */
    public LicenseInformation(Server serverDetails, HashMap<String, String> licenseRow) throws PssInternalException
    {
        setAgentInformation(serverDetails, getColumnValue(licenseRow, DB_LICENSE_FEATURE_CODE),
                                               getColumnValue(licenseRow, DB_PRODUCT_CODE),
                                               getColumnValue(licenseRow, DB_INSTALLATION_CODE));

        // Unlike the codes, these four fields are plain strings kept as read, possibly empty.
        m_fromDate = getColumnValue(licenseRow, DB_FROM_DATE);
        m_expirationDate = getColumnValue(licenseRow, DB_EXPIRATION_DATE);
        m_encryptedLicenseFeature = getColumnValue(licenseRow, DB_ENCRYPTED_LICENSE_FEATURE);
        m_encryptedAgentDetails = getColumnValue(licenseRow, DB_ENCRYPTED_AGENT_DETAILS);
    }

	
	
	/**
	 * Build the license information from an XML element.
	 */
    public LicenseInformation(Server serverDetails, Element licenseRow) throws PssInternalException
    {
        setAgentInformation(serverDetails, getColumnValue(licenseRow, XML_FEATURE_CODE),
                                               getColumnValue(licenseRow, XML_PRODUCT_CODE),
                                               getColumnValue(licenseRow, XML_INSTALLATION_CODE));

        m_fromDate = getColumnValue(licenseRow, XML_FROM_DATE);
        m_expirationDate = getColumnValue(licenseRow, XML_EXPIRATION_DATE);
        m_encryptedLicenseFeature = getColumnValue(licenseRow, XML_ENCRYPTED_FEATURE_DETAILS);
        m_encryptedAgentDetails = getColumnValue(licenseRow, XML_ENCRYPTED_AGENT_DETAILS);
    }

    
    /**
     * Verify that all the key information is valid
     */
    public void verifyLicense() throws PssInternalException
    {
        // A valid license returns quietly; otherwise an InfraException carrying a UI message is
        // thrown, so the failure surfaces as an exception rather than a boolean.
        if (isValid())
            return;

        // The license is not valid because of some failure in the key decryption
        UiMessage message = new UiMessage(11260);
        InfraException exception = new InfraException(message);
        throw exception;
    }
	
	/**
	 * Check if the license fields are valid by the number of records
	 * expected in the encrypted agent details and license feature
	 */
	public boolean isValid() throws PssInternalException
	{
		// Strings shorter than two characters are rejected before any decryption; the empty
		// strings set when no applied license matched end here with false.
		if (m_encryptedAgentDetails.length() < 2)
			return false;
		
		I3Encrypt encrypt = new I3Encrypt();
		String agentDetails = encrypt.decrypt(m_encryptedAgentDetails);
		// StringTokenizer skips empty tokens, so "a;;b" counts as two fields and a trailing
		// delimiter adds none; the agent details need exactly seven non-empty fields.
		StringTokenizer tokenizer = new StringTokenizer(agentDetails, LICENSE_DELIMITER);
		if (tokenizer.countTokens() != LICENSE_AGENT_DETAILS_ELEMENTS_COUNT)
			return false;
		
		
		// The feature string is decrypted only once the agent details pass, and must yield exactly
		// four fields.
		String licenseFeature = encrypt.decrypt(m_encryptedLicenseFeature);
		tokenizer = new StringTokenizer(licenseFeature, LICENSE_DELIMITER);
		if (tokenizer.countTokens() != LICENSE_FEATURE_ELEMENTS_COUNT)
			return false;
		
		return true;
	}
	
	/**
	 * Extract license key value from table row or Xml element
	 */
	private String getColumnValue(Object row, String columnName)
	{
	    // Any row that is neither an Element nor a HashMap, and any absent column, yields "", so
	    // callers never receive null.
	    String columnValue = null;
	    
	    if (row instanceof Element)
	    {
	        // JDOM's getChildText returns null when no child has this name, which the check below
	        // turns into "".
	        columnValue = ((Element)row).getChildText(columnName);
	    }
	    else if (row instanceof HashMap)
	    {
	        columnValue = (String)((HashMap)row).get(columnName);
	    }
	    
	    if (columnValue == null)
	        columnValue = "";
	    
	    return columnValue;
	}
	
	private void setAgentInformation(Server serverDetails, String featureCode, String productCode, String installationCode) throws PssInternalException
	{
		RegisteredProducts products = RegisteredProducts.getInstance();
		
	    m_serverDetails = serverDetails;
	    
	    // A "*" value is a wildcard kept as a null field rather than resolved; other values are
	    // resolved through LicenseFeature.produce or the RegisteredProducts singleton.
	    if (!featureCode.equals("*"))
	        m_feature = LicenseFeature.produce(featureCode);

		if (!productCode.equals("*"))
		    m_productCode = products.produceProduct(productCode); 

		if (!installationCode.equals("*"))
		    m_installationCode = products.produceInstallationDynamic(installationCode);

		// The key joins the server name and the LicenseRow.getData forms of product, installation
		// and feature with underscores, so a server named srv1 gives a key beginning "srv1_"; it
		// depends only on server and codes, never on dates.
		m_licenseKey = m_serverDetails.getServerName() + "_" + 
		               LicenseRow.getData(m_productCode) + "_" + 
		               LicenseRow.getData(m_installationCode) + "_" + 
		               LicenseRow.getData(m_feature);
	}
	
	/**
	 * Replaces only the dates and encrypted strings; server, codes and key stay as constructed.
	 * AgentLicense passes four empty strings when no applied license matches.
	 */
	public void setLicenseInformation(String fromDate, 
	                                  String expirationDate, 
	                                  String encryptedLicenseFeature, 
	                                  String encryptedAgentDetails)
	{
		m_fromDate = fromDate;
        m_expirationDate = expirationDate; 
        m_encryptedLicenseFeature = encryptedLicenseFeature;
        m_encryptedAgentDetails = encryptedAgentDetails;
	}
	
	public ProductCode getProductCode()
	{
		return m_productCode;
	}

    public InstallationCode getInstallationCode()
    {
        return m_installationCode;
    }
	
	public LicenseFeature getFeatureCode()
	{
		return m_feature;
	}

	public String getServerName()
	{
		return m_serverDetails.getServerName();
	}
	
	public String getServerProxyName()
	{
		return m_serverDetails.getProxyAlias();
	}
	
	public Server getServerDetails()
	{
	    return m_serverDetails;
	}

	public String getKey()
	{
		return m_licenseKey;
	}

	public String getExpirationDate()
	{
		return m_expirationDate;
	}
	
	public String getFromDate()
	{
		return m_fromDate;
	}
	
	public String getEncryptedLicenseFeature()
	{
		return m_encryptedLicenseFeature;
	}
	
	public String getEncryptedAgentDetails()
	{
		return m_encryptedAgentDetails;
	}

	public String toString()
	{
		// Joins key, server name, codes, dates and both encrypted strings in braces with commas; a
		// null code prints as "null" through string concatenation.
		String licenseInformation = " {" + m_licenseKey + 
									"," + m_serverDetails.getServerName() +
									"," + m_productCode + 
									"," + m_installationCode +
									"," + m_feature + 
									"," + m_fromDate +
									"," + m_expirationDate +
									"," + m_encryptedAgentDetails +
									"," + m_encryptedLicenseFeature +
									"} ";
		
		return licenseInformation;
	}



    public int getServerProxyId()
    {
        return m_serverDetails.getProxyId();
    }
}
