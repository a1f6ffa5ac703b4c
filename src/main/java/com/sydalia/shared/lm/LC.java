package com.sydalia.shared.lm;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringTokenizerExtension;

import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The class contain specific license features and is used as DTO between local client and LM (license manager on i3 server)
 */
public class LC {
	private final static String ELEMENT_LICENSE = "license";
	private final static String ELEMENT_PRODUCT = "product";
	private final static String ELEMENT_FEATURE = "feature";
	private final static String ELEMENT_INSTALLATION = "installation";
	private final static String ELEMENT_EXPIRES = "expires";
	private final static String ELEMENT_SERVER_LIC = "server-license";
	private final static String ELEMENT_FEATURE_LIC = "feature-license";

	/**
	 * A license field equal to this wildcard matches any requested value; as a date bound it
	 * leaves that side of the range open.
	 */
	private final static String ALL_DATA_VALID = "*";
	/**
	 * Separates the fields of a decrypted license string.
	 */
	private final static String DATA_DELIMITER = ";";

	private String m_productCode;
	private String m_installationCode;
	private String m_featureCode;
	private LCServerData m_server;

	private Date m_expires = null;
	private String m_serverLicense = null;
	private String m_featureLicense = null;

	/**
	 * Set only by validate or setValid; getFromDB fills the license strings without touching it.
	 */
	private boolean valid = false;

	/**
	 * constructor for a server given by its name
	 */
	public LC(String product, String installation, String feature,
			String serverName) throws PssInternalException {
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		// A null or empty name throws before any LCServerData is built.
		if (serverName == null || serverName.length() == 0)
			throw new InfraException(null, "server name must be a valid string");
		m_server = new LCServerData(serverName);
	}

	/**
	 * constructor used for normal initialization
	 */
	public LC(String product, String installation, String feature,
			LCServerData theServer) throws PssInternalException {
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		m_server = theServer;
	}

	/**
	 * helper constructor used by localServer object, host name is the local
	 * server
	 */
	public LC(String product, String installation, String feature)
			throws PssInternalException {
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		// The server is the local host name taken from SiteConfigParms.
		m_server = new LCServerData(new SiteConfigParms().getLocalName());
	}

	/**
	 * Parses a license document: product, installation and feature are read through
	 * LCUtils.getSubElementText, while the expiry and both license strings are optional and stay
	 * null when their elements are absent.
	 */
	public LC(Document doc) throws PssInternalException {
		Element main = doc.getRootElement();

		m_productCode = LCUtils.getSubElementText(main, ELEMENT_PRODUCT);
		m_installationCode = LCUtils.getSubElementText(main,
				ELEMENT_INSTALLATION);
		m_featureCode = LCUtils.getSubElementText(main, ELEMENT_FEATURE);

		Element server = main.getChild("server-data");
		m_server = new LCServerData(server);

		// expires is optional
		Element expiresE = main.getChild(ELEMENT_EXPIRES);
		if (expiresE != null) {
			// Expiry text is epoch milliseconds, e.g. 86400000 is one day past the epoch;
			// non-numeric text throws NumberFormatException.
			long constTime = new Long(expiresE.getText()).longValue();
			m_expires = new Date(constTime);
		}
		Element serverLicE = main.getChild(ELEMENT_SERVER_LIC);
		if (serverLicE != null)
			m_serverLicense = serverLicE.getText();
		Element featureLicE = main.getChild(ELEMENT_FEATURE_LIC);
		if (featureLicE != null)
			m_featureLicense = featureLicE.getText();
	}

	/**
	 * Optional parts (server, expiry, license strings) are added only when non-null, and the
	 * expiry is written as epoch milliseconds, the form the Document constructor reads.
	 */
	public Document toDocument() throws PssInternalException {
		Element main = new Element(ELEMENT_LICENSE);
		main.addContent(new Element(ELEMENT_PRODUCT).setText(m_productCode));
		main.addContent(new Element(ELEMENT_INSTALLATION)
				.setText(m_installationCode));
		main.addContent(new Element(ELEMENT_FEATURE).setText(m_featureCode));
		if (m_server != null)
			main.addContent(m_server.toElement());
		if (m_expires != null) {
			String dateString = String.valueOf(m_expires.getTime());
			main.addContent(new Element(ELEMENT_EXPIRES).setText(dateString));
		}
		if (m_serverLicense != null)
			main.addContent(new Element(ELEMENT_SERVER_LIC)
					.setText(m_serverLicense));
		if (m_featureLicense != null)
			main.addContent(new Element(ELEMENT_FEATURE_LIC)
					.setText(m_featureLicense));
		return new Document(main);
	}

	/**
	 * Joins the three codes and the server text with underscores, e.g. codes P, I, F and server S
	 * give P_I_F_S; LCCache uses this as the cache file name.
	 */
	public String getKey() {
		return m_productCode + "_" + m_installationCode + "_" + m_featureCode
				+ "_" + m_server.toString();

	}

