/*
 * Builds a table of AgentLicense objects, one per row of the required-licenses query, each matched
 * against the full list of applied license rows read beforehand. Entries are keyed by
 * AgentLicense.getKey, so a later row with the same key replaces an earlier one.
 * getAllValidLicenses, getLicensesUiIndication and getLicensesByThreshold call loadAll themselves
 * before reading the table. The list, listing and proxy-filter methods read whatever is already
 * loaded, so loadAll or getAllByRequest must run first. loadAll never clears the table, so
 * repeated calls add or overwrite entries.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Represents list of Agent licenses loaded from the DB.
 *
 */
public class Licenses
{

	// Members
	private Hashtable<String, AgentLicense> m_licenses;
	/**
	 * Passed to every AgentLicense and to any filtered copy, so status texts stay in the caller's
	 * language.
	 */
	private UiLanguage m_languageCode;

	public static final String GET_LICENSES_LIST_QUERY = "GetLicensesList";

	/**
	 * C'tor for creating Licenses objects for the default language
	 */
	public Licenses()
	{
		this(UiLanguage.DEFAULT);
	}

	/**
	 * C'tor for client.
	 *
	 * @param language
	 */
	public Licenses(UiLanguage language)
	{
		m_languageCode = language;
		m_licenses = new Hashtable<String, AgentLicense>();
	}

	/**
	 * loads all Licenses and their status according to request.
	 *
	 * @param request
	 * @throws PssInternalException
	 */
	static public Licenses getAllByRequest(Element request) throws PssInternalException
	{
		// The request supplies the user's language, and the returned object is already loaded.
		UiLanguage languageCode = new UiLanguage(request);
		Licenses licenses = new Licenses(languageCode);
		licenses.loadAll();
		return licenses;
	}

	/**
	 * filters licenses by proxy.
	 *
	 * @param proxyId
	 * @return Licenses
	 * @throws PssInternalException
	 */
	public Licenses filterByProxy(int proxyId) throws PssInternalException
	{
		Licenses licenses = new Licenses(m_languageCode);
		DbProxy dbProxy = DbProxy.loadById(proxyId, true);

		for (AgentLicense agentLicense : m_licenses.values())
		{
			// Membership needs an exact match between the license's PROXY_NAME field and the proxy
			// alias; the new Licenses holds the same AgentLicense objects as this one.
			if (dbProxy.getAlias().equals(agentLicense.getFieldValue("PROXY_NAME")) == true)
				licenses.addLicense(agentLicense);
		}
		return licenses;
	}

	private void addLicense(AgentLicense agentLicense)
	{
		// A license whose key is already present replaces the earlier entry.
		m_licenses.put(agentLicense.getKey(), agentLicense);
	}

	public LinkedList<HashMap<String, String>> loadAppliedLicenses() throws PssInternalException
	{
		I3DbResultSetQuery allLicensesQuery = null;
		allLicensesQuery = new I3DbResultSetQuery(GET_LICENSES_LIST_QUERY, "in_license.xml");
		try
		{
			LinkedList<HashMap<String, String>> allLicensesList = convertToList(allLicensesQuery);
			return allLicensesList;
		}
		finally
		{
			// Freed in finally so the query is released even when reading its rows fails.
			allLicensesQuery.free();
		}
	}

	/**
	 * load all Licenses and their status from the DB.
	 *
	 * @throws PssInternalException
	 */
	public void loadAll() throws PssInternalException
	{
		// Get all Licenses Value Objects
		LinkedList<HashMap<String, String>> appliedLicenses = loadAppliedLicenses();

		HashMap<String, String> requiredLicenseRow;
		// The applied rows are read in full before this query because every required row is
		// compared against all of them.
		I3DbResultSetQuery allRequiredLicensesQuery = new I3DbResultSetQuery("GetInstallationsRequiredLicenses", "in_license.xml");
		try
		{
			// Create a license for each required license row, matched against the applied licenses
			while ((requiredLicenseRow = allRequiredLicensesQuery.getNext()) != null)
			{
				loadLicense(requiredLicenseRow, appliedLicenses);
			}
		}
		finally
		{
			allRequiredLicensesQuery.free();
		}

	}

