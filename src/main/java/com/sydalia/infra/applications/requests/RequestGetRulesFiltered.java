package com.sydalia.infra.applications.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.main.core.I3fpsFederationRequestor;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.federation.ProxyResponse;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Get query results from all proxies with the additional formatting visible to UI
 */
public abstract class RequestGetRulesFiltered implements InterfaceRequestXml {
	public static final String FILTER = "filter";
	
	protected abstract String getEntityId();
	protected abstract String getTechnology() throws PssInternalException;
	protected abstract void init(Element request) throws PssInternalException;
	protected abstract DbProxies getRelatedProxies() throws PssInternalException;
	
	

	/*****************************************************************************************************************/
	public InputStream getReturnedStream() throws Throwable {
		// NOT USED
		return null;
	}
	/*****************************************************************************************************************/
	public void doWork(Element request, Element response) throws Throwable {
		//Colects all informataion from the request and the setup files
		init(request);
		//Technology to filter
		String technology = getTechnology();
		
		//Get filter text
		String filter = request.getChildText(FILTER);
		//Get information about "focal" name and other DB parameters
		
		Element filterConf=getConf(technology);
		String focal=XmlUtility.getChildTextMandatory(filterConf,"focal");
		//Get information (queries) for DB access
		QueriesBuilder queriesForDbAccess =getQueryBuilder(filterConf,filter,technology,getEntityId());
		//Get list of the requested proxies
		LinkedList<Integer> proxiesIds=getProxiesIds(request);
		//Getting data from these proxies
		sendQuery(proxiesIds,response,queriesForDbAccess,focal);
	}
	/*****************************************************************************************************************/
	private LinkedList<Integer> getProxiesIds(Element request) throws PssInternalException{
		LinkedList<Integer> proxiesIds = new LinkedList<Integer>();
		String proxyName=XmlUtility.getChildTextMandatory(request, "PROXY");

		if(proxyName.equals(Code.ALL.getResourceText(new UiLanguage(request)))){
			//if ALL proxies selected, get all related proxies
			DbProxies proxies =getRelatedProxies();
			for(DbProxy proxy:proxies ){
				proxiesIds.add(proxy.getId());
			}
			return proxiesIds;
		}
		DbProxy proxy= DbProxy.loadByAlias(proxyName, true);
		proxiesIds.add(proxy.getId());
		return proxiesIds;
	}
	/*****************************************************************************************************************/
	private Element getConf(String technology) throws PssInternalException{
		String filterConfFile="./products/i3fp/dialogs/etc/db/"+EnhancedString.lower(technology)+"_db_access" + ".xml";
		return (new XmlBuilder(filterConfFile)).getRoot();
	}
	/*****************************************************************************************************************/
	private QueriesBuilder getQueryBuilder(Element filterConf,String filter, String technology, String rulesTypes)throws PssInternalException{
		//Get mandatory Elements from the setup
		String connectionPool=XmlUtility.getChildTextMandatory(filterConf,"connection-pool");
		String perdefinedFile=XmlUtility.getChildTextMandatory(filterConf,"pq-file");
		
		//Get entity type
		Element entityConf=filterConf.getChild("entities").getChild(rulesTypes);
		
		//Get optional Elements from the setup
		String pqName=entityConf.getAttributeValue("pq-name");
		if(pqName==null){
			pqName="IN-identifiers-list";
		}
		
		//Get mandatory Elements from the setup
		String focal=XmlUtility.getAttributeMandatory(entityConf,"name");
		String table=entityConf.getAttributeValue("table");

		//Prepare filter for Database query
		String condition=getConditionFromFilter(filter,focal);
		String pqParameters=condition;
		
		InfraQueriesBuilder queriesTemp = new InfraQueriesBuilder(connectionPool, true);
		
		Hashtable<String, String>pqSystemParameters = new Hashtable<String, String>();
		pqSystemParameters.put("condition",pqParameters);
		pqSystemParameters.put("identifier",focal);
		
		pqSystemParameters.put("source",technology);

		//Add optional parameter, "table" if it is specified
		if(table!=null){
			pqSystemParameters.put("table",table);
		}
		
		//Add specific query
		queriesTemp.addPredefinedInfra(pqName, pqName, null, null, perdefinedFile, null, pqSystemParameters, null);
		return queriesTemp;
	}
	/*****************************************************************************************************************/
	private void sendQuery(LinkedList<Integer> proxiesIds,Element response,QueriesBuilder queries, String focal) throws PssInternalException{
		//Issue request
		I3fpsFederationRequestor requestor = new I3fpsFederationRequestor("pw-data-retrieve", queries.toDocument().getRootElement(), 60000);
		LinkedList<ProxyResponse> proxyResponses=requestor.sendAndCheckToProxies(proxiesIds);

		//Create rowset element
		Element rowset= new Element("rowset");
		//Go through all received responses
		for(ProxyResponse proxyResponse: proxyResponses){
			Element elementResponse = proxyResponse.getResponseAsXml().getRootElement();
			//Get list of rows
			List<Element> rows =getRows(elementResponse );
			//Add list of rows to rowset element
			//Thus we colect rows from all responses to one element "rowset".
			rowset.addContent(rows);
		}
		//Add new resulted satements
		response.addContent(rowset);
	}
	/*****************************************************************************************************************/
	private List<Element> getRows(Element elementResponse){
		ArrayList<Element> rows=new ArrayList<Element>();
		//Try to get "rowset" from response
		Element rowset=elementResponse.getChild("rowset");
		//If resulted response contain "rowset"
		if (rowset==null){
			//return empty list
			return rows;
		}
		//Create list based on elements "row"
		List<Element> children = XmlUtility.getChildren(rowset, "row");
		rows.addAll(children);

		//Fix each element "row" in current list
		for(Element row:rows){
			fixRow(row);
		}
		return rows;
	}
	/*****************************************************************************************************************/
	/**
	 * Removes element "row" from response element
	 * rename each child element of row into "RULE"
	 * @param row
	 */
	private void fixRow(Element row){

		//Remove "row" element from parent
		row.detach();
			//Get all child elements of row
			for(Element attr:XmlUtility.getChildren(row)){
				//Rename each "row" child element
				attr.setName("RULE");
			}
	}
	/*****************************************************************************************************************/
	private String getConditionFromFilter(String filter,String destination){
		if(filter==null || filter.length()==0){
			return "1=1";
		}

		if(!filter.startsWith("*")){
			filter="*"+filter;
		}
		if(!filter.endsWith("*")){
			filter=filter+"*";
		}

		filter=new EnhancedString(filter).replaceAll("*", "%");
		filter=DialogsUtils.multipleQuot(filter);
		return destination+" "+"LIKE"+" "+"'"+filter+"'";
	}
}