	/**
	 * returns true is validate has been successfully called, or cache had valid
	 * information
	 */
	boolean isValid() {
		return valid;
	}

	void setValid() {
		valid = true;
	}

	/**
	 * Calls updateDB on the server data first, then queries license rows for these codes; the
	 * license fields are filled but valid is left unchanged, so callers still need validate or
	 * setValid.
	 */
	void getFromDB() throws PssInternalException {
		m_server.updateDB();
		getLicenseDataFromDB();
	}

	private void getLicenseDataFromDB() throws PssInternalException {

		Parameters hash = new Parameters();
		hash.setParameter("product_code", m_productCode);
		hash.setParameter("installation_code", m_installationCode);
		hash.setParameter("feature_code", m_featureCode);
		hash.setParameter("server_name", m_server.toString());

		// Runs the GetFeatureLicense query from in_license.xml with the four parameters above.
		Element result = LCUtils.performQuery(hash, "in_license.xml",
				"GetFeatureLicense");

		analyzeResult(result);
	}

	private void analyzeResult(Element result) throws PssInternalException {
		// With no affected rows the license fields keep whatever values they had before.
		if (LCUtils.affectedRows(result) == 0) {
			LCLogger.logFine("no license found in INFRA DB");
			return;
		}
		Element rowset = result.getChild("rowset");
		LCUtils.checkNull(rowset, "rowset element not found");
		// Each row overwrites the license fields before it is checked, so when no row passes they
		// hold the last row's values.
		for (Iterator<?> rows = rowset.getChildren("row")
				.iterator(); rows.hasNext();) {
			Element row = (Element) rows.next();
			if (analyzeResultRow(row))
				return;
		}
		LCLogger.logFine("no valid license found in INFRA DB");
	}

	// returns true if found a valid license
	private boolean analyzeResultRow(Element row) throws PssInternalException {

		LCUtils.checkNull(row, "row element not found");

		Element serverLicE = row.getChild("SERVER_LICENSE");
		LCUtils.checkNull(serverLicE, "element server license not found");
		m_serverLicense = serverLicE.getText();

		Element featureLicE = row.getChild("FEATURE_LICENSE");
		LCUtils.checkNull(featureLicE, "element feature license not found");
		m_featureLicense = featureLicE.getText();

		Element expiresE = row.getChild("EXPIRE_DATE");
		LCUtils.checkNull(expiresE, "element expire date not found");
		// The expiry is stored from the row's text through LCUtils.stringToDate.
		m_expires = LCUtils.stringToDate(expiresE.getText());

		return checkCurrentRow();
	}

	// checks current row, returns true if VALID license
	private boolean checkCurrentRow() throws PssInternalException {
		// Same checks as checkValid, but always against the local clock, because 0 is passed as
		// the remote time.
		String licId = checkServerLicense(m_serverLicense, m_productCode,
				m_installationCode, m_server);

		if (licId == null) // invalid
			return false;
		if (!checkFeatureLicense(m_featureLicense, m_featureCode, licId, 0))
			return false;

		return true;
	}

	// help functions, used by static server check and feature check
	private static String getNextLicenseToken(StringTokenizerExtension ste) {
		String next;
		if (ste.hasMoreTokens())
			next = ste.nextToken();
		else
			next = "";
		return next;
	}

	// returns true if the license value is a wildcard (*) or equals the target
	private static boolean checkValidity(String src, String tgt) {
		// e.g. src "*" matches anything, src "" fails even when tgt is also empty, src "P" matches
		// only "P".
		if (src.equals(ALL_DATA_VALID))
			return true;
		if (src.equals(""))
			return false;
		return src.equals(tgt);
	}

	private static long getLongFromString(String LString) {
		long res;
		try {
			// Unparsable or empty text becomes 0, the epoch.
			res = Long.parseLong(LString);
		} catch (Exception e) {
			res = 0;
		}
		return res;
	}

	// returns true if dte is inside range [from, to]
	// from or to can be * (anytime acceptable)
	private static boolean checkValidityDate(String from, String to, Date dte) {
		// Bounds are inclusive epoch milliseconds; e.g. from=* to=1000 accepts time 1000 and
		// rejects 1001, and from=500 to=1000 rejects 499.
		if (from.equals(ALL_DATA_VALID))
			// need (*) dest (to)
			return getLongFromString(to) >= dte.getTime();
		if (to.equals(ALL_DATA_VALID))
			// need (from) dest (*)
			return getLongFromString(from) <= dte.getTime();
		if (dte.getTime() > getLongFromString(to))
			return false;
		if (dte.getTime() < getLongFromString(from))
			return false;
		return true;
	}

	// validates the license and stores the result
	boolean validate() throws PssInternalException {
		// Checks against the local clock.
		valid = checkValid(m_serverLicense, m_featureLicense, m_productCode,
				m_installationCode, m_featureCode, m_server);
		return valid;
	}

	/**
	 * A remoteTime of 0 falls back to the local clock.
	 */
	boolean validate(long remoteTime) throws PssInternalException {
		valid = checkValid(m_serverLicense, m_featureLicense, m_productCode,
				m_installationCode, m_featureCode, m_server, remoteTime);
		return valid;
	}

