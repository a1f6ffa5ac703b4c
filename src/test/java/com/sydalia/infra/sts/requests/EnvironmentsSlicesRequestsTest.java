/*
 * Points the communication root at a temporary folder and writes a pools file there defining the
 * 'pw' pool on an in-memory HSQL database, so the test can create and fill the table. getSlices
 * runs the get request and maps its answer. The test checks that rows added after a first answer
 * stay unseen until the clear request has run. The finally block undoes the table and the static
 * state, since ConnectionManager, SliceSizeDataManager and the inI3FP flag are shared across
 * tests.
 */
package com.sydalia.infra.sts.requests;

import static org.junit.Assert.assertEquals;

import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.pw.SliceSizeDataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The proxy answers "get-environments-slices" from the PW database's slice size table, and keeps
 * the answer until "in-clear-environments-slices" tells it the table changed.
 */
public class EnvironmentsSlicesRequestsTest
{
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	@Test
	public void slicesComeFromThePwTableAndAreReadAgainAfterClear() throws Throwable
	{
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		File pools = new File(m_root.getRoot(), "products/i3fp/registry/connection-pools/jdbc/pools.xml");
		// The temporary root starts empty, so the registry folders must be made before the file is
		// written.
		pools.getParentFile().mkdirs();
		Files.write(pools.toPath(), "<pools><pw><type>hsql</type><database>mem:slices</database><user>SA</user></pw></pools>"
				.getBytes(StandardCharsets.UTF_8));
		// Both singletons are reset only after the pools file exists and before the first
		// connection, so the 'pw' connection below comes from this file.
		ConnectionManager.getInstance().release();
		SliceSizeDataManager.getInstance().refresh();

		Connection connection = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			connection.createStatement().execute("create table PS_PWLI_STS_LOAD_INFORMATION (PWLI_ENV_ID integer, PWLI_SLICE_SIZE integer)");
			connection.createStatement().execute("insert into PS_PWLI_STS_LOAD_INFORMATION values (" + SliceSizeDataManager.DEFAULT_ENVID + ", 30)");
			connection.createStatement().execute("insert into PS_PWLI_STS_LOAD_INFORMATION values (5, 300)");
			// JDBC forbids commit on an auto-commit connection, so it is called only when
			// auto-commit is off.
			if (!connection.getAutoCommit())
				connection.commit();

			Map<Integer, Integer> expected = new HashMap<Integer, Integer>();
			expected.put(SliceSizeDataManager.DEFAULT_ENVID, 30);
			expected.put(5, 300);
			assertEquals(expected, getSlices());

			// a new row is not seen until the clear request
			connection.createStatement().execute("insert into PS_PWLI_STS_LOAD_INFORMATION values (6, 300)");
			if (!connection.getAutoCommit())
				connection.commit();
			assertEquals(expected, getSlices());

			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// The anonymous interface offers "clear" as the request body and collects the reply,
			// which must be only the progress lines.
			new RequestClearEnvironmentsSlices().serverClassFunction(serverData("clear", response));
			assertEquals("+PROGRESS\n+100 100\n", response.toString("UTF-8"));
			expected.put(6, 300);
			assertEquals(expected, getSlices());
		}
		finally
		{
			connection.createStatement().execute("drop table PS_PWLI_STS_LOAD_INFORMATION");
			ConnectionManager.getInstance().freeConnection(connection);
			SliceSizeDataManager.getInstance().refresh();
			CommunicationForI3FP.inI3FP = false;
		}
	}

	/**
	 * Puts each environment element's id and slice size into a map, so the assertions compare
	 * whole sets; the loop takes Object because this JDOM API returns a raw list.
	 */
	private static Map<Integer, Integer> getSlices() throws Throwable
	{
		Element output = new Element("response");
		new RequestGetEnvironmentsSlices().doWork(new Element("request"), output);
		Map<Integer, Integer> slices = new HashMap<Integer, Integer>();
		for (Object child : output.getChild(RequestGetEnvironmentsSlices.ENVIRONMENTS_SLICES).getChildren("environment"))
		{
			Element environment = (Element) child;
			slices.put(Integer.valueOf(environment.getAttributeValue(RequestGetEnvironmentsSlices.ENVIRONMENT_ID)),
					Integer.valueOf(environment.getAttributeValue(RequestGetEnvironmentsSlices.ENVIRONMENT_SLICE_SIZE)));
		}
		return slices;
	}

	/**
	 * Only the streams and the service id carry data: getXml returns null, putXml drops what it
	 * gets and the version is 0.
	 */
	private static ServerClassDataInterface serverData(final String request, final OutputStream response)
	{
		return new ServerClassDataInterface()
		{
			public String getServiceId()
			{
				return RequestClearEnvironmentsSlices.SERVICE_ID;
			}

			public Document getXml()
			{
				return null;
			}

			public InputStream getInputStream()
			{
				return new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
			}

			public void putXml(Document xml)
			{
			}

			public OutputStream getOutputStream()
			{
				return response;
			}

			public int getVersion()
			{
				return 0;
			}
		};
	}
}
