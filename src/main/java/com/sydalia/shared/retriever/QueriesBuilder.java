package com.sydalia.shared.retriever;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.Tags;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds a request of one or more queries on a connection pool and runs it, either in this JVM
 * (runRequestInFocal) or through the pw-data-retrieve service of another (sendRequest...).
 * <p>
 * The request:
 * &lt;queries&gt;&lt;connection-pool/&gt;&lt;single-connection/&gt; then one
 * &lt;predefined-request id=""&gt; (name, file-name, section, version, meta-data, parameters,
 * bind-variable) or &lt;free-query id=""&gt; (query-text, meta-data, bind-variable) per query.
 * <p>
 * The answer: &lt;rowsets&gt; holding, per query, &lt;rowset id=""&gt; with
 * &lt;rowset-info&gt;&lt;affected-rows/&gt;&lt;more-rows/&gt;&lt;/rowset-info&gt;, one
 * &lt;row&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;...&lt;/row&gt; per row and
 * &lt;error&gt;&lt;code/&gt;&lt;description/&gt;&lt;external-code/&gt;&lt;external-description/&gt;&lt;/error&gt;,
 * then an error element of the whole answer (the first error of a query, or code 0).
 * <p>
 * A predefined query is read from its file (see PredefinedQueriesLoader), in the section of the
 * database type of the pool unless a section is given. Its ~name~ placeholders take the value of
 * parameter name (missing is an error), !~name~ placeholders the value or nothing. Statements
 * joined with ';' run one after the other on one connection; the bind variables fill the '?'
 * marks of the statements in order.
 */
public class QueriesBuilder
{
	public static final String SERVICE_ID = "pw-data-retrieve";

	/**
	 * Error codes of an answer: the request could not be run (unknown query or pool, missing
	 * parameter), or the database refused it (its code and message follow as external-code and
	 * external-description).
	 */
	public static final int ERROR_REQUEST = 1;
	public static final int ERROR_DATABASE = 2;

	static final String OUTPUT_STREAM = "output-stream";
	static final String TYPES = "types";

	private Element m_queries;

	private QueriesRunner m_runner = null;

	public QueriesBuilder(String poolName, boolean singleConnection)
	{
		this(poolName, singleConnection, true, false);
	}

	/**
	 * @param outputStream the pw-data-retrieve service writes the answer to its output stream
	 *            rather than as its answer XML
	 * @param types each value of the answer carries its column's SQL type in a type attribute
	 */
	public QueriesBuilder(String poolName, boolean singleConnection, boolean outputStream, boolean types)
	{
		m_queries = new Element(Tags.QUERIES);
		m_queries.addContent(new Element(Tags.CONNECTION_POOL).setText(poolName));
		m_queries.addContent(new Element(Tags.SINGLE_CONNECTION).setText(Boolean.toString(singleConnection)));
		m_queries.addContent(new Element(OUTPUT_STREAM).setText(Boolean.toString(outputStream)));
		m_queries.addContent(new Element(TYPES).setText(Boolean.toString(types)));
	}

	public void addPreDefinedRequest(String id, String queryName, String fileName, MetaDataBuilder metaData, Hashtable<String, String> parameters,
			List<BindVariable> bindVariables)
	{
		addPreDefinedRequest(id, queryName, null, null, fileName, metaData, parameters, bindVariables);
	}

	/**
	 * @param sectionName the section of the file to read the query from; null for the database
	 *            type of the pool
	 * @param versionName prefers a section with this version attribute; may be null
	 */
	public void addPreDefinedRequest(String id, String queryName, String sectionName, String versionName, String fileName, MetaDataBuilder metaData,
			Hashtable<String, String> parameters, List<BindVariable> bindVariables)
	{
		Element request = new Element(Tags.PREDEFINED_REQUEST).setAttribute(Tags.ID, id);
		request.addContent(new Element(Tags.NAME).setText(queryName));
		request.addContent(new Element(Tags.FILE_NAME).setText(fileName));
		if (sectionName != null)
			request.addContent(new Element(Tags.SECTION).setText(sectionName));
		if (versionName != null)
			request.addContent(new Element(Tags.VERSION).setText(versionName));
		if (parameters != null)
		{
			Element parametersXml = new Element(Tags.PARAMETERS);
			for (Map.Entry<String, String> parameter : parameters.entrySet())
			{
				Element parameterXml = new Element(Tags.PARAMETER);
				parameterXml.setAttribute(Tags.NAME, parameter.getKey());
				parameterXml.setAttribute(Tags.VALUE, parameter.getValue());
				parametersXml.addContent(parameterXml);
			}
			request.addContent(parametersXml);
		}
		addRequest(request, metaData, bindVariables);
	}

	public void addFreeQuery(String id, String queryText, MetaDataBuilder metaData)
	{
		addFreeQuery(id, queryText, metaData, null);
	}

	public void addFreeQuery(String id, String queryText, MetaDataBuilder metaData, List<BindVariable> bindVariables)
	{
		Element request = new Element(Tags.FREE_QUERY).setAttribute(Tags.ID, id);
		request.addContent(new Element(Tags.QUERY_TEXT).setText(queryText));
		addRequest(request, metaData, bindVariables);
	}

	private void addRequest(Element request, MetaDataBuilder metaData, List<BindVariable> bindVariables)
	{
		if (metaData != null)
			request.addContent(metaData.toXml());
		if (bindVariables != null)
		{
			for (BindVariable variable : bindVariables)
			{
				request.addContent(variable.toXml());
			}
		}
		m_queries.addContent(request);
	}

	/**
	 * @return a copy of the request
	 */
	public Document toDocument()
	{
		return new Document((Element) m_queries.clone());
	}

