/*
 * Runs a predefined query, keeps its XML answer, and lets callers walk its rows or read fields
 * such as the affected-row count. Every constructor funnels into the five-argument runAndCheck.
 * That method picks the pool by thread and either runs the request in focal or sends it out. It
 * can also save or reload a backup copy of the answer, then passes the root and each rowset
 * through XmlAnswer.checkNoError. Row access is cursor style: skipToNextRow must come before any
 * getCurrentRow method, because the current row starts as null. The static helpers offer the same
 * lookups on any answer element.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class I3DbQuery 
{

    /**
     * Service name given to the ClientRequestor when a query goes to the main pool.
     */
    public static final String SERVICE_QUERY ="pw-data-retrieve"  ;

	/**
	 * Root element of the checked answer, set once by the constructor and read by every row and
	 * count method.
	 */
	private Element m_result;
	/**
	 * Null before the first skipToNextRow and after it returns false; the getCurrentRow methods
	 * throw in both cases.
	 */
	private Element m_currentRow;
	/**
	 * Built lazily on first use, so construction never fails for an answer that has no rowset.
	 */
	private Iterator<?> m_rowsIterator = null;

	/**
	 * Constructor
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @param parameters
	 * @throws PssInternalException
	 */
	public I3DbQuery(String queryName, String predefinedQueryFile, Parameters parameters) throws PssInternalException
	{
		m_result = runAndCheck(queryName, predefinedQueryFile, parameters);
	}

	/**
	 * Constructor
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @param parameters
	 * @throws PssInternalException
	 */
	public I3DbQuery(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters) throws PssInternalException
	{
		m_result = runAndCheck(queryName, predefinedQueryFile, parameters);
	}

	/**
	 * Constructor
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @param bindVariables
	 * @throws PssInternalException
	 */
	public I3DbQuery(String queryName, String predefinedQueryFile, List<BindVariable> bindVariables/* BVs */) throws PssInternalException
	{
		m_result = runAndCheck(queryName, predefinedQueryFile, bindVariables/* BVs */);
	}

	/**
	 * Constructor
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @throws PssInternalException
	 */
	public I3DbQuery(String queryName, String predefinedQueryFile) throws PssInternalException
	{
		m_result = runAndCheck(queryName, predefinedQueryFile);
	}

	/**
	 * Constructor; the answer is kept in backupFile, and read from it when the server cannot be
	 * reached
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @param backupFile
	 * @throws PssInternalException
	 */
	public I3DbQuery(String queryName, String predefinedQueryFile, String backupFile) throws PssInternalException
	{
		// The only constructor that reaches the five-argument runAndCheck with a backup file; it
		// uses no parameters and no bind variables.
		m_result = runAndCheck(queryName, predefinedQueryFile, (Hashtable<String, String>) null, null/* BVs */, backupFile);
	}

	/**
	 * Return the number of affected rows of the DML command
	 * 
	 * @return int
	 * @throws RetrieverException
	 */
	public int getAffectedRows() throws RetrieverException
	{
		// Same result as countAffectedRows(); throws if rowset, rowset-info or affected-rows is
		// missing from the answer.
		return countAffectedRows(m_result);
	}

	private void initIterator() throws RetrieverException
	{
		// Kept once built, so repeated calls keep advancing through the same rows instead of
		// restarting.
		if (m_rowsIterator != null)
			return;

		Element rowset = m_result.getChild("rowset");
		checkNotNull(rowset, "cannot find element rowset in query result");

		List<?> rows = rowset.getChildren("row");
		m_rowsIterator = rows.iterator();
	}

	public boolean skipToNextRow() throws RetrieverException
	{
		initIterator();

		// Once the rows run out, every further call clears the current row and returns false.
		if (m_rowsIterator.hasNext())
		{
			m_currentRow = (Element) m_rowsIterator.next();
		} else
			m_currentRow = null;

		if (m_currentRow == null)
			return false;
		return true;
	}

	public HashMap<String, String> getCurrentRowValues() throws RetrieverException
	{
		// Reached when skipToNextRow was never called or last returned false.
		if (m_currentRow == null)
			throw new RetrieverException("cannot get value - already at end of rowset");

		HashMap<String, String> retVal = new HashMap<String, String>();

		for (Iterator<?> itr = m_currentRow.getChildren().iterator(); itr.hasNext();)
		{
			Element unitAnswer = (Element) itr.next();
			String key = unitAnswer.getName();
			String value = unitAnswer.getText();
			// Keys are the child element names; a column with the same name twice keeps only the
			// last value.
			if (value == null)
				value = "";
			retVal.put(key, value);
		}
		return retVal;
	}

	public LinkedList<Parameter> getCurrentRowParameters() throws PssInternalException
	{
		if (m_currentRow == null)
			throw new RetrieverException("cannot get value - already at end of rowset");

		// A list keeps column order and duplicate names, and unlike getCurrentRowValues the text
		// is not replaced when null.
		LinkedList<Parameter> retVal = new LinkedList<Parameter>();

		for (Iterator<?> itr = m_currentRow.getChildren().iterator(); itr.hasNext();)
		{
			Element unitAnswer = (Element) itr.next();
			String key = unitAnswer.getName();
			String value = unitAnswer.getText();
			retVal.add(new Parameter(key, value));
		}
		return retVal;
	}

	public String getCurrentRowColumnValue(String column) throws RetrieverException
	{
		if (m_currentRow == null)
			throw new RetrieverException("cannot get value - already at end of rowset");

		// getChild returns the first child with that name; a missing column throws a
		// RetrieverException instead of returning null.
		Element element = m_currentRow.getChild(column);
		checkNotNull(element, "cannot find column (" + column + ") in query result");
		return element.getText();
	}

	public int getCurrentRowColumnValueAsInteger(String column) throws RetrieverException
	{
		String retStr = getCurrentRowColumnValue(column);

		// The text is not trimmed here: "12" gives 12, while "" or " 12" throws an unchecked
		// NumberFormatException.
		return (new Integer(retStr)).intValue();
	}

	/**
	 * A flag column holds T or F (or true / false, as a boolean column is written).
	 */
	public boolean getCurrentRowColumnValueAsBoolean(String column) throws RetrieverException
	{
		// Trimmed and case-insensitive: " t " and "TRUE" give true, "f" gives false, and anything
		// else, such as "Y", throws.
		String value = getCurrentRowColumnValue(column).trim();
		if (value.equalsIgnoreCase("T") || value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("F") || value.equalsIgnoreCase("false"))
			return false;
		throw new RetrieverException("column (" + column + ") holds no flag (" + value + ")");
	}

	/**
	 * run a predefined query, and check that there is no error in the answer
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @return
	 * @throws RetrieverException
	 */
	static public Element runAndCheck(String queryName, String predefinedQueryFile) throws PssInternalException
	{
		return runAndCheck(queryName, predefinedQueryFile, (Parameters) null, null/* BVs */);
	}

	/**
	 * run a predefined query, and check that there is no error in the answer
	 * 
	 * @param queryName
	 * @param predefinedQueryFile
	 * @param parameters
	 * @return
	 * @throws RetrieverException
	 */
	static public Element runAndCheck(String queryName, String predefinedQueryFile, Parameters parameters) throws PssInternalException
	{
		return runAndCheck(queryName, predefinedQueryFile, parameters, null/* BVs */);
	}

	/**
	 * Gets query name, query file, query bind-variable-parameters, and execute the query on JRE14 parameters structure, and check that there is no
	 * error in the answer.
	 * 
	 * @return answer of the query.
	 */
	static public Element runAndCheck(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters) throws PssInternalException
	{
		return runAndCheck(queryName, predefinedQueryFile, parameters, null/* BVs */);
	}

	/**
	 * Gets query name, query file, query bind-variable-parameters, and execute the query (assuming that bind variables will be used).
	 * 
	 * @return answer of the query.
	 */
	static public Element runAndCheck(String queryName, String predefinedQueryFile, List<BindVariable> bindVariables/* BVs */) throws PssInternalException
	{
		return runAndCheck(queryName, predefinedQueryFile, (Parameters) null, bindVariables/* BVs */);
	}

	/**
	 * Converts Parameters to the Hashtable form the builder takes; null parameters stay null.
	 */
	static private Element runAndCheck(String queryName, String predefinedQueryFile, Parameters parameters, List<BindVariable> bindVariables/* BVs */)
			throws PssInternalException
	{
		Hashtable<String, String> jre14Paramaters = null;

		if (parameters != null)
			jre14Paramaters = parameters.getJre14Parameters();

		return runAndCheck(queryName, predefinedQueryFile, jre14Paramaters, bindVariables/* BVs */);
	}

	static public String getPoolName()
	{
		// Queries from the main thread use the "main" pool and all others use "hsql"; the pool
		// also decides where a sent request goes.
		if (MainThread.isMainThread())
		{
			return "main";			
		}
		else
		{
			return "hsql";
		}
	}

	static private Element runAndCheck(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables/* BVs */)
			throws PssInternalException
	{
		return runAndCheck(queryName, predefinedQueryFile, parameters, bindVariables/* BVs */, null);
	}

	static private Element runAndCheck(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables/* BVs */, String backupFile)
			throws PssInternalException
	{
		Element result = null;
		
		String poolName = getPoolName();

		QueriesBuilder query = new QueriesBuilder(poolName, true);
		
		// The same queryName fills the first two arguments.
		query.addPreDefinedRequest(queryName, queryName, null /* current fromTable */, null /* table ranges */, predefinedQueryFile, null /* NEW query from DB */, parameters, bindVariables/* BVs */);

		Document doc = null;
		
		// The in-focal branch has no backup fallback, so its errors reach the caller unchanged.
		if (CommunicationForI3FP.inI3FP && !QueryThreadData.isSendToMain())
		{
			doc = query.runRequestInFocal();
		}
		else
		{
			try
			{		
				// The main pool goes through a ClientRequestor to SERVICE_QUERY at /main, and the
				// hsql pool goes to focal.
				if (poolName.equals("main"))
				{
					ClientRequestor request = new ClientRequestor(SERVICE_QUERY, "/main");
					
					doc = query.sendRequest(request).getXml();
				}
				else
				{
					doc = query.sendRequestToFocal();
				}
			} catch (PssInternalException e)
			{
				// Falls back only when a backup file is given, the error is a connect error, the
				// file exists and it parses; otherwise the original error is rethrown.
				doc = readFromBackup(e, backupFile);
				if (doc == null)
				{
					throw e;
				}
			}
		}
		
		// Runs for fresh and backup-loaded answers alike, and before checkAnswer, so an answer
		// that carries an error is still written to the backup file.
		saveBackup(doc, backupFile);

		result = doc.getRootElement();

		checkAnswer(result, queryName, predefinedQueryFile);

		return result;
	}

	private static void saveBackup(Document doc, String backupFile) throws PssInternalException
	{
		if (backupFile == null)
		{
			return;
		}

		XmlPrinter xmlPrinter = new XmlPrinter(doc);
		xmlPrinter.print(backupFile);
	}

	/**
	 * Every failure here yields null, so the caller rethrows the original retrieval error rather
	 * than a parse error.
	 */
	private static Document readFromBackup(PssInternalException retrieveError, String backupFile)
	{
		if (backupFile == null)
			return null;

		if (!CommunicationConnectException.isConnectError(retrieveError))
		{
			return null;
		}

		if (!new File(backupFile).exists())
			return null;
		
		try
		{
			return new XmlBuilder(backupFile).getDocument();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static public void checkAnswer(Element answer, String query, String file) throws RetrieverException
	{
		try
		{
			// The root is checked first, then every rowset child in document order.
			XmlAnswer.checkNoError(answer);
			List<?> rowsets = answer.getChildren("rowset");
			if (rowsets == null)
				return;

			for (Iterator<?> itr = rowsets.iterator(); itr.hasNext();)
			{
				Element rowset = (Element) itr.next();
				XmlAnswer.checkNoError(rowset);
			}
		} catch (PssInternalException e)
		{
			// Wraps the failure with the query and file names so the message shows which
			// predefined query failed.
			String errorMsg = "Error in Xml answer to db query (" + query + ") file(" + file + "): " + e.getDebugMessage();
			throw new RetrieverException(errorMsg, e);
		}
	}

	public int countAffectedRows() throws RetrieverException
	{
		return countAffectedRows(m_result);
	}

	/**
	 * Follows rowset, rowset-info, affected-rows and trims the text: " 3 " gives 3, while
	 * non-numeric text throws NumberFormatException.
	 */
	static public int countAffectedRows(Element query) throws RetrieverException
	{
		checkNotNull(query, "result query is null");
		Element element = query.getChild("rowset");
		checkNotNull(element, "cannot find element rowset in query result");
		element = element.getChild("rowset-info");
		checkNotNull(element, "cannot find element rowset-info in query result");
		element = element.getChild("affected-rows");
		checkNotNull(element, "cannot find element affected-rows in query result");
		String affectedRows = element.getText();

		// return the number of affectedRows
		return (new Integer(affectedRows.trim())).intValue();
	}

	static private void checkNotNull(Element element, String errorMessage) throws RetrieverException
	{
		if (element == null)
			throw new RetrieverException(errorMessage);
	}

	static private void checkNotNull(List<?> list, String errorMessage) throws RetrieverException
	{
		if (list == null)
			throw new RetrieverException(errorMessage);
	}

	/**
	 * Reads only the first row of the first rowset; use getListOfRows or the cursor methods to
	 * reach later rows.
	 */
	static public String getRowColumn(Element query, String column) throws RetrieverException
	{
		checkNotNull(query, "result query is null");
		Element element = query.getChild("rowset");
		checkNotNull(element, "cannot find element rowset in query result");
		element = element.getChild("row");
		checkNotNull(element, "cannot find element row in query result");
		element = element.getChild(column);
		checkNotNull(element, "cannot find element " + column + " in query result");
		return element.getText();
	}

	static public Element getRow(Element query) throws RetrieverException
	{
		checkNotNull(query, "result query is null");
		Element element = query.getChild("rowset");
		checkNotNull(element, "cannot find element rowset in query result");
		element = element.getChild("row");
		checkNotNull(element, "cannot find element row in query result");
		return element;
	}

	static public List<?> getListOfRows(Element query) throws RetrieverException
	{
		checkNotNull(query, "result query is null");
		Element element = query.getChild("rowset");
		checkNotNull(element, "cannot find element rowset in query result");
		// Works on a clone, so detaching rowset-info and error leaves the stored answer intact;
		// both must exist or this throws, and the returned children belong to the clone.
		element = (Element) element.clone();
		Element rowsetInfo = element.getChild("rowset-info");
		checkNotNull(rowsetInfo, "cannot find element rowset-info in query result");
		rowsetInfo.detach();
		Element error = element.getChild("error");
		checkNotNull(error, "cannot find element error in query result");
		error.detach();

		List<?> listOfRows = element.getChildren();
		checkNotNull(listOfRows, "cannot find list of rows in query result");
		return listOfRows;
	}

	/**
	 * 
	 * @return answer of the query
	 */
	public Element getResult()
	{
		// Returns the stored element itself, so changes made by the caller affect later row and
		// count reads.
		return m_result;
	}

}
