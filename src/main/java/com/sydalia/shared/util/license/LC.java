package com.sydalia.shared.util.license;

import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.shared.util.StringTokenizerExtension;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.lm.LCLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class is used for product validations.
 * This is a wrapper which only the module that needs to be validated knows about
 * The checks being made here are:
 * 		- checking arguments
 * 		- check the INFRA db for extra checkups over the license
 * 		- checking product license (wheter the installation is licensed for this product)
 * 		- checking feature license (wheter the installation is licensed for this feature)
 * 		- checking license expiration date
 */
public class LC {
	private static final String ELEMENT_LICENSE = "license";
	private static final String ELEMENT_PRODUCT = "product";
	private static final String ELEMENT_FEATURE = "feature";
	private static final String ELEMENT_INSTALLATION = "installation";
	private static final String ELEMENT_EXPIRES = "expires";
	private static final String ELEMENT_SERVER_LIC = "server-license";
	private static final String ELEMENT_FEATURE_LIC = "feature-license";
	private static final String ALL_DATA_VALID = "*";
	private static final String DATA_DELIMITER = ";";

	/**
	 * Shared by every instance and thread. Once set, getFromDB returns before querying the
	 * database, so no later license is loaded.
	 */
	public static volatile boolean m_licenseCorruption = false;

	/**
	 * product code
	 */
	private String		m_productCode;
	/**
	 * installation code
	 */
	private String		m_installationCode;
	/**
	 * feature code
	 */
	private String		m_featureCode;
	/**
	 * server data - where this module is presently running
	 */
	private LCServerData	m_server;
	
	/**
	 * license expiration date
	 */
	private Date		m_expires = null;
	
	/**
	 * encrypted license strings
	 */
	private String 		m_serverLicense = null;
	private String 		m_featureLicense = null;

	/**
	 * whether the license was found valid; stays false on any failure
	 * (e.g. expired license, no db, missing configuration)
	 */
	private boolean		valid = false;

	/**
	 * Creates a new LC object with given attributes:
	 * @param product the product's code
	 * @param installation the installation code
	 * @param feature the feature code
	 * @param serverName the name of the installation's server
	 * @throws PssInternalException 
	 */
	public LC(String product, String installation, String feature, String serverName) throws PssInternalException {
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;

		// Null or empty server names are rejected here. The other constructors do not check their
		// server argument.
		if (serverName == null || serverName.length()==0)
			throw new InfraException(null, "server name must be a valid string");
				
		m_server = new LCServerData(serverName); 
	}
	
	/**
	 * Creates a new LC object with given attributes, including server name and parameters
	 * @param product the product's code
	 * @param installation the installation code
	 * @param feature the feature code
	 * @param theServer the server details object
	 * @throws PssInternalException 
	 */
	public LC(String product, String installation, String feature, LCServerData theServer) throws PssInternalException {
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		m_server = theServer;
	}

	/**
	 * Creates a new LC object with given attributes, local server name to be added
	 * @param product the product's code
	 * @param installation the installation code
	 * @param feature the feature code
	 * @throws PssInternalException 
	 */
	public LC(String product, String installation, String feature) throws PssInternalException {
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		m_server = new LCServerData(new SiteConfigParms().getLocalName());
	}
	
	/**
	 * loads the attributes from a license document.
	 * @param doc the license document
	 * @throws PssInternalException 
	 */
	public LC(Document doc) throws PssInternalException {
		Element main = doc.getRootElement();
		
		m_productCode = LCUtils.getSubElementText(main, ELEMENT_PRODUCT);
		m_installationCode = LCUtils.getSubElementText(main, ELEMENT_INSTALLATION);
		m_featureCode = LCUtils.getSubElementText(main, ELEMENT_FEATURE);
		
		Element server = main.getChild("server-data");
		m_server = new LCServerData(server);
		
		Element expiresE = main.getChild(ELEMENT_EXPIRES);
		if(expiresE != null) {
			long constTime = new Long(expiresE.getText()).longValue();
			m_expires = new Date(constTime); 
		}
		
		Element serverLicE = main.getChild(ELEMENT_SERVER_LIC);
		if(serverLicE != null)
			m_serverLicense = serverLicE.getText();
		
		Element featureLicE = main.getChild(ELEMENT_FEATURE_LIC);
		if(featureLicE != null)
			m_featureLicense = featureLicE.getText();
	}