	/**
	 * Runs the request on the pool in this JVM.
	 */
	public Document runRequestInFocal() throws RetrieverException
	{
		return runRequest(m_queries);
	}

	/**
	 * Runs a request document built by a QueriesBuilder, on the pool it names, in this JVM.
	 */
	public static Document runRequest(Element queries) throws RetrieverException
	{
		QueriesRunner runner = new QueriesRunner(queries);
		try
		{
			return runner.run();
		}
		finally
		{
			runner.free();
		}
	}

	/**
	 * @return true when the request asks the service to write its answer to the output stream
	 */
	public static boolean isOutputStream(Element queries)
	{
		return !"false".equals(queries.getChildTextTrim(OUTPUT_STREAM));
	}

	/**
	 * Runs the only (or first) query of the request in this JVM and hands its result set as it
	 * is: null when the last statement returns no rows. Call freeQueryResultSet when done.
	 */
	public ResultSet executeQueryInFocalNoParse() throws RetrieverException
	{
		freeQueryResultSet();
		m_runner = new QueriesRunner(m_queries);
		return m_runner.executeFirst();
	}

	/**
	 * Closes what executeQueryInFocalNoParse left open and gives its connection back.
	 */
	public void freeQueryResultSet()
	{
		if (m_runner != null)
		{
			m_runner.free();
			m_runner = null;
		}
	}

	/**
	 * Sends the request to the pw-data-retrieve service the requestor addresses.
	 * 
	 * @return the answer; its getXml() is the answer document
	 */
	public ClientData sendRequest(ClientRequestor requestor) throws PssInternalException
	{
		ClientData answer = requestor.sendAndReceive(new ClientData(toDocument()));
		Document doc = answer.getReturnedXml();
		if (doc == null)
			doc = new XmlBuilder(answer.getReturnedInputStream()).getDocument();
		return new ClientData(doc);
	}

	/**
	 * Sends the request to the service on the I3FP.
	 */
	public Document sendRequestToFocal() throws RetrieverException
	{
		try
		{
			return sendRequest(new ClientRequestor(SERVICE_ID)).getXml();
		}
		catch (RetrieverException e)
		{
			throw e;
		}
		catch (PssInternalException e)
		{
			throw new RetrieverException("error sending request to focal", e);
		}
	}

	/**
	 * Sends the request to the service on the I3FP, where the PW pools are defined.
	 */
	public ClientData sendRequestToPW() throws PssInternalException
	{
		return sendRequest(new ClientRequestor(SERVICE_ID));
	}

	public Document sendRequestToServer(String serverFullName, int port) throws PssInternalException
	{
		return sendRequest(new ClientRequestor(SERVICE_ID, serverFullName, port)).getXml();
	}

	public void sendRequestToFocalStream(RetrieverRowsetsStreamInterface stream) throws PssInternalException
	{
		stream(sendRequestToFocal(), stream);
	}

	public void sendRequestToFocalStream(RetrieverRowsetsStreamInterface stream, ClientRequestor requestor) throws PssInternalException
	{
		stream(sendRequest(requestor).getXml(), stream);
	}

	/**
	 * Hands an answer to the stream, rowset by rowset.
	 */
	private static void stream(Document answer, RetrieverRowsetsStreamInterface stream) throws PssInternalException
	{
		try
		{
			for (Iterator<?> rowsets = answer.getRootElement().getChildren(Tags.ROWSET).iterator(); rowsets.hasNext();)
			{
				Element rowset = (Element) rowsets.next();
				stream.setNextRowset(rowset.getAttributeValue(Tags.ID));

				Element info = rowset.getChild(Tags.ROWSET_INFO);
				if (info != null)
					stream.setRowsetInfo(parseInt(info.getChildTextTrim(Tags.AFFECTED_ROWS)), Boolean.parseBoolean(info.getChildTextTrim(Tags.MORE_ROWS)));

				int rowNum = 0;
				for (Iterator<?> rows = rowset.getChildren(Tags.ROW).iterator(); rows.hasNext();)
				{
					Element row = (Element) rows.next();
					HashMap<String, String> values = new HashMap<String, String>();
					for (Iterator<?> columns = row.getChildren().iterator(); columns.hasNext();)
					{
						Element column = (Element) columns.next();
						values.put(column.getName(), column.getText());
					}
					stream.setNextRow(values, ++rowNum, true);
				}

				Element error = rowset.getChild(Tags.ERROR);
				if (error != null)
					stream.setErrorBlock(parseInt(error.getChildTextTrim(Tags.CODE)), error.getChildText(Tags.DESCRIPTION),
							parseInt(error.getChildTextTrim(Tags.EXTERNAL_CODE)), error.getChildText(Tags.EXTERNAL_DESCRIPTION));
			}
		}
		catch (PssInternalException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RetrieverException("error handing the answer rows", e);
		}
	}

	private static int parseInt(String text)
	{
		if (text == null || text.length() == 0)
			return 0;
		return Integer.parseInt(text);
	}

	/**
	 * The text of a column of the current row as answers carry it: "" for NULL, dates and times
	 * as yyyy-MM-dd HH:mm:ss.SSS.
	 */
	public static String getColumnText(ResultSet resultSet, int column) throws SQLException
	{
		return QueriesRunner.getColumnText(resultSet, column);
	}

	/**
	 * Closes what a run left open; a null is ignored.
	 */
	static void close(ResultSet resultSet, Statement statement)
	{
		try
		{
			if (resultSet != null)
				resultSet.close();
		}
		catch (SQLException e)
		{
			// closed with its statement
		}
		try
		{
			if (statement != null)
				statement.close();
		}
		catch (SQLException e)
		{
			// closed with its connection
		}
	}

	static void free(Connection connection)
	{
		if (connection == null)
			return;
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			// a pooled connection goes back to its pool
		}
	}
}
