/*
 * Static helpers for running named queries and reading their JDOM replies. With no database name,
 * performQuery hands the request to I3DbQuery.runAndCheck. With a database name, it builds a
 * QueriesBuilder request paged from the parameters, then checks the root and each rowset for an
 * error element whose code is not "0". affectedRows walks result, rowset, rowset-info and
 * affected-rows to read an update count. The lookup helpers throw a plain Exception when an
 * expected child is missing. getErrorElement builds the same error, code and description shape
 * that checkElementError reads, and no state is shared between calls.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalAddException;

public class DBUtils {

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String ERROR_TAG_NAME = "error";
	private static final String ERROR_CODE_TAG_NAME = "code";
	private static final String ERROR_DESCRIPTION ="description";
	
	
	/**
	 * Unlike Element.getChild, this never returns null: a missing child becomes an Exception
	 * naming it, so callers can chain lookups without null checks.
	 */
	public static Element getSubElement(Element srcElement, String subElementName) throws Exception {
		Element internalElement = srcElement.getChild(subElementName);
		if(internalElement == null) {
			throw new Exception("element ("+ subElementName+ ") not found in xml");
		}
		return internalElement;
	}
	
	/**
	 * Only a missing child throws; a child that is present but empty returns "".
	 */
	public static String getSubElementText(Element srcElement, String subElementName) throws Exception {
		Element internalElement = srcElement.getChild(subElementName);
		if(internalElement == null) {
			throw new Exception("element ("+ subElementName+ ") not found in xml");
		}
		return internalElement.getText();
	}
	
	public static void checkNull(Object p_object, String omesage) throws Exception {
		if(p_object == null) {
			throw new Exception(omesage);
		}
	}
	
	/**
	 * This path goes straight to I3DbQuery.runAndCheck, and checkError below is not called here.
	 */
	public static Element performQuery(
		Parameters parms,
		String m_requestFileName,
		String requestName) throws Exception {
	
		return I3DbQuery.runAndCheck(requestName, m_requestFileName, parms);
	}
	
	public static Element performQuery(
		Parameters parms,
		String m_requestFileName,
		String requestName,
		String DB) throws Exception {
	
		QueriesBuilder qb = new QueriesBuilder(DB,false);
		// If number-of-records is absent it becomes -1. A negative count also forces the skip to 0
		// below.
		Integer fetchRows = parms.getParameterValueAsInteger("number-of-records",false);
		if(fetchRows == null) {
			fetchRows = new Integer(-1);
		}
		Integer skipRows = parms.getParameterValueAsInteger("page-number",false);
		// page-number counts from 1. With 20 records per page, page 3 skips (3-1)*20 = 40 rows;
		// with no page number the skip is 0.
		if(skipRows== null || fetchRows.intValue() < 0) {
			skipRows = new Integer(0);
		}
		else {
			skipRows = new Integer ((skipRows.intValue()-1)*fetchRows.intValue());
		}
		MetaDataBuilder metaData =
			new MetaDataBuilder(fetchRows.intValue(),skipRows.intValue(), 1000);
		
		qb.addPreDefinedRequest("in", requestName, null, null, m_requestFileName, metaData, parms.getJre14Parameters(), null);
		Document doc = null;
		// A failure while running is rewrapped with the request name, so the logged error shows
		// which query failed.
		try {
			doc = qb.runRequestInFocal();
		}
		catch (Exception e) {
			throw new PssInternalException(e, "error in query " + requestName);
		}
	 	Element main = doc.getRootElement();
	 	// Throws if the root or any rowset carries an error element with a non-zero code, so a
	 	// caller only gets back replies that report no error.
	 	checkError(main);
	 	return main;
	}
	
	/**
	 * Only the root and its direct rowset children are checked; error elements nested deeper are
	 * not looked at.
	 */
	private static void checkError(Element holder) throws Exception {
		checkElementError(holder);
		List rowsets = holder.getChildren("rowset");
		Iterator iter = rowsets.iterator();
		while(iter.hasNext()) {
			Element rowset = (Element)iter.next(); 
			checkElementError(rowset);
		}
	}

	static void checkElementError(Element holder) throws Exception {
		Element error_h = holder.getChild(ERROR_TAG_NAME);
		if(error_h == null) {
			return;
		}
		// A code of "0" means success, and an element with no error child passes as well.
		if(!error_h.getChildText(ERROR_CODE_TAG_NAME).equals("0")) {
			throw new Exception("Error in element (" + holder.getName() + ")"  + error_h.getChildText(ERROR_CODE_TAG_NAME) + 
				" " + error_h.getChildText(ERROR_DESCRIPTION)); 
		}
	}

	/**
	 * Reads the count from the first rowset only, and each missing level throws its own message.
	 * The text is trimmed before parsing, so " 3 " gives 3, while non-numeric text throws
	 * NumberFormatException.
	 */
	public static int affectedRows(
		Element result) throws Exception {
			
		checkNull(result, "cannot find result in query.");
		
		Element elTmp = null;

		elTmp = result.getChild("rowset");
		checkNull(elTmp, "cannot find column rowset in query result");
		
		elTmp = elTmp.getChild("rowset-info");
		checkNull(elTmp, "cannot find column rowset-info in query result");

		elTmp = elTmp.getChild("affected-rows");
		checkNull(elTmp, "cannot find column affected-rows in query result");

		String affectedText = elTmp.getText();
		int affectedRows = new Integer(affectedText.trim()).intValue();

		return affectedRows;
	}

	static String dateToString(Date date) {
		// A new SimpleDateFormat is made on each call, so no formatter is shared between threads.
		// The output is year-month-day joined by hyphens.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		String result = df.format(date);
		return result;
	}

	
	static Date stringToDate(
		String str) throws Exception {
		
		// SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls into
		// the next year instead of failing. Only a ParseException is wrapped as
		// PssInternalException.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		try {
			Date date= df.parse(str);
			return date;
		}
		catch (ParseException e) {
			throw new PssInternalException(e, "error formatting date");
		}
	}

	/**
	 * Only null and "" count as unfilled, so a string of spaces is filled.
	 */
	static boolean isFilled(String str) {
		if(str == null) {
			return false;
		}
		if(str.length() == 0) {
			return false;
		}
		return true;
	}
	
	public static Element getErrorElement(String errorCode) {
		Element errorElement = new Element("error");
		Element errorCodeElement = new Element("code");
		
		errorCodeElement.setText(errorCode);
		
		try {
			errorElement.addContent(errorCodeElement);
		} catch (IllegalAddException e) {
			// An IllegalAddException is only printed; the error element is still returned.
			e.printStackTrace();
		}
		
		return errorElement;
		
	}
	
	/**
	 * Same shape as the single-argument form plus a description child, which is what
	 * checkElementError puts into its message.
	 */
	public static Element getErrorElement(String errorCode, String errorDescription) {
		Element errorElement = new Element("error");
		Element errorCodeElement = new Element("code");
		Element errorDescriptionElem = new Element("description");
		
		errorCodeElement.setText(errorCode);
		errorDescriptionElem.setText(errorDescription);
		
		try {
			errorElement.addContent(errorCodeElement);
			errorElement.addContent(errorDescriptionElem);
		} catch (IllegalAddException e) {
			e.printStackTrace();
		}
		
		return errorElement;
		
	}
	
	
}
