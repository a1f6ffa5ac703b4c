/*
 * Runs the queries of a request element against one named connection pool and builds an XML answer
 * with one rowset per query plus a final error block; executeFirst instead hands back the open
 * result set of the first query. Query text is inline for a free query, or loaded as a predefined
 * query with ~name~ placeholders substituted. The text is split at ';' outside quotes, and each
 * statement's '?' marks consume bind variables in order: first the request's sorted variables,
 * then the ~:name~ values. getQueryText must run before getVariables because it fills
 * m_queryValues. The connection lives in m_connection, and free() must be called after
 * executeFirst, or after run in single-connection mode.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.xml.Tags;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs the queries of a request document (see QueriesBuilder) on its pool and builds the answer.
 */
class QueriesRunner
{
	/**
	 * Millisecond precision is used for every date-time column rendered by getColumnText.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private Element m_queries;
	private String m_poolName;
	/**
	 * The flag is true unless the element text is exactly "false", so a missing element means one
	 * shared connection.
	 */
	private boolean m_singleConnection;
	/**
	 * The flag is true only for the exact text "true"; when set, each column value gets a type
	 * attribute.
	 */
	private boolean m_types;

	/**
	 * The connection is taken lazily by getConnection and reused by every request until
	 * freeConnection sets it back to null.
	 */
	private Connection m_connection = null;
	/**
	 * Only executeFirst and free use this field and m_resultSet; run works with local statements
	 * instead.
	 */
	private Statement m_statement = null;
	private ResultSet m_resultSet = null;
	/**
	 * Holds the ~:name~ values of the current predefined query. getQueryText resets it to null for
	 * each request, so a free query never picks up an earlier request's values.
	 */
	private List<BindVariable> m_queryValues = null;

	QueriesRunner(Element queries) throws RetrieverException
	{
		m_queries = queries;
		m_poolName = queries.getChildTextTrim(Tags.CONNECTION_POOL);
		// A missing element and blank text after trimming are both rejected here, before any
		// connection is taken.
		if (m_poolName == null || m_poolName.length() == 0)
			throw new RetrieverException("request has no connection pool");
		m_singleConnection = !"false".equals(queries.getChildTextTrim(Tags.SINGLE_CONNECTION));
		m_types = "true".equals(queries.getChildTextTrim(QueriesBuilder.TYPES));
	}

	/**
	 * Runs every query and answers one rowset per query. A query that fails is answered with its
	 * error, and the queries after it still run.
	 */
	Document run() throws RetrieverException
	{
		Element answer = new Element(Tags.ROWSETS);
		Element firstError = null;
		// Rowsets appear in the answer in document order, and each keeps its id attribute even
		// when it holds an error.
		for (Element request : getRequests())
		{
			Element rowset = new Element(Tags.ROWSET);
			rowset.setAttribute(Tags.ID, getId(request));
			answer.addContent(rowset);
			try
			{
				runRequest(request, rowset);
				// A successful rowset ends with an error block of code 0, after its rows.
				rowset.addContent(createError(0, null, 0, null));
			}
			catch (SQLException e)
			{
				// The driver's vendor code and message fill the external fields of the error
				// block.
				firstError = setError(rowset, createError(QueriesBuilder.ERROR_DATABASE, "error running query (" + getId(request) + ")", e.getErrorCode(), e.getMessage()), firstError);
			}
			catch (RetrieverException e)
			{
				firstError = setError(rowset, createError(QueriesBuilder.ERROR_REQUEST, e.getMessage(), 0, null), firstError);
			}
			catch (ConnectionPoolException e)
			{
				firstError = setError(rowset, createError(QueriesBuilder.ERROR_REQUEST, e.getMessage(), 0, getCauseMessage(e)), firstError);
			}
			finally
			{
				// Running in finally returns the connection even when a request fails; with a
				// single connection it stays held after run returns.
				if (!m_singleConnection)
					freeConnection();
			}
		}
		// A clone is needed because the first error is already attached to its rowset, and a JDOM
		// element can have only one parent.
		answer.addContent(firstError == null ? createError(0, null, 0, null) : (Element) firstError.clone());
		return new Document(answer);
	}

