/*
 * Adds lazy creation, error wrapping and a type check to the shared context. getInstance builds
 * the context on its first call, holding the class lock. marshal and unmarshal then work from that
 * context on each call. Every JAXBException is wrapped in an InfraException with a short message.
 * unmarshal also rejects any decoded value that is not a MessageObjectInterface.
 */
package com.sydalia.infra.message;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.transform.Result;

import com.sydalia.infra.message.entities.ObjectFactory;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * One binding context for the message entities, built from their package. A context is thread safe;
 * marshallers and unmarshallers are not, so each call takes its own.
 */
public class JaxbContext
{
	private static JaxbContext s_instance;

	private final JAXBContext m_context;

	private JaxbContext() throws JAXBException
	{
		// Passing ObjectFactory's class loader makes JAXB look up the package's factory or index
		// through that loader, not the thread's context loader.
		m_context = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName(), ObjectFactory.class.getClassLoader());
	}

	public static synchronized JaxbContext getInstance() throws PssInternalException
	{
		// A failed build leaves s_instance null, so the next call tries again instead of caching
		// the failure.
		if (s_instance == null)
		{
			try
			{
				s_instance = new JaxbContext();
			}
			catch (JAXBException e)
			{
				throw new InfraException(e, "Cannot create the message binding context");
			}
		}
		return s_instance;
	}

	public void marshal(MessageObjectInterface message, Result result) throws PssInternalException
	{
		try
		{
			m_context.createMarshaller().marshal(message, result);
		}
		catch (JAXBException e)
		{
			throw new InfraException(e, "Cannot marshal message " + message.getClass().getName());
		}
	}

	public void marshal(MessageObjectInterface message, OutputStream out) throws PssInternalException
	{
		try
		{
			m_context.createMarshaller().marshal(message, out);
		}
		catch (JAXBException e)
		{
			throw new InfraException(e, "Cannot marshal message " + message.getClass().getName());
		}
	}

	public MessageObjectInterface unmarshal(InputStream in) throws PssInternalException
	{
		Object value;
		try
		{
			// getValue unwraps a JAXBElement to its value, so both plain root objects and
			// JAXBElement results reach the type check below.
			value = JAXBIntrospector.getValue(m_context.createUnmarshaller().unmarshal(in));
		}
		catch (JAXBException e)
		{
			throw new InfraException(e, "Cannot unmarshal message");
		}
		if (!(value instanceof MessageObjectInterface))
		{
			throw new InfraException(null, "Not a message object: " + (value == null ? null : value.getClass().getName()));
		}
		return (MessageObjectInterface) value;
	}
}
