package com.sydalia.infra.downtime;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/****************************************************************************************
this class collects db actions (select, delete, update and insert) and sends them
together as one request, allowing more than one query in a single connection.
****************************************************************************************/
public class DtDbActions
{
	/**
	 * Each instance collects its own batch of queries.
	 */
	private QueriesBuilder query = new QueriesBuilder(I3DbQuery.getPoolName(),true);

	public DtDbActions() throws PssInternalException
	{
	}

	// insert the db action to the list of actions that has to be performed.
	public void addAction(String queryName, Parameters parameters) throws PssInternalException
	{
		query.addPreDefinedRequest("downtime",queryName,null,null,"in_downtime.xml",null,parameters.getJre14Parameters(),null);
	}

	// compile and send to db all actions added to list
	public void invoke() throws PssInternalException
	{
		Document doc;
		try
		{
			// The inI3FP flag chooses runRequestInFocal over sendRequestToFocal. A
			// RetrieverException from either is wrapped as InfraException.
			if (CommunicationForI3FP.inI3FP)
				doc = query.runRequestInFocal();
			else
				doc = query.sendRequestToFocal();
		}
		catch (RetrieverException e)
		{throw new InfraException(e,"error running query builder");}

		checkAnswer(doc.getRootElement());
	}

	/**
	 * The top-level answer is checked first, then every rowset, so one failing action fails the
	 * whole batch. Any exception, runtime ones included, becomes InfraException.
	 */
	private static void checkAnswer(Element answer) throws PssInternalException
	{
		try
		{
			XmlAnswer.checkNoError(answer);
			List<?> rowsets = answer.getChildren("rowset");
			if (rowsets == null)
				return;
			Iterator<?> iterator = rowsets.iterator();
			while (iterator.hasNext())
			{
				Element rowset = (Element) iterator.next();
				XmlAnswer.checkNoError(rowset);
			}
		}
		catch (Exception e)
		{
			throw new InfraException(e, "Error in Xml answer for db query");
		}
	}
}
