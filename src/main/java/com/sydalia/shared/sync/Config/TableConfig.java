/*
 * Gives typed access to one table's sync configuration element: sync type, source and destination
 * nodes, key and column pairs, an optional where clause and a dependency list. Each getter builds
 * a fresh wrapper over the matching child element. The class also exposes the whole element as a
 * single field named tableElement through the field access interface. Reads serialise the element
 * to XML text, and writes parse XML text back into a new element.
 */
package com.sydalia.shared.sync.Config;

import com.sydalia.shared.ObjectCom.FieldsAccess;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class TableConfig implements FieldsAccess {
	Element tableElement=null;

	/**
	 * Leaves the element null, so only setFieldValue can make the getters usable.
	 */
	public TableConfig() {
		
	}

	public TableConfig(Element element) {
		tableElement=element;
	}
	public String getSyncType() {
		return tableElement.getAttributeValue(Tags.SYNC_TYPE);
	}
	public SyncNode getSrcNode() {
		Element syncNodeElement=tableElement.getChild(Tags.SRC_NODE);
		return new SyncNode(syncNodeElement);
	}
	public SyncNode getDstNode() {
		Element syncNodeElement=tableElement.getChild(Tags.DST_NODE);
		return new SyncNode(syncNodeElement);
	}

	public ColumnPair getPKNode() {
		Element columnPairElement=tableElement.getChild(Tags.PK);
		return new ColumnPair(columnPairElement);
	}
	public ColumnPair getColumnsNode() {
		Element columnPairElement=tableElement.getChild(Tags.COLUMNS);
		return new ColumnPair(columnPairElement);
	}
	public String getWhere() {
		Element where = tableElement.getChild(Tags.WHERE);
		String sWhere = null;
		if (where != null) {
			sWhere = where.getText();
		}
		return sWhere;
	}
	/**
	 * dependencies for table
	 * 
	 * @return list of strings of dependencies, empty if none defined
	 */
    @SuppressWarnings("unchecked")
	public List<String> getTableDependencies() {
		Element dependencies = tableElement.getChild(Tags.DEPENDENCIES);
		List<String> dependenciesList = new ArrayList<String>();
		if (dependencies != null) {
			List<Element> list = dependencies.getChildren();
			// Each child's text is one table name, kept in document order; the child element names
			// are not checked.
			for (Element element : list) {
				String table = element.getText();
				dependenciesList.add(table);
			}
		}
		return dependenciesList;
	}	

	/**
	 * access to the table config element (which is an xml element) through
	 * the object access interface.
	 */
	public Collection<?> getFieldNameList() {
		ArrayList<String> fldList = new ArrayList<String>(1);
		fldList.add("tableElement");
		return fldList;
	}

	public Object getFieldValue(String fieldName) {

		// The field name is ignored; every name returns the serialised element.
		return new XmlPrinter(tableElement).toString();
	}

	public void setFieldValue(String fieldName, Object val) {
		// The value's string form is encoded as UTF-8 and parsed; on any failure the message is
		// printed and the previous element is kept.
		try {
			ByteArrayInputStream ba =
					new ByteArrayInputStream(val.toString().getBytes("UTF-8"));
			tableElement  = new XmlBuilder(ba).getRoot();
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public Collection<?> getAttributeNameList() {
		return null;
	}

	public Object getAttributeValue(String fieldName) {
		return null;
	}

	public void setAttributeValue(String fieldName, String val) {
		
	}
}
