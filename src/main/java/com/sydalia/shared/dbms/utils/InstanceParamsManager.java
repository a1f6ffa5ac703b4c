/*
 * Reads process parameters through predefined queries and writes them with direct JDBC statements.
 * The getProcessParameters overloads fill in a default instance id of -1, which means no instance
 * filter, and a default runInFocal of false. They choose a named query from
 * ps_pw_predefined_queries.xml and run it with runRequestInFocal or sendRequestToFocal. They then
 * turn any error in the answer into RetrieverException and pass the result to modifyResponse,
 * which folds the one-row-per-parameter answer into one row per INSTANCE_ID. addNewParam and
 * updateParam insert or change a row of PW_PWIP_INSTANCE_PARAM and commit on the given connection.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class InstanceParamsManager
{
	public static Document getProcessParameters(int pwse_id) throws RetrieverException
	{
		return getProcessParameters(pwse_id, -1, false);
	}
	public static Document getProcessParameters(int pwse_id, boolean runInFocal) throws RetrieverException
	{
		return getProcessParameters(pwse_id, -1, runInFocal);
	}
	public static Document getProcessParameters(int pwse_id, int pwii_id) throws RetrieverException
	{
		return getProcessParameters(pwse_id,pwii_id,false);
	}
	
	public static Document getProcessParameters(int pwse_id, int pwii_id, boolean runInFocal) throws RetrieverException
	{
		// Any pwii_id other than 0, the -1 default included, keeps the instance-based query unless
		// pwse_id is one of the listed values, which use the no-instance query.
		boolean instanceBased = true;
		if (pwii_id == 0 || pwse_id == 7 || pwse_id == 14 || pwse_id == 28 || pwse_id == 38 || pwse_id == 71)
			instanceBased = false;

		return getProcessParameters(pwse_id, pwii_id, instanceBased, runInFocal);
	}
	
	private static Document getProcessParameters(int pwse_id, int pwii_id, boolean with_instance_id, boolean runInFocal) throws RetrieverException
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		ArrayList<BindVariable> bindVars = new ArrayList<BindVariable>();
		
		String replaceStr = new String();

		// -1 leaves the conditions text empty; any other id, 0 included, goes into the conditions
		// text parameter rather than into a bind variable.
		if(pwii_id != -1)
			replaceStr = " AND PWII_ID = " + pwii_id; 

		parameters.put("conditions", replaceStr);
		
		String predefinedName = null;
		if (with_instance_id)
		{
			if (pwse_id == 2)
				predefinedName = "select_process_parameters_by_cluster";
			else
				predefinedName = "select_process_parameters";
			
		}
		else
			predefinedName = "select_process_parameters_no_instance";

		// pwse_id is the only bind variable, at position 1, passed as text with type integer.
		bindVars.add(new BindVariable(1, String.valueOf(pwse_id), "integer"));

		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest(
				"1000", 				// request ID
				predefinedName,			// the name of the predefined query 
				null,					
				null,					
				"ps_pw_predefined_queries.xml",
				null,					
				parameters,
				bindVars);				
		Document doc = null;
		if(runInFocal)
		{
			doc = qb.runRequestInFocal();			
		}
		else
		{
			doc = qb.sendRequestToFocal();
		}
		
		try {
			// An error at any level of the answer is wrapped in RetrieverException, so callers
			// deal with a single exception type.
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
		} catch (PssInternalException e) {
			throw new RetrieverException("Error getting process parameters.", e);
		}
		
		return modifyResponse(doc, "INSTANCE_ID");
	}
	public static Document getProcessParametersByInstance(int pwse_id) throws RetrieverException, CommunicationException
	{
		// Only pwse_id 2 uses the by-instance query; any other id falls back to
		// getProcessParameters with no instance filter, sent with sendRequestToFocal.
		if (pwse_id != 2)
			return getProcessParameters(pwse_id);
		
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		ArrayList<BindVariable> bindVars = new ArrayList<BindVariable>();				
		
		String predefinedName = null;
		predefinedName = "select_process_parameters_by_instance";

		bindVars.add(new BindVariable(1, String.valueOf(pwse_id), "integer"));

		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest(
				"1000", 				// request ID
				predefinedName,			// the name of the predefined query 
				null,					
				null,					
				"ps_pw_predefined_queries.xml",
				null,					
				parameters,
				bindVars);				
		Document doc = qb.sendRequestToFocal();			

		try {
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
		} catch (PssInternalException e) {
			throw new RetrieverException("Error getting process parameters.", e);
		}
		
		return modifyResponse(doc, "INSTANCE_ID");
	}
	
	/**
	 * Merges the PARAM_NAME/PARAM_VALUE rows sharing the same axis value into a
	 * single row holding one child element per parameter.
	 */
	public static Document modifyResponse(Document doc, String axisColumn)
	{
		Element rowset = doc.getRootElement().getChild("rowset");
		List<Element> rows = XmlUtility.getChildren(rowset);
		// Maps each axis value to the first row seen with it; that row is kept and receives every
		// parameter of its group.
		HashMap<String,Element> map = new LinkedHashMap<String,Element>();
		Element row = null;
        int i = 0;
        
		ListIterator<Element> iter = rows.listIterator();
		while (iter.hasNext())
		{
	    	Element currRow = iter.next();

	    	if (!currRow.getName().equals("row")) continue;

        	// Every row needs the axis, USE_DEFAULTS, PARAM_NAME and PARAM_VALUE children; a
        	// missing one makes getText throw NullPointerException.
        	String currAxis = currRow.getChild(axisColumn).getText();
        	String useDefaults = currRow.getChild("USE_DEFAULTS").getText();
            String colName  = currRow.getChild("PARAM_NAME").getText();
            String colValue = currRow.getChild("PARAM_VALUE").getText();
            
			// The first row of a group is numbered 1, 2, ... in order of appearance and loses its
			// name/value pair, which is re-added below as a child element; later rows of the group
			// are removed from the list once their pair moves to the kept row.
			if ((row = map.get(currAxis)) == null) 
            {
                row = currRow;
                i++;
            	row.setAttribute("rownum", String.valueOf(i));
            	row.removeChild("PARAM_NAME");
            	row.removeChild("PARAM_VALUE");
            }
            else
            {
            	row = map.get(currAxis);
            	iter.remove();
            }
			
			// A single "F" in a group sets the kept row's USE_DEFAULTS to "F"; otherwise the first
			// row's value stays. Rows A/N1/T, A/N2/F, B/N1/T give row A (rownum 1) with N1, N2 and
			// F, and row B (rownum 2) with N1 and T.
			if (useDefaults.equals("F")) {
				row.getChild("USE_DEFAULTS").setText(useDefaults);
			}
			
            // The parameter name becomes an element name, so it must be a valid XML name or JDOM
            // rejects it; a name repeated within a group yields two children with that name.
            row.addContent(new Element(colName).setText(colValue));
			map.put(currAxis, row);
		}
    	// The kept rows are still attached to the rowset and must be detached before being added
    	// again. The re-added order follows first appearance, matching rownum.
    	rowset.getChildren("row").clear();
		rowset.addContent(map.values());
			
		return doc;
	}
	
	public static void addNewParam(int pwse_id, String paramName, String paramValue, Connection con) throws SQLException
	{
		// The shorter overloads of addNewParam and updateParam use instance id 0.
		addNewParam(pwse_id, 0, paramName, paramValue, con);
	}
	public static void addNewParam(int pwse_id, int pwii_id, String paramName, String paramValue, Connection con) throws SQLException
	{
		String sqlStr = "INSERT INTO PW_PWIP_INSTANCE_PARAM(PWIP_PWSE_ID, PWIP_PARAM_NAME, PWIP_INCE_ID, PWIP_PARAM_VALUE) VALUES (?,?,?,?)";
		PreparedStatement stat = null;
		try
		{
			stat = con.prepareStatement(sqlStr);
			stat.setInt(1, pwse_id);
			stat.setString(2, paramName);
			stat.setInt(3, pwii_id);
			stat.setString(4, paramValue);
			stat.executeUpdate();
			// Committing here also commits any earlier uncommitted work on the same connection;
			// the statement is closed on success and on SQLException, which is then rethrown.
			con.commit();
			stat.close();
		}
		catch (SQLException ex)
		{
			if (stat != null) stat.close();
			throw ex;
		}
	}
	
	public static void updateParam(int pwse_id, String paramName, String newValue, Connection con) throws SQLException
	{
		updateParam(pwse_id, 0, paramName, newValue, con);
	}
	
	public static void updateParam(int pwse_id, int pwii_id, String paramName, String newValue, Connection con) throws SQLException
	{
		String sqlStr = "UPDATE PW_PWIP_INSTANCE_PARAM SET PWIP_PARAM_VALUE = ? WHERE PWIP_PWSE_ID = ?  AND PWIP_PARAM_NAME = ? AND PWIP_INCE_ID = ?";
		PreparedStatement stat = null;
		try
		{
			stat = con.prepareStatement(sqlStr);
			stat.setString(1, newValue);
			stat.setInt(2, pwse_id);
			stat.setString(3, paramName);
			stat.setInt(4, pwii_id);
			// When no row matches the service, name and instance the table is left unchanged
			// without error, since the update count is not checked.
			stat.executeUpdate();
			con.commit();
			stat.close();
		}
		catch (SQLException ex)
		{
			if (stat != null) stat.close();
			throw ex;
		}
	}
	
	public static void main(String[] args)
	{
		try {
		// Prints the parameters for pwse_id 2 and instance 1101 to standard output.
		Document doc = getProcessParameters(2, 1101);
		
		 new XMLOutputter().output(doc, System.out);
		
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

}
