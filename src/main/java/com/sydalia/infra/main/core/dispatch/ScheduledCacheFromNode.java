/*
 * Refreshes a local cache table from query results gathered from every proxy of a product, with
 * the details supplied by subclasses. Those details are the destination product, the per-proxy
 * query, the table name, the column prefix and the varchar columns. run works only when
 * MainThread.handleMainScheduledTask allows. It sends one "pw-data-retrieve" request per proxy
 * through RequestDispatcher in immediate mode. For each node it then deletes the rows whose
 * prefixed INPX_ID equals the proxy id and inserts one row per returned "row" element. A failure
 * for one node is logged and the next node is processed.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

public abstract class ScheduledCacheFromNode implements Runnable {

	public void run() {
		try {
			// Returns without any work when the helper reports that this scheduled run should not
			// go ahead here.
			if (!MainThread.handleMainScheduledTask()) {
				return;
			}
			
			doWork();
			// postDoWork runs only when doWork completes without an exception; any exception is
			// logged at severe level.
			postDoWork();
		} catch (Exception e) {
			MainDispatchLogger.getLogger().severe("1002810", e);
		}
	}
	
	private void doWork() throws PssInternalException {
		// get each node's response, then delete all records properly in the cache, and then insert everything back
		// log in case of error!
		Map<Integer, ProxyResponseMessage> proxyResponses = getNodeResponses();
		// Column names are matched exactly, with case, against the child element names of each
		// row.
		TreeSet<String> varcharColumns = new TreeSet<String>(Arrays.asList(getVarcharColumnNames()));
		
		for (Map.Entry<Integer, ProxyResponseMessage> entry : proxyResponses.entrySet()) {

			// The proxy id, as text, is used both in the DELETE filter and as the INPX_ID value of
			// every inserted row.
			String key = entry.getKey().toString();
			Element rowset;
			
			try {
				rowset = extractRowset(entry.getValue());
			} catch (InfraException e) {
				MainDispatchLogger.getLogger().warning("1002812", null, new Object[] { key }, e);
				continue; // move to next node
			}
			
			try {
				executeStatement("DELETE FROM " + getTableName() + " WHERE " + getColumnPrefix() + "INPX_ID=" + key, null);
				
				@SuppressWarnings("unchecked")
				List rows = rowset.getChildren("row");
				for (Object o: rows) {
					insertRowToCache(varcharColumns, key, (Element) o);
				}
			} catch (PssInternalException e) {
				MainDispatchLogger.getLogger().warning("1002812", null, new Object[] { key }, e);
				continue; // move to next node
			}
		}
	}
	
	/**
	 * Reads the error element from the rowset if one exists, otherwise from the root. Error code
	 * "0" returns the rowset; any other code throws with the error element printed as XML.
	 */
	private Element extractRowset(ProxyResponseMessage message) throws PssInternalException, InfraException {
		Document responseDoc = message.getResponseDocument();
		Element root = responseDoc.getRootElement();
		
		Element rowset = root.getChild("rowset");
		Element error = (rowset == null ? root.getChild("error"): rowset.getChild("error"));
		
		String errorCode = error.getChildText("code");
		
		if (errorCode.equals("0")) {
			return rowset;
		}
		
		String errorMsg = new XmlPrinter(error).toString();
		errorMsg = "Error in query response:" + errorMsg;
		
		throw new InfraException(null, errorMsg);
	}
	
	/**
	 * Builds one INSERT with the node id as a literal and one placeholder per child element.
	 * Example: prefix C_, node 5 and a row with NAME=a (varchar) and QTY empty give INSERT INTO T
	 * (C_INPX_ID,C_NAME,C_QTY) VALUES (5,?,?), bound to "a" and null.
	 */
	private void insertRowToCache(TreeSet<String> varcharColumns, String nodeId, Element el) throws PssInternalException {
		StringBuffer sql = new StringBuffer();
		StringBuffer values = new StringBuffer();
		QuickBind bind = new QuickBind();
		
		sql.append("INSERT INTO ").append(getTableName()).append(" (").append(getColumnPrefix()).append("INPX_ID");
		values.append(nodeId);
		
		@SuppressWarnings("unchecked")
		List children = el.getChildren();
		for (Object child: children) {
			Element elChild = (Element) child;
			
			sql.append(",").append(getColumnPrefix()).append(elChild.getName());
			values.append(",?");

			String value = elChild.getText();
			
			// Varchar columns keep empty text as an empty string; other columns bind null for
			// empty text. All values are bound as strings.
			if (varcharColumns.contains(elChild.getName())) {
				bind.add(value, QuickBind.TYPE_STRING);
			} else {
				bind.add(value.length() > 0 ? value : null, QuickBind.TYPE_STRING);
			}
		}
		
		sql.append(") VALUES (").append(values).append(")");
		executeStatement(sql.toString(), bind.getVariables());
	}

	private void executeStatement(String statement, List<BindVariable> bindVariables) throws PssInternalException {
		new I3DbFreeQuery(statement, bindVariables).free();
	}

	/**
	 * Default includes disabled proxies; override to return true to query enabled ones only.
	 */
	protected boolean getOnlyEnabledProxies() {
		return false;
	}
	
	/**
	 * use this method if you want some post-processing after the execution of the insertion to the cache. No need to
	 * override.
	 */
	protected void postDoWork() {
	}
	
	private Map<Integer, ProxyResponseMessage> getNodeResponses() throws PssInternalException {
		DbProxies proxies = DbProxies.loadByProduct(getDestinationProductCode(), getOnlyEnabledProxies());
		Map<Integer, ProxyRequestMessage> messageMap = new HashMap<Integer, ProxyRequestMessage>();

		for (DbProxy proxy : proxies) {
			ProxyRequestMessage proxyMessage = getProxyMessage(proxy);
			messageMap.put(proxy.getId(), proxyMessage);
		}
		 
		return RequestDispatcher.sendAndReceive(messageMap);
	}
	
	private ProxyRequestMessage getProxyMessage(DbProxy dbProxy) throws PssInternalException {
		QueriesBuilder queriesBuilder = getQuery(dbProxy);
		
 		// The request goes to product RegisteredProductInfrastructure.PRODUCT_CODE, installation
 		// FOCAL, with the subclass query as its document.
 		ProxyRequestMessage proxyMessage = new ProxyRequestMessage(
				"pw-data-retrieve", 	// message type
				RegisteredProductInfrastructure.PRODUCT_CODE,
				InstallationCode.FOCAL,
				queriesBuilder.toDocument()); // message
		
 		return proxyMessage;
	}
	
	protected abstract ProductCode getDestinationProductCode();
	
	protected abstract QueriesBuilder getQuery(DbProxy dbProxy) throws PssInternalException;
	
	/**
	 * Prepended to INPX_ID and to every row element name to form column names.
	 */
	protected abstract String getColumnPrefix();
	
	protected abstract String getTableName();
	
	protected abstract String[] getVarcharColumnNames();
}
