/*
 * Builds log file paths from templates and creates the handlers and formatters that loggers write
 * through. loggerNameTranslate expands the tokens %g, %l, %r, %i, %p, %a, %t, %n, %s and %q in a
 * fixed order, each step working on the output of the step before it. createFileHandler and
 * createConsolHandler build handlers and fall back to a default level when given null, and
 * getFormatter picks plain or XML output.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.ConsoleHandler;
import com.belderex.util.logging.FileHandler;
import com.belderex.util.logging.Formatter;
import com.belderex.util.logging.Handler;
import com.belderex.util.logging.SimpleFormatter;
import com.belderex.util.logging.XMLFormatter;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;

/**
 * Internal logger methods.
 */
class LoggerOperations
{
	/**
	 * Relative path that createFileHandler uses when it is given a null file name.
	 */
	public static final String  LOG_FILE                    = "logs/precise.start.log";

	/**
	 * Each token is replaced at its first occurrence only; a null value for a token drops the
	 * token and inserts nothing. filePath must not be null, since indexOf is called on it first.
	 * Example: with loggerName "app", no alias and no log context, "%r/logs/%l.log" becomes
	 * "<root>/logs/app.log", where the root comes from CommunicationRootFolder with any trailing
	 * slash or backslash cut.
	 */
	public static String loggerNameTranslate(String loggerName, String filePath, String serverName,
										String productCode, String productName, String installationCode, String instanceName, String technologyCode,
										boolean useSubFoldersPerInstance, String loggerAlias)
	{
		// %g is only removed. When it is absent and LogContext.getLogContext() returns a context,
		// the context's handler file name replaces loggerName, so %l then expands to that name
		// unless an alias is given.
		if (filePath.indexOf("%g") >= 0)
		{

			StringBuilder nameBuf =	new StringBuilder(filePath.substring(0, filePath.indexOf("%g")));
			nameBuf.append(filePath.substring(filePath.indexOf("%g") + 2));
			filePath = nameBuf.toString();
		}
		else
		{
			LogContext thrGrp = LogContext.getLogContext();
			if (thrGrp != null)
			{
				String fileName = thrGrp.getHandlerFileName();
				loggerName = fileName;
			}
		}

		// loggerAlias takes precedence over loggerName; if both are null, StringBuilder appends
		// the text "null".
		if (filePath.indexOf("%l") >= 0)
		{
			StringBuilder nameBuf =	new StringBuilder(filePath.substring(0, filePath.indexOf("%l")));
			if (loggerAlias == null)
				nameBuf.append(loggerName);
			else
				nameBuf.append(loggerAlias);
			nameBuf.append(filePath.substring(filePath.indexOf("%l") + 2));
			filePath = nameBuf.toString();
		}

		if (filePath.indexOf("%r") >= 0)
		{
			StringBuilder nameBuf = new StringBuilder(filePath.substring(0, filePath.indexOf("%r")));
			String i3Root = CommunicationRootFolder.getRootFolder();
			// The trailing separator is cut so that a template such as "%r/infra" gives a single
			// separator; only one trailing character is removed.
			if (i3Root.endsWith("/") || i3Root.endsWith("\\"))
			{
				i3Root = i3Root.substring(0, i3Root.length() - 1);
			}
			nameBuf.append(i3Root);
			nameBuf.append(filePath.substring(filePath.indexOf("%r") + 2));
			filePath = nameBuf.toString();
		}

		if (filePath.indexOf("%i") >= 0)
		{
			StringBuilder nameBuf = new StringBuilder(filePath.substring(0, filePath.indexOf("%i")));
			if (instanceName != null)
				nameBuf.append(instanceName);
			nameBuf.append(filePath.substring(filePath.indexOf("%i") + 2));
			filePath = nameBuf.toString();
		}

		// %p, %a and %t insert their codes lowercased through EnhancedString.lower, while %i, %n
		// and %s insert their values unchanged.
		if (filePath.indexOf("%p") >= 0)
		{
			StringBuilder nameBuf = new StringBuilder(filePath.substring(0, filePath.indexOf("%p")));
			if (productCode != null)
				nameBuf.append(EnhancedString.lower(productCode));
			nameBuf.append(filePath.substring(filePath.indexOf("%p") + 2));
			filePath = nameBuf.toString();
		}

		if (filePath.indexOf("%a") >= 0)
		{
			StringBuilder nameBuf = new StringBuilder(filePath.substring(0, filePath.indexOf("%a")));
			if (installationCode != null)
				nameBuf.append(EnhancedString.lower(installationCode));
			nameBuf.append(filePath.substring(filePath.indexOf("%a") + 2));
			filePath = nameBuf.toString();
		}

		if (filePath.indexOf("%t") >= 0)
		{
			StringBuilder nameBuf = new StringBuilder(filePath.substring(0, filePath.indexOf("%t")));
			if (technologyCode != null)
				nameBuf.append(EnhancedString.lower(technologyCode));
			nameBuf.append(filePath.substring(filePath.indexOf("%t") + 2));
			filePath = nameBuf.toString();
		}

		if (filePath.indexOf("%n") >= 0)
		{
			StringBuilder nameBuf = new StringBuilder(filePath.substring(0, filePath.indexOf("%n")));
			if (productName != null)
				nameBuf.append(productName);
			nameBuf.append(filePath.substring(filePath.indexOf("%n") + 2));
			filePath = nameBuf.toString();
		}

		if (filePath.indexOf("%s") >= 0)
		{
			StringBuilder nameBuf =	new StringBuilder(filePath.substring(0, filePath.indexOf("%s")));
			if (serverName != null)
				nameBuf.append(serverName);
			nameBuf.append(filePath.substring(filePath.indexOf("%s") + 2));
			filePath = nameBuf.toString();
		}

		// %q builds a product/server/instance folder chain, each present part followed by '/', but
		// only when useSubFoldersPerInstance is set. One leading slash or backslash is dropped
		// from the rest of the path so it joins the chain cleanly. Example: product "Web", server
		// "srv1", no instance and "%q/app.log" give "Web/srv1/app.log"; with the flag off the
		// result is "app.log".
		if (filePath.indexOf("%q") >= 0)
		{
			StringBuilder nameBuilder =	new StringBuilder(filePath.substring(0, filePath.indexOf("%q")));
			if (useSubFoldersPerInstance)
			{
				if (productName != null)
				{
					nameBuilder.append(productName);
					nameBuilder.append('/');
				}
				if (serverName != null)
				{
					nameBuilder.append(serverName);
					nameBuilder.append('/');
				}
				if (instanceName != null)
				{
					nameBuilder.append(instanceName);
					nameBuilder.append('/');
				}
			}
			String name = filePath.substring(filePath.indexOf("%q") + 2);
			if (name.startsWith("/") || name.startsWith("\\"))
				name = name.substring(1);
			nameBuilder.append(name);
			filePath = nameBuilder.toString();
		}
		return filePath;
	}

	/**
	 * A null name falls back to LOG_FILE and a null level to Level.ALL; limit and count are passed
	 * unchanged to FileHandlerExt.
	 */
	public static Handler createFileHandler(String fileName,
	                                        com.belderex.util.logging.Level level,
											int limit, int count) throws IOException
	{
		if (fileName == null)
			fileName = LOG_FILE;

		if (level == null)
			level = Level.ALL;

		FileHandler fh = new FileHandlerExt(fileName, limit, count);
		fh.setLevel(level);
		return fh;
	}

	public static Formatter getFormatter(boolean simpleFormater)
	{
		if (simpleFormater)
			return new SimpleFormatter();

		return new XMLFormatter();
	}

	public static Handler createFileHandler(String fileName,
											com.belderex.util.logging.Level level) throws IOException
	{
		// Passes zero for both limit and count to the four-argument overload.
		return createFileHandler(fileName, level, 0, 0);
	}

	public static Handler createConsolHandler(com.belderex.util.logging.Level level)
	{
		if (level == null)
			level = Level.ALL;

		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(level);
		return ch;
	}
}