	/**
	 * Collects all license rows received from the query into a list.
	 *
	 * @param allLicensesQuery
	 * @return The list of license rows.
	 * @throws PssInternalException
	 */
	private LinkedList<HashMap<String, String>> convertToList(I3DbResultSetQuery allLicensesQuery) throws PssInternalException
	{

		LinkedList<HashMap<String, String>> licensesList = new LinkedList<HashMap<String, String>>();

		HashMap<String, String> licenseRecord;
		// getNext returns null after the last row, so an empty result yields an empty list.
		while ((licenseRecord = allLicensesQuery.getNext()) != null)
			licensesList.addLast(licenseRecord);
		return licensesList;

	}

	/**
	 * loads license from required license row
	 *
	 * @param requiredLicenseRow
	 * @param appliedLicenses
	 * @throws PssInternalException
	 */
	private void loadLicense(HashMap<String, String> requiredLicenseRow, LinkedList<HashMap<String, String>> appliedLicenses) throws PssInternalException
	{

		AgentLicense license = new AgentLicense(requiredLicenseRow, appliedLicenses, m_languageCode);
		// Rows sharing a key overwrite each other, so the table may hold fewer licenses than there
		// were required rows.
		m_licenses.put(license.getKey(), license);

	}

	// UTILITIES

	/**
	 * Returns the language code.
	 *
	 * @return UiLanguage
	 */
	public UiLanguage getUserLanguage()
	{
		return m_languageCode;
	}

	public LinkedList<AgentLicense> getList()
	{
		LinkedList<AgentLicense> licensesList = new LinkedList<AgentLicense>();
		// Copied from the table in Hashtable iteration order, which is unspecified; changing the
		// returned list leaves the table untouched.
		licensesList.addAll(m_licenses.values());
		return licensesList;

	}

