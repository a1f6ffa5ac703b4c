/*
 * Builds a JAXB context from JaxbRow alone. It marshals a JaxbGetAlertsMailSettings wrapped in a
 * JAXBElement declared as JaxbRow, then unmarshals the text back as JaxbRow and checks the
 * concrete class and both attributes.
 */
package com.sydalia.infra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.message.entities.JaxbGetAlertsMailSettings;
import com.sydalia.infra.message.entities.JaxbRow;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * A value declared as JaxbRow travels as one of the row types JaxbRow lists, chosen by xsi:type,
 * with its attributes.
 */
public class JaxbRowTest
{
	@Test
	public void rowSubtypeAndAttributesSurviveTheRoundTrip() throws Exception
	{
		JAXBContext context = JAXBContext.newInstance(JaxbRow.class);
		JaxbGetAlertsMailSettings row = new JaxbGetAlertsMailSettings();
		row.setRownum("3");
		row.setFilled("true");

		StringWriter xml = new StringWriter();
		// The declared type is JaxbRow but the value is a subclass, so the marshaller has to name
		// the subtype in the output; the contains check looks for that name.
		context.createMarshaller().marshal(new JAXBElement<JaxbRow>(new QName("row"), JaxbRow.class, row), xml);
		assertTrue(xml.toString(), xml.toString().contains("jaxbGetAlertsMailSettings"));

		// The unmarshaller is only told JaxbRow.class, so the subclass it returns can come only
		// from the type named in the XML text.
		JaxbRow read = context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml.toString())), JaxbRow.class).getValue();
		assertTrue(read instanceof JaxbGetAlertsMailSettings);
		assertEquals("3", read.getRownum());
		assertEquals("true", read.getFilled());
	}
}
