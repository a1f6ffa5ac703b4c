/*
 * Builds and caches the reports a client receives at login: valid licenses, environment
 * connections, and the results of five database queries. One cached instance serves the main
 * thread and another serves all other threads. Each is loaded on the first getInstance for its
 * kind and dropped by clearCache. Loading stops at the first query that throws, and getLoginMap
 * then returns only error 11225 until the cache is cleared and rebuilt.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.DbEnvironmentsConnection;
import com.sydalia.infra.db.DbEnvironmentsConnections;
import com.sydalia.infra.license.core.Licenses;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class LoginMap
{
	/**
	 * Instance used when the caller is on the main thread; m_instanceProxy serves every other
	 * thread.
	 */
	private static volatile LoginMap m_instanceMain = null;
	private static volatile LoginMap m_instanceProxy = null;
	/**
	 * Reports in load order: the license report, the environment connections, then one wrapper
	 * element per query.
	 */
	private List<Element> m_loginMapReportsList;
	/**
	 * Set once a query has thrown. Reports gathered before that stay in the list but are not
	 * returned.
	 */
	private boolean m_isLoginFailedError = false;
	
	private LoginMap() throws PssInternalException
	{
		loadLoginMap();
	}

	/**
	 * Synchronized so that two threads of the same kind cannot both build an instance.
	 * Construction runs every query, so the first call for each kind does all the loading.
	 */
	public static synchronized LoginMap getInstance() throws PssInternalException
	{
		if (MainThread.isMainThread())
		{
			if (m_instanceMain == null)
			{
				m_instanceMain = new LoginMap();
			}
			return m_instanceMain;
		}
		else
		{
			if (m_instanceProxy == null)
			{
				m_instanceProxy = new LoginMap();
			}
			return m_instanceProxy;
		}
	}
	
	/**
	 * Only the instance for the calling thread's kind is dropped. The next getInstance from that
	 * kind reloads every report.
	 */
	public static void clearCache()
	{
		if (MainThread.isMainThread())
		{
			if (m_instanceMain != null)
			{
				synchronized (LoginMap.class)
				{
					m_instanceMain = null;
				}
			}
		}
		else 
		{
			if (m_instanceProxy != null)
			{
				synchronized (LoginMap.class)
				{
					m_instanceProxy = null;
				}
			}
		}
	}

	/**
	 * If any report query failed, only error 11225 is returned. Otherwise copies of the cached
	 * reports are added to reportElem, so the cached elements are never re-parented.
	 */
	protected synchronized Element getLoginMap(Element reportElem) throws PssInternalException
	{
		if (m_isLoginFailedError){
			return RowsetConvertorParameters.getErrorElement("11225");
		}
		else{
			for(Element report: m_loginMapReportsList){
				reportElem.addContent((Element)report.clone());
			}
			return reportElem;
		}
	}

	/**
	 * Each later query runs only while no earlier one has thrown. Example: if
	 * GetAllInstalledProducts throws, the list keeps the license, environment and technologies
	 * reports, the last three queries never run, and getLoginMap answers 11225.
	 */
	private void loadLoginMap() throws PssInternalException
	{
		m_loginMapReportsList = new LinkedList<Element>();
				
		// The license and environment reports are not guarded like the queries. A
		// PssInternalException from either propagates out of getInstance.
		Element licenseReport = getLicenseReport();
		if (licenseReport != null){
			m_loginMapReportsList.add(licenseReport);
		}
		
		m_loginMapReportsList.add(getEnvirnmentsConnectionsReport());
		
		//m_isLoginFailedError is true if the query failed to execute.
		m_isLoginFailedError =addQueryToReport("GetAllInstalledTechnologies",null,"technologies-report",m_loginMapReportsList); 
		if (!m_isLoginFailedError){
			m_isLoginFailedError =addQueryToReport("GetAllInstalledProducts",null,"installed-products-report",m_loginMapReportsList);
		}
		if (!m_isLoginFailedError ){
			// The same query runs twice, once for each product code, into two differently named
			// reports.
			Parameters queryHt = new Parameters();
			queryHt.setParameter("product_code", "IS");
			m_isLoginFailedError = addQueryToReport("GetConnectedInstancesList",queryHt,"insight-connected-apptiers",m_loginMapReportsList);
		}
		if (!m_isLoginFailedError){
			Parameters queryHt = new Parameters();
			queryHt.setParameter("product_code", "PF");
			m_isLoginFailedError =addQueryToReport("GetConnectedInstancesList",queryHt,"alerts-connected-apptiers",m_loginMapReportsList);
		}
		if (!m_isLoginFailedError){ 
			m_isLoginFailedError =addQueryToReport("GetAllInstalledAgents",null,"installed-agents-report",m_loginMapReportsList);
		}
	}
	
	/**
	 * Returns true only when an exception is thrown. A query whose rowset reports an error still
	 * returns false, and its wrapper holds the error element instead of the rows.
	 */
	private boolean addQueryToReport(String queryName, Parameters queryParams,String queryElementName,List<Element> reportElement ){
		Element reportResultSet;
		try
		{
			reportResultSet = (InfraDBUtils
					.executeQuery(queryName, queryParams))
					.getRootElement();
			Document queryResult = checkErrorInResult(reportResultSet,queryName,"11229","Failed to execute " + queryElementName);
			// checkErrorInResult builds code 0 for a good result, so any other code means the
			// query reported a failure.
			if (!queryResult.getRootElement().getChildText("code").equals("0")){
				reportElement.add(new Element(queryElementName).addContent((queryResult.getRootElement()).detach()));
			}
			else{
				// Detaching takes the rows out of the query document so they can be placed under
				// the wrapper.
				reportElement.add(new Element(queryElementName).addContent((reportResultSet).detach()));		
			}	
		}
		catch (Exception e)
		{
			// Logged at SEVERE. The caller sees only the true return value.
			InfraDBUtils.logger.log(Level.SEVERE, "1000112", "Request " + queryName
					+ ". login to INFRA DB failed, failed to get environment data for user",
					new Object[] { queryName }, e);
			return true;
		}
		reportResultSet = null;
		return false;
	}
	
	/**
	 * Requests only licenses for the three listed feature codes. The root of the resulting
	 * document is moved under license-report.
	 */
	private Element getLicenseReport() throws PssInternalException{
		LinkedList<String> featuresFilter = new LinkedList<String>();
		featuresFilter.add("LUI");
		featuresFilter.add("LIS");
		featuresFilter.add("LFS");
		
		Licenses licenses = new Licenses();
		Document allValidLicenses = licenses.getAllValidLicenses(featuresFilter);
		Element licensesReport = new Element("license-report");
		licensesReport.addContent(allValidLicenses.getRootElement().detach());
		return licensesReport;
	}
	
	/**
	 * Builds rowsets/rowset with one row per stored connection, holding the producer and consumer
	 * ids as text. With no connections, the rowset is empty.
	 */
	private Element getEnvirnmentsConnectionsReport() throws PssInternalException{
		Element environmentsConnectionsReport = new Element("environments-connections-report");
		Element rowsets = new Element("rowsets");
		Element rowset = new Element("rowset");
		environmentsConnectionsReport.setContent(rowsets);
		rowsets.setContent(rowset);
		for (DbEnvironmentsConnection environmentsConnection : DbEnvironmentsConnections.loadAll()){
			Element row = new Element("row");
			row.addContent(new Element("producer").setText(Integer.toString(environmentsConnection.getProducer().getId())));
			row.addContent(new Element("consumer").setText(Integer.toString(environmentsConnection.getConsumer().getId())));
			rowset.addContent(row);
		}
		return environmentsConnectionsReport;
	}
	
	/**
	 * Returns a document whose root is an error element. It holds 11208 for a null result, the
	 * caller's code and message when the rowset error code is not 0, and code 0 otherwise. A
	 * result lacking rowset/error/code makes the chained getChild calls throw, and
	 * addQueryToReport treats that as a failed query.
	 */
	private Document checkErrorInResult (Element result,String queryName, String errorCode, String errorMessage){
		if (result == null)
		{
			InfraDBUtils.logger.log(Level.SEVERE, "1001953", "Failed to execute "+ queryName +" query. db error: resultset is null. " +
					"For additional information refer to the log file.", new Object[] {queryName});
			return new Document(RowsetConvertorParameters.getErrorElement("11208", "Failed to login. INFRA DB returned error. "));
		}
		else if (!result.getChild("rowset").getChild("error").getChildText("code").equals("0"))
		{
			String serverResponseErrorCode = result.getChild("rowset").getChild("error").getChildText("code");
			String  serverResponseErrorDesc = result.getChild("rowset").getChild("error").getChildText("description");
			InfraDBUtils.logger.log(Level.SEVERE, "1001960", "Failed to execute "+ queryName +"  query. errorCode : "+ serverResponseErrorCode +" Description : "+ serverResponseErrorDesc 
					+ ". For additional information refer to the log file.", null);
			return new Document(RowsetConvertorParameters.getErrorElement(errorCode, errorMessage));
		}
		return new Document(RowsetConvertorParameters.getErrorElement("0"));
	}
	
	/**
	 * Loads the instance for the calling thread's kind ahead of the first getLoginMap call.
	 */
	public static void load() throws PssInternalException{
		getInstance();
	}
}
