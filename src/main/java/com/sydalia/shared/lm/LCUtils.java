/*
 * Static helpers used by the classes in this package: JDOM child lookups that throw InfraException
 * instead of returning null, a wrapper that runs a named query from a query file, reading the
 * affected-row count and error block of a query result, GMT date conversion and a non-empty string
 * test.
 */
package com.sydalia.shared.lm;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.text.ParseException;
import java.util.Date;

import org.jdom.Element;

public class LCUtils {
    
	/**
	 * JDOM's getChild returns null for a missing child; this turns that into an InfraException
	 * naming the element.
	 */
	public static Element getSubElement(Element element, String name) throws PssInternalException {
        Element node = element.getChild(name);     
        if (node == null) {
        	throw new InfraException(null,"element ("+name+") not found in xml");
        }
        return node;
    } 

	public static String getSubElementText(Element element, String name) throws PssInternalException {
		Element node = element.getChild(name);     
		if (node == null) {
			throw new InfraException(null,"element ("+name+") not found in xml");
		}
		return node.getText();
    } 
    
    public static void checkNull(Object o, String s) throws PssInternalException {
    	if (o == null) {
    		throw new InfraException(null,s);
    	}
    }
    
    /**
     * Any failure is rethrown with the query name added to the message.
     */
    public static Element performQuery(Parameters parms,String file, String query) throws PssInternalException {
        try {
            return I3DbQuery.runAndCheck(query, file, parms);
        } catch (PssInternalException e) {
        	throw new InfraException(e, "error in query "+query);
        }
    }

    /**
     * No error child means success; code "0" also passes, while any other code throws with the
     * element name, code and description.
     */
    static void checkElementError(Element element) throws PssInternalException {
    	Element error = element.getChild("error");
    	if (error == null) {
    		return;
    	}
    	if (!error.getChildText("code").equals("0")) {
        	throw new InfraException(null,"Error in element ("+element.getName() + ")"+error.getChildText("code") + " "
    				+ error.getChildText("description"));
    		
    	}
    }
    
    /**
     * Follows rowset, rowset-info and affected-rows, throwing at the first missing level; the text
     * is trimmed, so " 3 " gives 3, and non-numeric text throws NumberFormatException.
     */
    public static int affectedRows(Element result) throws PssInternalException {
    	checkNull(result,"cannot find result in query.");
        Element elTmp = result.getChild("rowset");
        checkNull(elTmp,"cannot find column rowset in query result");
    	elTmp = elTmp.getChild("rowset-info");
        checkNull(elTmp,"cannot find column rowset-info in query result");
    	elTmp = elTmp.getChild("affected-rows");
        checkNull(elTmp,"cannot find column affected-rows in query result");
    	String affectedText = elTmp.getText();
    	int affectedRows = new Integer(affectedText.trim());
    	return affectedRows;
    }
    
    static String dateToString(Date date) {
        String result = PsDateFormat.formatGMT(date);
        return result;
    }
    
    /**
     * A ParseException is rethrown as InfraException with the offending text.
     */
    static Date stringToDate(String text) throws PssInternalException {
        long time;
        try {
            time = PsDateFormat.parseGMT(text).getTime();
        } catch (ParseException e) {
        	throw new InfraException(e, "cannot format date ("+text+")");
        }
        Date result = new Date(time);
        return result;
    }

    /**
     * Only null and "" count as empty; whitespace such as " " counts as filled.
     */
    static boolean isFilled(String value) {
        if (value == null) {
            return false;
        }
        if (value.length() == 0) {
            return false;
        }
        return true;
    }
}