	/**
	 * creates an XML representation of LC object
	 * @return an xml repesentation of the LC object
	 * @throws PssInternalException 
	 */
	public Document toDocument() throws PssInternalException {
		Element main = new Element(ELEMENT_LICENSE);
		
		main.addContent(new Element(ELEMENT_PRODUCT).setText(m_productCode));
		main.addContent(new Element(ELEMENT_INSTALLATION).setText(m_installationCode));
		main.addContent(new Element(ELEMENT_FEATURE).setText(m_featureCode));
		if (m_server != null)
			main.addContent(m_server.toElement());
		
		if (m_expires != null) {
			String dateString = String.valueOf(m_expires.getTime());
			main.addContent(new Element(ELEMENT_EXPIRES).setText(dateString));
		}
		
		if (m_serverLicense != null)
			main.addContent(new Element(ELEMENT_SERVER_LIC).setText(m_serverLicense));
		if (m_featureLicense != null)
			main.addContent(new Element(ELEMENT_FEATURE_LIC).setText(m_featureLicense));

		return new Document(main);
	}
	
	/**
	 * returns a key built from the product, installation, feature and server
	 * @return the license key
	 */
	public String getKey() {
		// Product "P", installation "1" and feature "F" give "P_1_F_" followed by the server's
		// toString(). LCCache uses this as the cache file name.
		return m_productCode + "_" + m_installationCode + "_" + m_featureCode + 
				"_" + m_server.toString();
	}

	/**
	 * @return whether the license is valid - only after calling validate()
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * marks this license as valid
	 */
	public void setValid() {
		valid = true;
	}
	
	/**
	 * loads the license details from the infra db
	 * @throws PssInternalException
	 */
	public void getFromDB () throws PssInternalException {
		/*
		 * before doing anything check if the server parms are updated.
		 * if not, print warning
		 */
		if (!m_server.updateDB()) {
			String licenseDetails = new XmlPrinter(this.toDocument()).toString();
			LCLogger.logWarning("1002401", "update server details failed", 
					new Object[] {licenseDetails});
		}

		/*
		 * chekc if any limits were excesded. if so - no point to check the license
		 */
		LicenseLimits limits = new LicenseLimits();
		// When limits are exceeded or corruption was flagged, nothing is loaded and valid stays
		// false.
		if(limits.isExceeded())
			return;
		
		// check local flag before doing anything, in order not to do
		// too much opearations
		if(m_licenseCorruption)
			return;

		getLicenseDataFromDB();
	}

	/**
	 * update the license from DB!
	 * @throws PssInternalException
	 */
	private void getLicenseDataFromDB() throws PssInternalException {
		// construct the in variables
		QuickBind bind = new QuickBind();
		// Values are bound by position. Reordering these calls changes which parameter each value
		// fills.
		bind.addTimeCurrent();
		bind.addTimeCurrent();
		bind.add(m_productCode);
		bind.add(m_installationCode);
		bind.add(m_server.toString());
		bind.add(m_featureCode);
		
		
		Element result = I3DbQuery.runAndCheck("GetFeatureLicense",
				"in_license.xml", 
				bind.getVariables());

		analyzeResult(result);
	}
	
	/**
	 * check the result of the sql command. loops(=try) on the results until a row
	 * with a valid license is found.
	 * @param result the DB query result
	 * @throws PssInternalException 
	 */
	private void analyzeResult (Element result) throws PssInternalException {
		// check errorcode
		if(LCUtils.affectedRows(result) == 0) {
			LCLogger.logFine("no license found in INFRA DB");
			return;
		}
		
		// check db errorcode element
		Element rowset = result.getChild("rowset");
		LCUtils.checkNull(rowset, "rowset element not found");
		
		// Rows are tried in order and the first one that validates wins. Each row attempt
		// overwrites the license fields, so after a miss they hold the last row's values.
		for(Iterator rowsi = rowset.getChildren("row").iterator() ; rowsi.hasNext(); ) {
			Element row = (Element)rowsi.next();

			if (analyzeResultRow(row))
				return;
		}
		
		LCLogger.logFine("no valid license found in INFRA DB");
	}

