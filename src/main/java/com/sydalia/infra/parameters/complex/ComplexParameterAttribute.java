/*
 * Holds one name/value pair of a complex sub-parameter and converts it to and from "name=value"
 * text and a single XML element.
 */
package com.sydalia.infra.parameters.complex;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Encapsulates data and behavior of a single attribute belongs to 'complex parameter'.
 */
public class ComplexParameterAttribute
{
	private String m_name;
	private String m_value;
	
	public static final String ATTRIBUTE_DELIMITER = "=";
	
	/**
	 * Nothing is checked, so null or empty names and values are stored as given.
	 */
	public ComplexParameterAttribute(String name, String value)
	{
		m_name = name;
		m_value = value;
	}
	
	public ComplexParameterAttribute(String parameterAttribute) throws PssInternalException
	{
		int index = getAttributeDelimiterIndex(parameterAttribute);		
		// Splits at the first '=', so "k=a=b" gives name "k" and value "a=b", and "k=" gives an
		// empty value.
		m_name = parameterAttribute.substring(0, index);
		m_value = parameterAttribute.substring(index + 1);
	}

	
	private int getAttributeDelimiterIndex(String parameterAttribute) throws PssInternalException
	{
		int index = parameterAttribute.indexOf(ATTRIBUTE_DELIMITER);
		// Text without '=' is rejected with InfraException.
		if (index == -1)
		{
			throw new InfraException(null,
				"invalid parameter attribute format for '" 
				+ parameterAttribute 
				+ "', format must be of 'attribute-name" 
				+ ATTRIBUTE_DELIMITER 
				+ "attribute-value'.");
		}
		return index;
	}

	
	public String getName()
	{
		return m_name;
	}
	
	
	public String getValue()
	{
		return m_value;
	}
	
	
	public String toString()
	{
		return m_name + ATTRIBUTE_DELIMITER + m_value;
	}

	
	public Element toXml()
	{
		// The element is named after the attribute and holds its value as text.
		return new Element(m_name).setText(m_value);
	}


	/**
	 * Sets the attribute value. 
	 */
	public void setValue(String attributeValue) 
	{
		m_value = attributeValue;
	}
}