	/**
	 * An error answer keeps no rows.
	 */
	private static Element setError(Element rowset, Element error, Element firstError)
	{
		// Rows and any rowset info added before the failure are dropped, so a partial result never
		// reaches the answer; the id attribute is not content and stays.
		rowset.removeContent();
		rowset.addContent(createRowsetInfo(0, false));
		rowset.addContent(error);
		// Returns the error of the earliest failed rowset, which run repeats at the end of the
		// answer.
		return (firstError == null) ? error : firstError;
	}

	private static String getCauseMessage(Exception e)
	{
		Throwable cause = e.getCause();
		return (cause == null) ? null : cause.getMessage();
	}

	private static Element createError(int code, String description, int externalCode, String externalDescription)
	{
		Element error = new Element(Tags.ERROR);
		error.addContent(new Element(Tags.CODE).setText(Integer.toString(code)));
		error.addContent(new Element(Tags.DESCRIPTION).setText(description == null ? "" : description));
		error.addContent(new Element(Tags.EXTERNAL_CODE).setText(Integer.toString(externalCode)));
		error.addContent(new Element(Tags.EXTERNAL_DESCRIPTION).setText(externalDescription == null ? "" : externalDescription));
		return error;
	}

	private static Element createRowsetInfo(int affectedRows, boolean moreRows)
	{
		Element info = new Element(Tags.ROWSET_INFO);
		info.addContent(new Element(Tags.AFFECTED_ROWS).setText(Integer.toString(affectedRows)));
		info.addContent(new Element(Tags.MORE_ROWS).setText(Boolean.toString(moreRows)));
		return info;
	}

	private List<Element> getRequests() throws RetrieverException
	{
		List<Element> requests = new ArrayList<Element>();
		for (Iterator<?> itr = m_queries.getChildren().iterator(); itr.hasNext();)
		{
			Element child = (Element) itr.next();
			// Only these two kinds are queries; other children such as the pool name and the flags
			// are skipped.
			if (child.getName().equals(Tags.PREDEFINED_REQUEST) || child.getName().equals(Tags.FREE_QUERY))
				requests.add(child);
		}
		return requests;
	}

	private static String getId(Element request)
	{
		String id = request.getAttributeValue(Tags.ID);
		return (id == null) ? "" : id;
	}

	private void runRequest(Element request, Element rowset) throws SQLException, RetrieverException, ConnectionPoolException
	{
		// getQueryText comes first because getVariables reads the m_queryValues that it sets.
		List<String> statements = splitStatements(getQueryText(request));
		List<BindVariable> variables = getVariables(request);
		MetaDataBuilder metaData = getMetaData(request);
		Connection connection = getConnection();

		// Skipping and fetching count across all statements of the query. For example, with skip
		// 2, fetch 3 and 10 rows, rows 3 to 5 are added and reaching the 6th row sets moreRows. A
		// negative fetch means no limit.
		int skip = metaData.getSkipRows();
		int fetch = metaData.getFetchRows();
		int rowsRead = 0;
		int updated = 0;
		boolean hadRows = false;
		boolean moreRows = false;
		int nextVariable = 0;
		for (String sql : statements)
		{
			int marks = countMarks(sql);
			// Variables are consumed in order across statements; statements with 2 and 1 marks
			// take variables 0–1, then 2. Leftover variables are ignored.
			if (nextVariable + marks > variables.size())
				throw new RetrieverException("query (" + getId(request) + ") has more '?' marks than bind variables");
			Statement statement = createStatement(connection, sql, variables.subList(nextVariable, nextVariable + marks));
			nextVariable += marks;
			ResultSet resultSet = null;
			try
			{
				if (metaData.getTimeout() > 0)
					statement.setQueryTimeout(metaData.getTimeout());
				boolean isResultSet = execute(statement, sql, marks);
				if (!isResultSet)
				{
					// getUpdateCount gives -1 when there is no count, so it is clamped to 0.
					updated += Math.max(statement.getUpdateCount(), 0);
					continue;
				}
				// Once any statement returns a result set, the info reports rows read and the
				// update counts are ignored.
				hadRows = true;
				resultSet = statement.getResultSet();
				while (resultSet.next())
				{
					if (skip > 0)
					{
						skip--;
						continue;
					}
					if (fetch >= 0 && rowsRead >= fetch)
					{
						moreRows = true;
						// The rest of this result set is left unread, but later statements still
						// execute; because rowsRead already equals fetch, their first row sets
						// moreRows again.
						break;
					}
					rowset.addContent(createRow(resultSet));
					rowsRead++;
				}
			}
			finally
			{
				QueriesBuilder.close(resultSet, statement);
			}
		}
		// Index 0 puts the info ahead of the rows already added.
		rowset.addContent(0, createRowsetInfo(hadRows ? rowsRead : updated, moreRows));
	}

