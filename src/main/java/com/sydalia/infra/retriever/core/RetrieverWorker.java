package com.sydalia.infra.retriever.core;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.xml.Tags;

import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The server class of the pw-data-retrieve service: it runs the request of a QueriesBuilder on
 * the pool it names, in this JVM, and answers the rowsets. The answer goes to the output stream
 * unless the request asks for an answer XML.
 * <p>
 * Workers for other requests extend it, override doWorkInternal, read their request with
 * getRequest and answer the rows of a query with printResult; processRow may change each row.
 */
public class RetrieverWorker implements ServerClassInterface
{
	private Element m_request;
	private Document m_answer;

	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		m_request = data.getXml().getRootElement();
		m_answer = null;

		doWorkInternal();

		if (m_answer == null)
			throw new PssInternalException("request " + m_request.getName() + " produced no answer");
		if (QueriesBuilder.isOutputStream(m_request))
		{
			OutputStream out = data.getOutputStream();
			new XMLOutputter().output(m_answer, out);
			out.flush();
		}
		else
			data.putXml(m_answer);
	}

	protected void doWorkInternal() throws PssInternalException
	{
		m_answer = QueriesBuilder.runRequest(m_request);
	}

	protected Element getRequest()
	{
		return m_request;
	}

	/**
	 * Answers the rows of the query, each after processRow, as one rowset, and frees the query.
	 */
	protected void printResult(I3DbResultSetQuery query) throws PssInternalException
	{
		Element rowset = new Element(Tags.ROWSET);
		int rows = 0;
		try
		{
			Parameters row;
			while ((row = query.getNextRow()) != null)
			{
				processRow(row);
				Element rowXml = new Element(Tags.ROW);
				for (Parameter parameter : row.getParameters().values())
				{
					rowXml.addContent(new Element(parameter.getName()).setText(parameter.getValue()));
				}
				rowset.addContent(rowXml);
				rows++;
			}
		}
		finally
		{
			query.free();
		}

		Element info = new Element(Tags.ROWSET_INFO);
		info.addContent(new Element(Tags.AFFECTED_ROWS).setText(Integer.toString(rows)));
		info.addContent(new Element(Tags.MORE_ROWS).setText("false"));
		rowset.addContent(0, info);
		rowset.addContent(createNoError());

		Element rowsets = new Element(Tags.ROWSETS);
		rowsets.addContent(rowset);
		rowsets.addContent(createNoError());
		m_answer = new Document(rowsets);
	}

	private static Element createNoError()
	{
		return new Element(Tags.ERROR).addContent(new Element(Tags.CODE).setText("0"));
	}

	/**
	 * Called for each row printResult answers, before it is written.
	 */
	protected void processRow(Parameters row) throws PssInternalException
	{
	}
}