	/**
	 * reads the server license, feature license and expire date of the row
	 * and checks whether the license is valid.
	 * @param row 
	 * @return whether the license is valid to INFRA
	 * @throws PssInternalException 
	 */
	private boolean analyzeResultRow(Element row) throws PssInternalException {
		LCUtils.checkNull(row, "row element not found");
	
		// check server license
		Element serverLicE = row.getChild("SERVER_LICENSE");
		LCUtils.checkNull(serverLicE, "element server license not found");
		// These fields are overwritten before the row is checked, because checkCurrentRow reads
		// them from the instance.
		m_serverLicense = serverLicE.getText();
		
		// check feature license
		Element featureLicE = row.getChild("FEATURE_LICENSE");
		LCUtils.checkNull(featureLicE, "element feature license not found");
		m_featureLicense = featureLicE.getText(); 
		
		// check expires date - must be!!
		Element expiresE = row.getChild("EXPIRE_DATE");
		LCUtils.checkNull(expiresE, "element expire date not found"); 
		m_expires = LCUtils.stringToDate(expiresE.getText());
		
		return checkCurrentRow();
	}

	private boolean checkCurrentRow() throws PssInternalException {
		// check all keys + decript the license keys

		// check server license and pull values that needed for featureLicense from the serverLicense
		String licId = checkServerLicense(m_serverLicense, m_productCode, m_installationCode, m_server);
		if(licId == null)
			return false;
		
		// check the feature license against the license id
		if(!checkFeatureLicense(m_featureLicense, m_featureCode, licId, 0))
			return false; 
		
		// all ok!!!
		return true;
	}
	
	/**
	 * A missing token becomes "", and checkValidity never matches "". A truncated license
	 * therefore fails instead of throwing.
	 */
	private static String getNextLicenseToken (StringTokenizerExtension ste) {
		String next;
		
		if (ste.hasMoreTokens())
			next = ste.nextToken();
		else
			next = "";
			
		return next;
	} 
	
	/**
	 * Checks the given src string if it is equal to tgt string.
	 * the special case is: if src is * - then it will match any string, 
	 * just like wildcard
	 * @param src the license source string
	 * @param tgt the license validated string
	 * @return whether the string is valid  
	 */
	private static boolean checkValidity(String src, String tgt) {
		// "*" matches any value, including an empty target.
		if(src.equals("*"))
			return true;
		if(src.equals(""))
			return false;
		else
			return src.equals(tgt); 
	}
		