	/**
	 * Runs the statements of the first query; the last one's result set is left open and returned
	 * (null when it returns no rows).
	 */
	ResultSet executeFirst() throws RetrieverException
	{
		List<Element> requests = getRequests();
		if (requests.isEmpty())
			throw new RetrieverException("request holds no query");
		Element request = requests.get(0);
		try
		{
			List<String> statements = splitStatements(getQueryText(request));
			List<BindVariable> variables = getVariables(request);
			MetaDataBuilder metaData = getMetaData(request);
			Connection connection = getConnection();
			int nextVariable = 0;
			for (String sql : statements)
			{
				// Each statement closes the previous one's result, so only the last statement's
				// result set stays open.
				QueriesBuilder.close(m_resultSet, m_statement);
				m_resultSet = null;
				int marks = countMarks(sql);
				if (nextVariable + marks > variables.size())
					throw new RetrieverException("query (" + getId(request) + ") has more '?' marks than bind variables");
				m_statement = createStatement(connection, sql, variables.subList(nextVariable, nextVariable + marks));
				nextVariable += marks;
				if (metaData.getTimeout() > 0)
					m_statement.setQueryTimeout(metaData.getTimeout());
				if (execute(m_statement, sql, marks))
					m_resultSet = m_statement.getResultSet();
			}
			return m_resultSet;
		}
		catch (SQLException e)
		{
			// On any failure the statement, the result set and the connection are released before
			// rethrowing, so the caller has nothing to free.
			free();
			throw new RetrieverException("error running query (" + getId(request) + "): " + e.getMessage(), e);
		}
		catch (ConnectionPoolException e)
		{
			free();
			throw new RetrieverException("error running query (" + getId(request) + ")", e);
		}
		catch (RetrieverException e)
		{
			free();
			throw e;
		}
	}

	/**
	 * Releases what executeFirst left open, and the connection that run keeps in single-connection
	 * mode.
	 */
	void free()
	{
		QueriesBuilder.close(m_resultSet, m_statement);
		m_resultSet = null;
		m_statement = null;
		freeConnection();
	}

	private Connection getConnection() throws ConnectionPoolException
	{
		if (m_connection == null)
			m_connection = ConnectionManager.getInstance().getConnection(m_poolName);
		return m_connection;
	}

	private void freeConnection()
	{
		QueriesBuilder.free(m_connection);
		m_connection = null;
	}

	private static Statement createStatement(Connection connection, String sql, List<BindVariable> variables) throws SQLException, RetrieverException
	{
		// An empty sublist means the statement has no marks, so execute runs the text directly on
		// a plain Statement; that is why the PreparedStatement cast in execute holds.
		if (variables.isEmpty())
			return connection.createStatement();
		PreparedStatement statement = connection.prepareStatement(sql);
		int position = 1;
		boolean bound = false;
		try
		{
			for (BindVariable variable : variables)
			{
				bind(statement, position++, variable);
			}
			bound = true;
		}
		finally
		{
			// If binding fails, the prepared statement is closed here, because the caller never
			// receives it.
			if (!bound)
				QueriesBuilder.close((ResultSet) null, statement);
		}
		return statement;
	}

	private static boolean execute(Statement statement, String sql, int marks) throws SQLException
	{
		if (marks == 0)
			return statement.execute(sql);
		return ((PreparedStatement) statement).execute();
	}

