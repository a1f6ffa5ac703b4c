package com.sydalia.shared.util.xml.syntax;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;

import org.jdom.Element;

public class XmlSyntaxParameters extends XmlSyntax
{
	/**
	 * build a parameter element in the format:
	 *  <parameter name="null" value="dbo"/>
	 * i.e. the name and value are stored as attributes of the element
	 */
	@Override
	protected Element toXmlInternal(String name, String value)
	{
		try
		{
			return toXmlInternal(name, value, "parameter");
		}
		catch (PssInternalException e)
		{
			throw new PssInternalRuntimeException(e, e.getMessage());
		}
	}

	public Element toXmlInternal(String name, String value, String rootName)
			throws PssInternalException
	{
		try
		{
			Element parameter = new Element(rootName);
			parameter.setAttribute("name", name);
			parameter.setAttribute("value", value);
			return parameter;
		}
		catch(Exception e)
		{
			// Any failure while building the element is rethrown as an InfraException with the
			// parameter name, so the caller can tell which parameter failed.
			throw new InfraException(e, "failed setting value for " + name);
		}
	}
}
