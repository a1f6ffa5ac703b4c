package com.sydalia.infra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.sdk.core.i3fp.PlugInPublish;
import com.sydalia.infra.sdk.core.i3fp.PlugOutUpdate;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

/**
 * The infrastructure answers the SDK plug requests of its own product: an empty publish list for
 * publish, a success for the other steps, in the forms the plug requests read.
 */
public class PlugHandlersTest
{
	@Test
	public void publishAnswersAnEmptyListAndUpdatesAnswerOk() throws Exception
	{
		String publish = reply(new PlugInPublish());
		assertTrue(publish, publish.startsWith("+SUCCESS"));
		Element list = XmlBuilderTraced.loadString(publish.substring(publish.indexOf('\n')).replaceAll("\r\n", "")).getRoot();
		assertEquals("publish-plug-in", list.getName());
		assertEquals(0, list.getChild("file-transfer").getChildren().size());

		assertTrue(reply(new PlugOutUpdate()).startsWith("+OK"));
	}

	private static String reply(ServerClassInterface handler) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.serverClassFunction(new ServerClassDataInterface()
		{
			public String getServiceId()
			{
				return "in-plug";
			}

			public Document getXml()
			{
				return null;
			}

			public InputStream getInputStream()
			{
				return new ByteArrayInputStream("tech_code XY".getBytes());
			}

			public void putXml(Document xml)
			{
			}

			public OutputStream getOutputStream()
			{
				return out;
			}

			public int getVersion()
			{
				return 0;
			}
		});
		return out.toString("UTF-8");
	}
}