	private static void bind(PreparedStatement statement, int position, BindVariable variable) throws SQLException, RetrieverException
	{
		String type = variable.getVarType();
		// A missing type, and any type other than integer or long, binds as a string.
		if (type == null)
			type = BindVariable.TYPE_STRING;
		try
		{
			if (type.equals(BindVariable.TYPE_INTEGER))
			{
				if (variable.isNull())
					statement.setNull(position, Types.INTEGER);
				else
					statement.setInt(position, Integer.parseInt(variable.getVarValue().trim()));
			}
			else if (type.equals(BindVariable.TYPE_LONG))
			{
				if (variable.isNull())
					statement.setNull(position, Types.BIGINT);
				else
					statement.setLong(position, Long.parseLong(variable.getVarValue().trim()));
			}
			else if (variable.isNull())
				statement.setNull(position, Types.VARCHAR);
			else
				statement.setString(position, variable.getVarValue());
		}
		catch (NumberFormatException e)
		{
			throw new RetrieverException("bind variable " + variable.getVarID() + " (" + variable.getVarValue() + ") is not of type " + type, e);
		}
	}

	private Element createRow(ResultSet resultSet) throws SQLException
	{
		Element row = new Element(Tags.ROW);
		ResultSetMetaData metaData = resultSet.getMetaData();
		for (int column = 1; column <= metaData.getColumnCount(); column++)
		{
			// Each column becomes a child element named after its label, so the label must be a
			// valid XML name or JDOM rejects it.
			Element value = new Element(metaData.getColumnLabel(column));
			value.setText(getColumnText(resultSet, column));
			if (m_types)
				value.setAttribute(Tags.TYPE, metaData.getColumnTypeName(column));
			row.addContent(value);
		}
		return row;
	}

	static String getColumnText(ResultSet resultSet, int column) throws SQLException
	{
		int type = resultSet.getMetaData().getColumnType(column);
		// Date-time columns are formatted with TIME_FORMAT, and a SQL null gives an empty string,
		// as other columns do.
		if (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE)
		{
			Timestamp time = resultSet.getTimestamp(column);
			return (time == null) ? "" : time.toLocalDateTime().format(TIME_FORMAT);
		}
		String text = resultSet.getString(column);
		return (text == null) ? "" : text;
	}

	private String getQueryText(Element request) throws RetrieverException
	{
		m_queryValues = null;
		if (request.getName().equals(Tags.FREE_QUERY))
		{
			String text = request.getChildText(Tags.QUERY_TEXT);
			if (text == null || text.trim().length() == 0)
				throw new RetrieverException("free query (" + getId(request) + ") has no query text");
			return text;
		}

		String section = request.getChildTextTrim(Tags.SECTION);
		// Without a section, the pool's type is used; a null type means the pool is unknown.
		if (section == null)
		{
			try
			{
				section = ConnectionManager.getInstance().getPoolType(m_poolName);
			}
			catch (ConnectionPoolException e)
			{
				throw new RetrieverException("cannot find the type of connection pool (" + m_poolName + ")", e);
			}
			if (section == null)
				throw new RetrieverException("connection pool (" + m_poolName + ") is not defined");
		}
		String text = PredefinedQueriesLoader.getInstance().getQueryText(request.getChildTextTrim(Tags.FILE_NAME), section,
				request.getChildTextTrim(Tags.VERSION), request.getChildTextTrim(Tags.NAME));
		m_queryValues = new ArrayList<BindVariable>();
		return substitute(text, getParameters(request), m_queryValues);
	}

