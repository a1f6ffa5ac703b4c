package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs an SQL script file on a connection pool. A statement ends with ';' at the end of a line,
 * or with a line holding only '/' or GO; a PL/SQL block (CREATE of a procedure, function,
 * package, trigger or type, or a BEGIN or DECLARE block) ends only with such a line and keeps its
 * ';'. Lines starting with -- are comments.
 */
public class SQLScriptHandler
{
	private static final Pattern BLOCK_START = Pattern.compile(
			"^(CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b|BEGIN\\b|DECLARE\\b).*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * @param poolName the connection pool of the database
	 * @param scriptFile the path of the script
	 * @param runName the name the run is reported under in its errors
	 * @param ignoreErrors true to go on past a failing statement, false to stop there (rolling
	 *            back what the run did when not autoCommit)
	 * @param autoCommit true to commit each statement as it runs, false to commit the whole script
	 *            at its end
	 * @return the errors of the statements that failed and were ignored
	 */
	public List<String> run(String poolName, String scriptFile, String runName, boolean ignoreErrors,
			boolean autoCommit) throws PssInternalException
	{
		List<String> statements = readStatements(scriptFile);
		List<String> ignored = new ArrayList<String>();
		ConnectionManager manager = ConnectionManager.getInstance();
		Connection connection = manager.getConnection(poolName);
		try
		{
			connection.setAutoCommit(autoCommit);
			for (int i = 0; i < statements.size(); i++)
			{
				try
				{
					execute(connection, statements.get(i));
				}
				catch (SQLException e)
				{
					String error = "statement " + (i + 1) + " of script (" + scriptFile + ") run by (" + runName + ") failed: "
							+ e.getMessage() + " [" + statements.get(i) + "]";
					if (!ignoreErrors)
						throw new InfraException(e, error);
					ignored.add(error);
				}
			}
			if (!autoCommit)
				connection.commit();
			return ignored;
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "script (" + scriptFile + ") run by (" + runName + ") failed on pool (" + poolName + ")");
		}
		finally
		{
			// a connection given back with auto-commit off is rolled back by its pool
			manager.freeConnection(poolName, connection);
		}
	}

	private static void execute(Connection connection, String sql) throws SQLException
	{
		Statement statement = connection.createStatement();
		try
		{
			statement.execute(sql);
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * @return the statements of the script, in their order
	 */
	static List<String> readStatements(String scriptFile) throws PssInternalException
	{
		List<String> statements = new ArrayList<String>();
		StringBuffer current = new StringBuffer();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(scriptFile), "UTF-8"));
			try
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					String trimmed = line.trim();
					if (trimmed.equals("/") || trimmed.equalsIgnoreCase("GO"))
					{
						add(statements, current.toString());
						current.setLength(0);
						continue;
					}
					if (current.length() == 0 && (trimmed.length() == 0 || trimmed.startsWith("--")))
						continue;
					if (current.length() > 0)
						current.append('\n');
					current.append(line);
					if (trimmed.endsWith(";") && !BLOCK_START.matcher(current.toString().trim()).matches())
					{
						String text = current.toString().trim();
						add(statements, text.substring(0, text.length() - 1));
						current.setLength(0);
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			throw new InfraException(e, "cannot read sql script (" + scriptFile + ")");
		}
		add(statements, current.toString());
		return statements;
	}

	private static void add(List<String> statements, String statement)
	{
		String text = statement.trim();
		if (text.length() > 0)
			statements.add(text);
	}
}