	// check valid server-license, returns the license id or null if invalid
	private static String checkServerLicense(String serverLicense,
			String productCode, String installationCode, LCServerData server)
			throws PssInternalException {

		if (serverLicense == null) {
			LCLogger.logFine("INVALID: server license is null");
			return null;
		}

		// Decrypted with EncryptionMethodI3Internal before splitting into fields.
		String DEcriptedData = new EncryptionMethodI3Internal()
				.decrypt(serverLicense);
		StringTokenizerExtension ste = new StringTokenizerExtension(
				DEcriptedData, DATA_DELIMITER);
		// Field order after decryption: id, product, installation, server IP, domain, name, OS;
		// any further tokens are ignored.
		String LicId = getNextLicenseToken(ste); // i.e., 0
		// check product code
		String licProductCode = getNextLicenseToken(ste); // 1
		if (!checkValidity(licProductCode, productCode)) {
			LCLogger.logFine("INVALID: product Code. need(" + productCode
					+ ") got(" + licProductCode + ")");
			return null;
		}
		// check product-installation
		String licInstallationCode = getNextLicenseToken(ste); // 2
		if (!checkValidity(licInstallationCode, installationCode)) {
			LCLogger.logFine("INVALID: installation Code. need ("
					+ installationCode + ") got(" + licInstallationCode + ")");
			return null;
		}
		String licServerIp = getNextLicenseToken(ste); // 3
		String licServerDomain = getNextLicenseToken(ste); // 4
		String licServerName = getNextLicenseToken(ste); // 5
		String licServerOs = getNextLicenseToken(ste); // 6
		// LCServerData.isServerValid decides whether the four server fields match this server.
		if (!server.isServerValid(licServerIp, licServerDomain, licServerName,
				licServerOs)) {
			LCLogger.logFine("INVALID: Server data");
			return null;
		}
		// The id ties this server license to its feature license.
		return LicId;
	}

	/**
	 * Decrypts the feature license into id, feature code, from and to. A license id of * accepts
	 * any feature id; otherwise the two ids must be equal as strings. The feature code must then
	 * match and the time must fall within the range.
	 */
	public static boolean checkFeatureLicense(String featureLicense,
			String featureCode, String LicId, long remoteTime)
			throws PssInternalException {
		if (featureLicense == null) {
			LCLogger.logFine("INVALID: feature license is null");
			return false;
		}
		String DEcriptedData = new EncryptionMethodI3Internal()
				.decrypt(featureLicense);
		StringTokenizerExtension ste = new StringTokenizerExtension(
				DEcriptedData, DATA_DELIMITER);
		String licFeatureId = getNextLicenseToken(ste); // get feature id i.e. 0
		// need feature id
		if (!LicId.equals(ALL_DATA_VALID)) {
			if (!licFeatureId.equals(LicId)) {
				LCLogger.logFine("INVALID: Feature id is not correct. need("
						+ LicId + ") got(" + licFeatureId + ")");
				return false;
			}
		}
		// check features codes
		String licFeatureCode = getNextLicenseToken(ste); // 1
		if (!checkValidity(licFeatureCode, featureCode)) {
			LCLogger.logFine("INVALID: feature Code. need(" + featureCode
					+ ") got(" + licFeatureCode + ")");
			return false;
		}
		// check expire date
		String licFromDate = getNextLicenseToken(ste);
		String licToDate = getNextLicenseToken(ste);
		Date currentDate;
		// remoteTime 0 selects the local clock; any other value is taken as the current time in
		// epoch milliseconds.
		if (remoteTime == 0)
			currentDate = new Date();
		else
			currentDate = new Date(remoteTime);
		if (!checkValidityDate(licFromDate, licToDate, currentDate)) {
			LCLogger.logFine("INVALID: license expires. from(" + licFromDate
					+ ") to(" + licToDate + ")");
			return false;
		}
		return true;
	}

	// static check against the local time
	public static boolean checkValid(String serverLicense,
			String featureLicense, String productCode,
			String installationCode, String featureCode,
			LCServerData server) throws PssInternalException {
		// Delegates with remote time 0, meaning the local clock.
		return checkValid(serverLicense, featureLicense, productCode,
				installationCode, featureCode, server, 0);
	}
	// static check against the given remote time (0 means local time)
	public static boolean checkValid(String serverLicense,
			String featureLicense, String productCode,
			String installationCode, String featureCode,
			LCServerData server, long remoteTime) throws PssInternalException {
		LCLogger.logFine("validating license");

		// The server license is checked first because its id is needed for the feature check.
		String LicId = checkServerLicense(serverLicense, productCode,
				installationCode, server);

		if (LicId == null) // invalid
			return false;
		if (!checkFeatureLicense(featureLicense, featureCode, LicId, remoteTime))
			return false;

		LCLogger.logFine("license VALID!");

		return true;
	}
}