	private static Hashtable<String, String> getParameters(Element request)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		Element parametersXml = request.getChild(Tags.PARAMETERS);
		if (parametersXml == null)
			return parameters;
		for (Iterator<?> itr = parametersXml.getChildren(Tags.PARAMETER).iterator(); itr.hasNext();)
		{
			Element parameter = (Element) itr.next();
			String value = parameter.getAttributeValue(Tags.VALUE);
			parameters.put(parameter.getAttributeValue(Tags.NAME), value == null ? "" : value);
		}
		return parameters;
	}

	/**
	 * Puts the parameter values in place of the ~name~ and !~name~ placeholders. A ~ with no
	 * closing ~ is left as it is.
	 */
	static String substitute(String text, Hashtable<String, String> parameters) throws RetrieverException
	{
		return substitute(text, parameters, null);
	}

	/**
	 * As above; a ~:name~ placeholder stands for a value: it becomes a '?' mark, and the value a
	 * string bind variable added to values.
	 */
	static String substitute(String text, Hashtable<String, String> parameters, List<BindVariable> values) throws RetrieverException
	{
		StringBuffer result = new StringBuffer();
		int position = 0;
		while (true)
		{
			int start = text.indexOf('~', position);
			// The closing ~ is searched from start + 1. For "a ~x~ b", start is 2, end is 4 and
			// the name is "x".
			int end = (start == -1) ? -1 : text.indexOf('~', start + 1);
			if (end == -1)
			{
				result.append(text.substring(position));
				return result.toString();
			}
			// A '!' just before the opening ~ marks the placeholder optional and is dropped from
			// the output. "!~x~" with no x gives an empty string instead of an error.
			boolean optional = start > position && text.charAt(start - 1) == '!';
			result.append(text.substring(position, optional ? start - 1 : start));
			String name = text.substring(start + 1, end);
			// When values is null, a ":name" placeholder is looked up under the literal name
			// ":name".
			boolean isValue = values != null && name.startsWith(":");
			if (isValue)
				name = name.substring(1);
			String value = parameters.get(name);
			if (value == null && !optional)
				throw new RetrieverException("no value for parameter (" + name + ")");
			if (isValue)
			{
				result.append('?');
				// Values are numbered 0, 1, 2 in the order the placeholders appear.
				values.add(new BindVariable(values.size(), value, BindVariable.TYPE_STRING));
			}
			else if (value != null)
				result.append(value);
			position = end + 1;
		}
	}

	/**
	 * Splits the text at the ';' outside quotes; empty statements are dropped.
	 */
	static List<String> splitStatements(String text)
	{
		List<String> statements = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char chr = text.charAt(i);
			// Each quote toggles the state, so a doubled '' inside a literal toggles twice and
			// leaves it unchanged.
			if (chr == '\'')
				quoted = !quoted;
			else if (chr == ';' && !quoted)
			{
				addStatement(statements, text.substring(start, i));
				start = i + 1;
			}
		}
		addStatement(statements, text.substring(start));
		return statements;
	}

	private static void addStatement(List<String> statements, String statement)
	{
		if (statement.trim().length() > 0)
			statements.add(statement.trim());
	}

	/**
	 * Counts the '?' marks outside quotes.
	 */
	private static int countMarks(String sql)
	{
		int marks = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++)
		{
			char chr = sql.charAt(i);
			if (chr == '\'')
				quoted = !quoted;
			else if (chr == '?' && !quoted)
				marks++;
		}
		return marks;
	}

	/**
	 * The request's bind variables, then the values of the ~:name~ placeholders of its query text.
	 */
	private List<BindVariable> getVariables(Element request) throws RetrieverException
	{
		List<BindVariable> variables = getBindVariables(request);
		if (m_queryValues == null || m_queryValues.isEmpty())
			return variables;
		// The placeholder values come after the request's own variables, so explicit '?' marks in
		// the text must come before the ~:name~ ones to match.
		variables.addAll(m_queryValues);
		return variables;
	}

	private static List<BindVariable> getBindVariables(Element request) throws RetrieverException
	{
		List<BindVariable> variables = new ArrayList<BindVariable>();
		for (Iterator<?> itr = request.getChildren(Tags.BIND_VARIABLE).iterator(); itr.hasNext();)
		{
			variables.add(new BindVariable((Element) itr.next()));
		}
		Collections.sort(variables, new Comparator<BindVariable>()
		{
			public int compare(BindVariable first, BindVariable second)
			{
				// Sorting by ascending ID gives the binding order, whatever order the variables
				// have in the document.
				return first.getVarID() - second.getVarID();
			}
		});
		return variables;
	}

	private static MetaDataBuilder getMetaData(Element request) throws RetrieverException
	{
		Element xml = request.getChild(Tags.META_DATA);
		// A request without meta data gets a default builder.
		if (xml == null)
			return new MetaDataBuilder();
		try
		{
			return new MetaDataBuilder(xml);
		}
		catch (NumberFormatException e)
		{
			// A NumberFormatException from parsing the meta data becomes a request error for this
			// query only.
			throw new RetrieverException("invalid meta data of query (" + getId(request) + ")", e);
		}
	}
}
