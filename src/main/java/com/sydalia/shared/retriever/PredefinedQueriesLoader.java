package com.sydalia.shared.retriever;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.util.xml.Tags;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads and keeps the predefined query files. A file is read from
 * ./products/dbms/files/predefined_queries/ under the root folder, or, when no such file exists,
 * from the copy shipped on the classpath beside this class. Its root holds one section per
 * database type (hsql, oracle, mssql, udb), and each section holds
 * &lt;predefined-query name="X"&gt;&lt;query-text value="SQL"/&gt;&lt;/predefined-query&gt;.
 */
public class PredefinedQueriesLoader
{
	public static final String QUERIES_FOLDER = "products/dbms/files/predefined_queries/";
	public static final String RESOURCE_FOLDER = "/com/sydalia/shared/retriever/predefined_queries/";

	private static PredefinedQueriesLoader s_instance = new PredefinedQueriesLoader();

	private HashMap<String, Element> m_files = new HashMap<String, Element>();

	public static PredefinedQueriesLoader getInstance()
	{
		return s_instance;
	}

	/**
	 * Forgets every file read, so changed files are read again on next use.
	 */
	public synchronized void refresh()
	{
		m_files.clear();
	}

	/**
	 * Returns the text of query queryName in file fileName, from the section of the given database
	 * type. With a version, a section whose version attribute matches is preferred.
	 */
	public String getQueryText(String fileName, String section, String version, String queryName) throws RetrieverException
	{
		Element root = getFile(fileName);
		Element query = null;
		if (version != null)
		{
			for (Iterator<?> itr = root.getChildren(section).iterator(); itr.hasNext() && query == null;)
			{
				Element sectionXml = (Element) itr.next();
				if (version.equals(sectionXml.getAttributeValue(Tags.VERSION)))
					query = findQuery(sectionXml, queryName);
			}
		}
		for (Iterator<?> itr = root.getChildren(section).iterator(); itr.hasNext() && query == null;)
		{
			query = findQuery((Element) itr.next(), queryName);
		}
		if (query == null)
			throw new RetrieverException("predefined query (" + queryName + ") not found in section (" + section + ") of file (" + fileName + ")");

		Element text = query.getChild(Tags.QUERY_TEXT);
		String value = (text == null) ? null : text.getAttributeValue(Tags.VALUE);
		if (value == null)
			throw new RetrieverException("predefined query (" + queryName + ") of file (" + fileName + ") has no query-text value");
		return value;
	}

	private static Element findQuery(Element section, String queryName)
	{
		for (Iterator<?> itr = section.getChildren(Tags.PREDEFINED_QUERY).iterator(); itr.hasNext();)
		{
			Element query = (Element) itr.next();
			if (queryName.equals(query.getAttributeValue(Tags.NAME)))
				return query;
		}
		return null;
	}

	private synchronized Element getFile(String fileName) throws RetrieverException
	{
		Element root = m_files.get(fileName);
		if (root == null)
		{
			root = readFile(fileName);
			m_files.put(fileName, root);
		}
		return root;
	}

	private static Element readFile(String fileName) throws RetrieverException
	{
		try
		{
			Document doc;
			File file = new File(CommunicationRootFolder.getFullPath(QUERIES_FOLDER + fileName));
			if (file.isFile())
			{
				doc = new SAXBuilder().build(file);
			}
			else
			{
				InputStream in = PredefinedQueriesLoader.class.getResourceAsStream(RESOURCE_FOLDER + fileName);
				if (in == null)
					throw new RetrieverException("predefined queries file not found (" + file.getPath() + ")");
				try
				{
					doc = new SAXBuilder().build(in);
				}
				finally
				{
					in.close();
				}
			}
			return doc.getRootElement();
		}
		catch (RetrieverException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RetrieverException("cannot read predefined queries file (" + fileName + ")", e);
		}
	}
}