	private static long getLongFromString(String LString) {
		try {
			// An unparsable bound becomes 0, which is the epoch.
			return Long.parseLong(LString);
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Checks if given dte is in the range of from and to dates.
	 * A '*' as from or to leaves that end of the range open.
	 * @param from
	 * @param to
	 * @param dte
	 * @return whether the date is in the range
	 */
	private static boolean checkValidityDate(String from, String to, Date dte) {			
		// Both bounds are inclusive. With from 1000 and to 2000, a time of 1500 or 2000 passes and
		// 2001 fails.
		if (from.equals("*")) {
			if (getLongFromString(to) >= dte.getTime())
				return true;
			else 
				return false;
		}
		
		if (to.equals("*")) {
			if (getLongFromString(from) <= dte.getTime())
				return true;
			else
				return false;
		}

		if (dte.getTime() > getLongFromString(to))
			return false;
		
		if (dte.getTime() < getLongFromString(from))
			return false;
		
		return true;
	}
	
	boolean validate() throws PssInternalException {
		valid = checkValid(m_serverLicense, m_featureLicense, m_productCode, 
			m_installationCode, m_featureCode, m_server, 0);
		
		return valid;
	}
	
	/**
	 * remoteTime is in epoch milliseconds; 0 means the local clock.
	 */
	boolean validate(long remoteTime) throws PssInternalException {
		valid = checkValid(m_serverLicense, m_featureLicense, m_productCode, 
			m_installationCode, m_featureCode, m_server, remoteTime);
		
		return valid;
	}

	/**
	 * checks the server license
	 * @param serverLicense server's license data
	 * @param productCode expected product code to appear in license
	 * @param installationCode expected installation code to appear in license
	 * @param server expected server's details to appear in license
	 * @return the license id, or null if the server's license is not valid
	 * @throws PssInternalException 
	 */
	private static String checkServerLicense(String serverLicense, String productCode, 
			String installationCode, LCServerData server) throws PssInternalException {
		// this field will contain the licenseId
		String LicId;

		if (serverLicense == null) {
			LCLogger.logFine("INVALID: server license is null");
			return null;
		}
		
		// decrypt license
		String DEcriptedData = new I3Encrypt().decrypt(serverLicense);
		
		StringTokenizerExtension ste = new StringTokenizerExtension(DEcriptedData, DATA_DELIMITER);
		
		// first field: LICENSE_ID
		LicId = getNextLicenseToken(ste);
		
		// second field: product code
		String licProductCode = getNextLicenseToken(ste);

		// check product code
		if(!checkValidity(licProductCode, productCode)) {
			LCLogger.logFine("INVALID: product Code. need(" + productCode + ") got(" + 
					licProductCode + ")");
			return null;
		}

		// third field: installationCode
		String licInstallationCode = getNextLicenseToken(ste);

		// check installation code
		if(!checkValidity(licInstallationCode, installationCode)) {
			LCLogger.logFine("INVALID: installation Code. need ("+installationCode+") got("+
					licInstallationCode+")");
			return null;
		}
		
		// Java evaluates arguments left to right, so the four server fields reach isServerValid in
		// license order.
		if(!server.isServerValid(getNextLicenseToken(ste), getNextLicenseToken(ste),
			getNextLicenseToken(ste), getNextLicenseToken(ste))) {
			LCLogger.logFine("INVALID: Server data");
			return null;
		}
		
		// The id ties the feature license to this server license.
		return LicId;
	}
		
	/**
	 * The feature plaintext is a ";" list: license id, feature code, from date and to date, with
	 * dates in epoch milliseconds.
	 */
	public static boolean checkFeatureLicense(String featureLicense, String featureCode, String LicId, 
			long remoteTime) throws PssInternalException {
		Date currentDate;
		
		// check for null
		if (featureLicense == null) {
			LCLogger.logFine("INVALID: feature license is null");
			return false;
		}

		// decript
		String DEcriptedData = new I3Encrypt().decrypt(featureLicense);

	
		// instantiate string tokenizer
		StringTokenizerExtension ste = new StringTokenizerExtension(DEcriptedData, DATA_DELIMITER);

		// first field: feature id
		String licFeatureId = getNextLicenseToken(ste);
		// check validity of field
		if (!LicId.equals(ALL_DATA_VALID))
			if(!licFeatureId.equals(LicId)) {
				LCLogger.logFine("INVALID: Feature id is not correct. need(" + 
						LicId + ") got(" + licFeatureId + ")");
				return false;
			}
		
		// second field: feature code
		String licFeatureCode = getNextLicenseToken(ste);
		// check validity of field
		if(!checkValidity(licFeatureCode, featureCode)) {
			LCLogger.logFine("INVALID: feature Code. need(" + featureCode + ") got(" + 
					licFeatureCode + ")");
			return false;
		}
		
		// third field: from date
		String licFromDate = getNextLicenseToken(ste);
		
		// fourth field: to date
		String licToDate = getNextLicenseToken(ste);
		
		// 0 means the local clock. Any other value is taken as the caller's time in epoch
		// milliseconds.
		if(remoteTime == 0)
			currentDate = new Date();
		else
			currentDate = new Date(remoteTime);
		
		// check validity date of field
		if(!checkValidityDate(licFromDate, licToDate, currentDate))	{
			LCLogger.logFine("INVALID: license expires. from(" + licFromDate + ") to(" + 
					licToDate + ")");
			return false;
		}
		
		// all ok
		return true;
	}
	
	/**
	 * checks the keys for validation:
	 * - server license: LCServer return LC Id
	 * - feature license
	 * @param serverLicense server's license
	 * @param featureLicense feature's license
	 * @param productCode expected product code
	 * @param installationCode expected installation code
	 * @param featureCode expected feature code
	 * @param server expected server's details
	 * @return whether key is valid
	 * @throws PssInternalException 
	 */
	public static boolean checkValid(String serverLicense, String featureLicense, 
		String productCode, String installationCode, String featureCode,
		LCServerData server) throws PssInternalException {
		return checkValid(serverLicense, featureLicense, 
				productCode, installationCode, featureCode,
				server, 0);
	}

	/**
	 * The server license is checked first because its license id is needed to check the feature
	 * license.
	 */
	public static boolean checkValid(String serverLicense, String featureLicense, 
			String productCode, String installationCode, String featureCode,
			LCServerData server, long remoteTime) throws PssInternalException {
		// this field will contain the licenseId
		String LicId;

		LCLogger.logFine("validating license");

		// check server license
		LicId = checkServerLicense(serverLicense, productCode, installationCode, server);
		if(LicId == null)
			return false;
			
		if(!checkFeatureLicense(featureLicense, featureCode, LicId, remoteTime))
			return false;
		
		// yep - all ok
		LCLogger.logFine("license VALID!");
		return true;
	}
}
