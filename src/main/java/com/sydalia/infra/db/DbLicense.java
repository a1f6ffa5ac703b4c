/*
 * Maps one license row between plain fields and named query parameters, using the query file
 * in_db_license.xml. The overridden hooks work in both directions: loadObject copies a row map
 * into the fields, fillObjectProperties writes every field back as parameters, and
 * addFieldsForComplexId adds the key columns before deferring to the base class. Dates are held as
 * long times and converted with DbField on both sides. existsIdentical reuses the same parameter
 * filling to ask the GetIdentical query whether an equal row is already stored.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbLicense extends DatabaseObjectKeyString {

	/**
	 * Shared by the instance queries through getQueriesFile, by the static cleanDeleted and by
	 * existsIdentical, so all license queries come from the same file.
	 */
	private static final String QUERIES_FILE              = "in_db_license.xml";

	private static final String LICENSE_ID                  = "LICENSE_ID";
	private static final String LICENSE_SERVER_NAME         = "LICENSE_SERVER_NAME";
	private static final String LICENSE_PRODUCT             = "LICENSE_PRODUCT";
	private static final String LICENSE_INSTALLATION        = "LICENSE_INSTALLATION";
	private static final String LICENSE_AGENT_DETAILS_ENCRYPTED = "LICENSE_AGENT_DETAILS_ENCRYPTED";
	private static final String LICENSE_FEATURE                 = "LICENSE_FEATURE";
	private static final String LICENSE_EXPIRATION_DATE         = "LICENSE_EXPIRATION_DATE";
	private static final String LICENSE_FROM_DATE               = "LICENSE_FROM_DATE";
	private static final String LICENSE_FEATURE_ENCRYPTED       = "LICENSE_FEATURE_ENCRYPTED";

	private String m_licenseId;
	private String m_server;
	private String m_product;
	private String m_installation;
	private String m_agentDetailsEncrypted;
	private String m_feature;
	private String m_featureEncrypted;
	/**
	 * Both dates are long times; they are written with DbField.toTime(value, false) and read back
	 * with DbField.getTime, so a round trip goes through that conversion.
	 */
	private long   m_expirationDate;
	private long   m_fromdDate;

	public String getLicenseId()             { return m_licenseId; }
	public String getServer()                { return m_server;}
	public String getProduct()               { return m_product;}
	public String getInstallation()          { return m_installation;}
	public String getAgentDetailsEncrypted() { return m_agentDetailsEncrypted;}
	public String getFeature()               { return m_feature;}
	public String getFeatureEncrypted()      { return m_featureEncrypted;}
	public long   getEexpirationDate()       { return m_expirationDate;}
	public long   getFromdDate()             { return m_fromdDate;}

	public void setLicenseId(String licenseId)                     { m_licenseId = licenseId; }
	public void setServer(String server)                           { m_server = server;}
	public void setProduct(String product)                         { m_product = product;}
	public void setInstallation(String installation)               { m_installation = installation;}
	public void setAgentDetailsEncrypted(String agentDetailsEncrypted) { m_agentDetailsEncrypted = agentDetailsEncrypted;}
	public void setFeature(String feature)                         { m_feature = feature;}
	public void setFeatureEncrypted(String featureEncrypted)       { m_featureEncrypted = featureEncrypted;}
	public void setExpirationDate(long expirationDate)             { m_expirationDate = expirationDate;}
	public void setFromdDate(long fromdDate)                       { m_fromdDate = fromdDate;}
	/**
	 * Writes the same field as setFromdDate; either name may be used and the last call wins.
	 */
	public void setFromDate(long fromDate)                         { m_fromdDate = fromDate;}


	/**
	 * A new license, to fill through the setters and add.
	 */
	public DbLicense() {
		super("", true);
	}

	public DbLicense(String id, boolean mode) {
		super(id, mode);
	}

	/**
	 * Builds the object from a result row; DbLicenses passes an empty prefixIndicator for each row
	 * it reads.
	 */
	public DbLicense(HashMap<String, String> h, String prefixIndicator) throws PssInternalException {
		super(h, prefixIndicator);
	}

	@Override
	protected void fillObjectProperties(Parameters p, boolean forUpdate) throws PssInternalException {
		// All nine values are written whatever forUpdate says, so every caller of this method,
		// including the GetIdentical lookup, receives the same parameter set.
		p.setParameter(LICENSE_ID, m_licenseId);
		p.setParameter(LICENSE_SERVER_NAME, m_server);
		p.setParameter(LICENSE_PRODUCT, m_product);
		p.setParameter(LICENSE_INSTALLATION, m_installation);
		p.setParameter(LICENSE_AGENT_DETAILS_ENCRYPTED, m_agentDetailsEncrypted);
		p.setParameter(LICENSE_FEATURE, m_feature);
		p.setParameter(LICENSE_FEATURE_ENCRYPTED, m_featureEncrypted);
		p.setParameter(LICENSE_EXPIRATION_DATE, DbField.toTime(m_expirationDate, false));
		p.setParameter(LICENSE_FROM_DATE, DbField.toTime(m_fromdDate, false));
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParams) throws PssInternalException {
		// The key uses the id together with both encrypted columns, so two rows sharing an id but
		// differing in encrypted agent details or features are told apart; the base class's own
		// key fields are added after.
		queryParams.setParameter(LICENSE_ID, m_licenseId);
		queryParams.setParameter(LICENSE_AGENT_DETAILS_ENCRYPTED,m_agentDetailsEncrypted);
		queryParams.setParameter(LICENSE_FEATURE_ENCRYPTED,m_featureEncrypted);
		super.addFieldsForComplexId(queryParams);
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
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// Columns absent from the row come back as null from HashMap.get; fromVersion is not
		// consulted and the method returns true for any row.
		m_licenseId             = dbResult.get(LICENSE_ID);
		m_server                = dbResult.get(LICENSE_SERVER_NAME);
		m_product               = dbResult.get(LICENSE_PRODUCT);
		m_installation          = dbResult.get(LICENSE_INSTALLATION);
		m_agentDetailsEncrypted = dbResult.get(LICENSE_AGENT_DETAILS_ENCRYPTED);
		m_feature               = dbResult.get(LICENSE_FEATURE);
		m_featureEncrypted      = dbResult.get(LICENSE_FEATURE_ENCRYPTED);
		m_expirationDate        = new DbField(dbResult.get(LICENSE_EXPIRATION_DATE)).getTime();
		m_fromdDate             = new DbField(dbResult.get(LICENSE_FROM_DATE)).getTime();
		return true;
	}

	/**
	 * Delegates to DatabaseObject.cleanDeleted with this class's query file, so it acts on license
	 * rows without needing an instance.
	 */
	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

	/**
	 * True when a license row with the same values is already stored.
	 */
	public boolean existsIdentical() throws PssInternalException {
		// The parameters are the same nine values a save would send; the result is true as soon as
		// the query yields a first row, and the rows themselves are not read.
		Parameters parameters = new Parameters();
		fillObjectProperties(parameters, false);
		I3DbQuery query = new I3DbQuery("GetIdentical", QUERIES_FILE, parameters);
		return query.skipToNextRow();
	}

}