	public LinkedList<AgentLicense> getList(UserPermissionsManager user) throws PssInternalException
	{
		// Only users holding administrate-view on the technology resource type for "IN" see
		// licenses; others get an empty list, not an exception.
		boolean hasPermission = user.hasPermission(ResourceTypeTechnology.getInstance(), "IN", new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW });
		return (hasPermission ? getList() : new LinkedList<AgentLicense>());
	}

	public void listFilter(Element request, PrintStream out, String columnName, UiLanguage language) throws PssInternalException
	{
		LinkedList<AgentLicense> licensesList = getList();
		EnhancedList<AgentLicense> enhancedList = new EnhancedList<AgentLicense>(licensesList, new LicenseFieldInterface());
		enhancedList.handleFilterSortAndPaging(request, true, false, false);
		enhancedList.printList(out, columnName, language, true);
	}

	/**
	 * print the list of licenses ( filter, sort and paging are done in the procedure)
	 *
	 * @param request
	 * @param out
	 * @throws PssInternalException
	 */
	public void listLicenses(Element request, PrintStream out) throws PssInternalException
	{
		LinkedList<AgentLicense> licensesList = getList();
		EnhancedList<AgentLicense> enhancedList = new EnhancedList<AgentLicense>(licensesList, new LicenseFieldInterface());
		// The returned rowset information is printed after the rows, inside the same rowset tag.
		Element rowsetInfo = enhancedList.handleFilterSortAndPaging(request, true, true, true);
		XmlStreamWriter.printXmlTagStart(out, "rowset", null);

		// print current licenses, then the rowset information
		for (AgentLicense license : licensesList)
		{
			license.listLicense(out);
		}
		XmlPrinter printer = new XmlPrinter(rowsetInfo);
		printer.print(out);

		XmlStreamWriter.printXmlTagEnd(out, "rowset");
		// Flushed so the whole XML reaches the stream before returning.
		out
			.flush();
	}

	public Document getAllValidLicenses(LinkedList<String> featureFilter) throws PssInternalException
	{
		loadAll();
		Document allLicenses = new Document();
		// The result is a rowsets root with one rowset holding a row for each valid license that
		// passes the feature filter.
		allLicenses.setRootElement(new Element("rowsets"));

		Element rowset = new Element("rowset");
		allLicenses.getRootElement().addContent(rowset.detach());

		for (AgentLicense license : getList())
			if (license.isValid() && satisfiesFilter(license, featureFilter))
				rowset.addContent(license.listLicenseForUiReport());

		return allLicenses;
	}

	private boolean satisfiesFilter(AgentLicense license, LinkedList<String> featureFilter)
	{
		// A null or empty filter accepts every license; otherwise FEATURE_CODE must equal one
		// entry exactly.
		if ((featureFilter != null) && !featureFilter.isEmpty())
		{
			String licenseFeatureCode = license.getFieldValue("FEATURE_CODE");
			for (String filterFeatureCode : featureFilter)
				if (licenseFeatureCode.equals(filterFeatureCode))
					return true;

			return false;
		}
		else
			return true;
	}

	public String getLicensesUiIndication() throws PssInternalException
	{
		loadAll();
		// Codes: 0 all valid, 1 some license about to expire, 2 some license invalid. An invalid
		// license ends the scan because 2 outranks 1, so [about to expire, invalid] gives 2 and
		// [valid, about to expire] gives 1.
		String validIndication = "0";

		for (AgentLicense license : getList())
		{
			if (!license.isValid())
			{
				validIndication = "2";
				break;
			}
			if (license.isAboutToExpire())
				validIndication = "1";
		}

		return validIndication;
	}

	public Element getLicensesByThreshold(int threshold, LinkedList<String> excludeList) throws PssInternalException
	{
		// A default language names products and installations here, not m_languageCode.
		UiLanguage language = new UiLanguage();
		loadAll();
		Element thresholdLicenses = new Element("rowset");
		UiMessageConstants constants = new UiMessageConstants();

		for (AgentLicense license : getList())
		{
			// With threshold 10, licenses with 10 or fewer whole days left qualify, including
			// expired ones with negative counts.
			if (license.expires(threshold) && !exclude(license, excludeList))
			{
				Element row = new Element("row");
				row.addContent(new Element("product").setText(license.getProductCode().getResourceText(language)));
				row.addContent(new Element("installation").setText(license.getInstallationCode().getResourceText(language)));
				// The feature label is looked up by a constant name built from the feature code.
				row.addContent(new Element("feature").setText(constants.getConstant("IN_LICENSE_FEATURE_CODE_" + license.getFeatureCode())));
				// The status holds the current day count, which is negative once expired.
				row.addContent(new Element("status").setText(Integer.toString(license.daysToExpire())));
				thresholdLicenses.addContent(row);
			}
		}

		return thresholdLicenses;
	}

	private boolean exclude(AgentLicense license, LinkedList<String> excludeList) throws PssInternalException
	{
		RegisteredProducts products = RegisteredProducts.getInstance();

		// excludeList must be non-null; an empty list excludes nothing.
		for (String rawItem : excludeList)
		{
			// item in the excludeList: product code first, installation code last, separated by "||"
			LinkedList<String> excludeCriteria = parseRawList(rawItem, "||");
			// StringTokenizer treats each '|' as a delimiter and drops empty tokens, so "P||I"
			// gives [P, I]; an item with a single token uses it as both product and installation
			// code.
			String productCode = excludeCriteria.getFirst();
			String installationCode = excludeCriteria.getLast();

			// Both codes must match for an item to exclude the license, and any one matching item
			// is enough.
			if (license.isMatch(products.produceProduct(productCode)) && license.isMatch(products.produceInstallation(installationCode)))
				return true;
		}

		return false;
	}

	private LinkedList<String> parseRawList(String rawList, String delimiter)
	{
		LinkedList<String> parsedList = new LinkedList<String>();
		// The delimiter string is a set of separate characters, not a sequence, so "||" splits on
		// every single '|'.
		StringTokenizer tokenizer = new StringTokenizer(rawList, delimiter);
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			parsedList.add(token);
		}

		return parsedList;
	}

}
