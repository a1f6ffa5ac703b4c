package com.sydalia.infra.renamemove.core.pmdb;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

public class MovePmdbSqlHandlerTest
{
	private static Element request(String server, String instance, String database)
	{
		Element request = new Element("request");
		request.addContent(new Element("dbms-server").setText(server));
		request.addContent(new Element("dbms-instance").setText(instance));
		request.addContent(new Element("dbms-database").setText(database));
		request.addContent(new Element("dbms-use-win-authentication").setText("true"));
		return request;
	}

	/** Detecting the databases names none; the chosen pmdb database goes into the url. */
	@Test
	public void databaseEntersTheUrlOnlyWhenIncluded() throws Exception
	{
		Element request = request("sqlhost", "sqlhost\\PW", "pmdb");
		assertEquals("jdbc:jtds:sqlserver://sqlhost;instance=PW", new MovePmdbSqlHandler(request, false).getUrl());
		assertEquals("jdbc:jtds:sqlserver://sqlhost/pmdb;instance=PW", new MovePmdbSqlHandler(request, true).getUrl());
	}
}
