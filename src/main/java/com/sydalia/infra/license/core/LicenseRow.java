package com.sydalia.infra.license.core;

import com.sydalia.infra.db.DbLicense;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;

import org.jdom.Element;

/** This class represents the licenses information received from the installation.
 *
 */
public class LicenseRow
{
	// Resource constants
	private static final int RES_11273 = 11273;

	private static final int RES_11274 = 11274;

	// Members
	private LicenseInformation m_licenseInformation;
	private String m_id;

	/**
	 * constructor
	 *
	 * @param licenseRowElement license from the requested load info parameters
	 * @throws PssInternalException on failure to verify the license
	 */
	public LicenseRow(Element licenseRowElement) throws PssInternalException
	{
		// Element and map rows differ in where the id comes from. See the two
		// setLicenseInformation overloads.
		setLicenseInformation(licenseRowElement);
	}

	/**
	 * constructor
	 *
	 * @param licenseRowMap license from the requested load info parameters
	 * @throws PssInternalException on failure to verify the license
	 */
	public LicenseRow(HashMap<String, String> licenseRowMap) throws PssInternalException
	{
		setLicenseInformation(licenseRowMap);
	}

	/**
	 * sets reperesenting LicenseInformation for the received license row
	 *
	 * @param licenseRow
	 * @throws PssInternalException on failure to verify the license
	 */
	private void setLicenseInformation( HashMap<String, String> licenseRow ) throws PssInternalException
	{
		// For database rows the license is verified before the id is taken from its key, so a row
		// that fails verification never gets an id.
		m_licenseInformation = new LicenseInformation( new Server(getColumnValue(licenseRow, "SERVER_NAME")), licenseRow);

		m_licenseInformation.verifyLicense();

		// the id is taken from the license key
		m_id = m_licenseInformation.getKey();


	}

	/**
	 * sets reperesenting LicenseInformation for the received license row
	 *
	 * @param licenseRow
	 * @throws PssInternalException on failure to verify the license
	 */
	private void setLicenseInformation( Element licenseRow ) throws PssInternalException
	{
		// For XML rows the id is read from the "id" child before verification. A missing child
		// throws before the license is built.
		m_id = getColumnValue(licenseRow, "id");

		m_licenseInformation = new LicenseInformation( new Server(getColumnValue(licenseRow, "server")), licenseRow);

		m_licenseInformation.verifyLicense();
	}

	/**
	 * gets the license information value.
	 *
	 * @param row the license info tag
	 * @param columnName of the license info
	 * @return contect of the license column
	 * @throws PssInternalException
	 */
	private String getColumnValue(HashMap<String, String> row, String columnName)throws PssInternalException
	{
		// A missing column fails with RES_11273 naming the column. An empty string passes.
		String columnValue = null;

		columnValue = (String)row.get(columnName);

		validateColumnValue(columnValue, columnName);

		return columnValue;
	}

	/**
	 * gets the license information value.
	 *
	 * @param row the license info tag
	 * @param columnName of the license info
	 * @return contect of the license column
	 * @throws PssInternalException
	 */
	private String getColumnValue(Element row, String columnName)throws PssInternalException
	{
		String columnValue = null;

		// getChildText gives null when the child element is absent, which the validation below
		// rejects.
		columnValue = row.getChildText(columnName);

		validateColumnValue(columnValue, columnName);

		return columnValue;
	}

	/**
	 * Only null is rejected, so any present value, even blank, is accepted.
	 */
	private void validateColumnValue(String columnValue, String columnName) throws PssInternalException
	{
		if ( columnValue != null)
			return;

		UiMessage message = new UiMessage(RES_11273);
		message.setParameter("column", columnName);

		throw new InfraException(message);
	}

	/**
	 * creates DbLicense class instance and stores it in the DB
	 * @throws PssInternalException
	 */
	public void loadToDB() throws PssInternalException
	{
		// The license key serves both as the DbLicense identity and, below, as its license id.
		DbLicense license = new DbLicense(m_licenseInformation.getKey(), true);

		addNewLicenseParameters(license);

		// Store failures are rethrown with the license text attached as the "license" parameter.
		// RES_11274 is applied through setErrorNumberIfNotSet.
		try{
			license.addOrUpdate();
		}
		catch(PssInternalException e)
		{
			InfraException licensesException = new InfraException(e, "Failed to load license to i3 FocalPoint database : " + m_licenseInformation.toString());
			licensesException.setErrorNumberIfNotSet(RES_11274);
			licensesException.setParameter("license", m_licenseInformation.toString());
			throw licensesException;
		}
	}

	/**
	 * @throws PssInternalException
	 */
	private void addNewLicenseParameters(DbLicense license) throws PssInternalException
	{
		license.setLicenseId(m_licenseInformation.getKey());
		license.setServer(m_licenseInformation.getServerName());
		// Codes that are null are stored as "*" through getData.
		license.setProduct(getData(m_licenseInformation.getProductCode()));
		license.setInstallation(getData(m_licenseInformation.getInstallationCode()));
		license.setAgentDetailsEncrypted(m_licenseInformation.getEncryptedAgentDetails());
		license.setFeature(getData(m_licenseInformation.getFeatureCode()));
		// Both dates are stored after conversion through DbField.getTime, while the XML listing
		// writes the raw date strings.
		license.setExpirationDate(new DbField(m_licenseInformation.getExpirationDate()).getTime());
		license.setFromdDate(new DbField(m_licenseInformation.getFromDate()).getTime());
		license.setFeatureEncrypted(m_licenseInformation.getEncryptedLicenseFeature());

	}

	/**
	 * generates license xml
	 * @param output a print stream containing the xml data
	 */
	public void listRetrievedLicense(PrintStream output)
	{
		StringBuffer buffer = new StringBuffer();

		// The same m_id is written twice, as feature-id and as id.
		buffer.append(XmlStreamWriter.getXmlTagStart("row", null));
		buffer.append(XmlStreamWriter.getXmlElement("feature-id", m_id, null, false));
		buffer.append(XmlStreamWriter.getXmlElement("feature-code", getData(m_licenseInformation.getFeatureCode()), null, false));
		buffer.append(XmlStreamWriter.getXmlElement("from-date", m_licenseInformation.getFromDate(), null, false));
		buffer.append(XmlStreamWriter.getXmlElement("expiration-date", m_licenseInformation.getExpirationDate(), null, false));
		buffer.append(XmlStreamWriter.getXmlElement("feature-license", m_licenseInformation.getEncryptedLicenseFeature(), null, false));


		buffer.append(XmlStreamWriter.getXmlElement("id", m_id, null, false));
		buffer.append(XmlStreamWriter.getXmlElement("server", m_licenseInformation.getServerName(), null, false));
		buffer.append(XmlStreamWriter.getXmlElement("product", getData(m_licenseInformation.getProductCode()), null, false));
		buffer.append(XmlStreamWriter.getXmlElement("installation", getData(m_licenseInformation.getInstallationCode()), null, false));
		buffer.append(XmlStreamWriter.getXmlElement("license", m_licenseInformation.getEncryptedAgentDetails(), null, false));

		buffer.append(XmlStreamWriter.getXmlTagEnd("row"));

		// One row per call, ended by a line break.
		output.println(buffer.toString());
	}

	/**
	 * Null becomes "*", so callers always get a non-null string.
	 */
	public static String getData(Code code)
	{
		if ( code == null)
			return "*";

		return code.getCode();
	}

	public static String getData(String code)
	{
		if ( code == null)
			return "*";

		return code;
	}

}
