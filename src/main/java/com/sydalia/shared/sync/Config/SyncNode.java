/*
 * Reads one source or destination node of a table's sync config. Connection attributes come from
 * the node element itself, and the update, create and deleted field names come from its
 * sync-fields child. The table name is read once in the constructor, with line breaks turned into
 * spaces. Every other getter reads the element again on each call.
 */
package com.sydalia.shared.sync.Config;

import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class SyncNode {

	private Element syncNodeElement=null;
	private Element syncFields =null;
	private String m_tableName=null;

	public SyncNode(Element element) {
		syncNodeElement=element;
		// Looked up once; the three field getters below dereference it, so a node without this
		// child fails only when one of them is called.
		syncFields=syncNodeElement.getChild(Tags.SYNC_FIELDS);
		m_tableName=syncNodeElement.getAttributeValue("table_name");
		// Newlines and carriage returns become spaces so a table name wrapped across lines in the
		// XML stays one line in built SQL, e.g. "my\ntable" gives "my table".
		if (m_tableName!=null) {
			m_tableName=new EnhancedString(m_tableName).replaceAll("\n", " ");
			m_tableName=new EnhancedString(m_tableName).replaceAll("\r", " ");
		}
	}

	/**
	 * 
	 * @return the whole parameter value of 'server' attribute in this sync
	 *         node
	 */
	private String getServer() {

		return syncNodeElement.getAttributeValue(Tags.SERVER);
	}

	/**
	 * parses the node 'server' param and returns address value
	 * 
	 * @return address of the node
	 */
	public String getServerAddress() {

		String server = getServer();

		// The server value is read as address;port, e.g. "host1;1521" gives "host1"; without a
		// semicolon the address is empty.
		int index = server.indexOf(";");

		String Address = "";
		if (index > -1) {

			Address = server.substring(0, index);
		}

		return Address;
	}

	/**
	 * parses the node 'server' param and returns port value
	 * 
	 * @return port of the node
	 */
	public int getServerPort() {

		String server = getServer();

		int index = server.indexOf(";");

		String port = "";
		// For "host1;1521" this yields 1521; with no semicolon the string stays empty and parseInt
		// throws NumberFormatException.
		if (index > -1) {
			port = server.substring(index + 1);
		}

		return Integer.parseInt(port);
	}

	public String getConnectionPool() {

		return syncNodeElement.getAttributeValue(Tags.CONNRCTION_POOL);
	}

	public String getAlias() {

		return syncNodeElement.getAttributeValue(Tags.ALIAS);
	}

	public String getTableName() {
		return m_tableName;
	}

	public String getProductCode() {

		return syncNodeElement.getAttributeValue(Tags.PRODUCT_CODE);
	}

	public String getHandlerType() {
		return syncNodeElement.getAttributeValue(Tags.HANDLER_TYPE);
	}
	
	public String getHandlerName() {
		return syncNodeElement.getAttributeValue(Tags.HANDLER_NAME);
	}

	public String getUpdateTimeField() {

		return syncFields.getAttributeValue(Tags.UPDATE_TIME);
	}

	public String getCreateTimeField() {

		return syncFields.getAttributeValue(Tags.CREATE_TIME);
	}

	public String getDeletedField() {
		return syncFields.getAttributeValue(Tags.DELETED);
	}

	public int getCommitRowsLimit() {
		
		String tmp = syncNodeElement
                .getAttributeValue(Tags.SYNC_COMMIT_ROWS_LIMIT);
		// A missing or non-numeric limit gives 0, which the batch destination access reads as keep
		// its current limit.
		if (StringUtil.isNumeric(tmp)) {
			return (Integer.parseInt(tmp));	
		}
		return 0;
	}
}
