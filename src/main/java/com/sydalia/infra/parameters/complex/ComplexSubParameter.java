/*
 * Holds one sub-parameter of a complex parameter as a map from attribute name to
 * ComplexParameterAttribute, so each name appears at most once and a later put replaces an earlier
 * one. It is built from a ';'-separated flat string, from an XML element's children or XML
 * attributes, or one attribute at a time. It is written back as flat text, XML or script input
 * lines. Each writer iterates the HashMap, so attribute order in the output need not match the
 * input order.
 */
package com.sydalia.infra.parameters.complex;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Encapsulates data and behavior of a single sub parameter that belongs to 'complex parameter'.
 */
public class ComplexSubParameter
{
	/**
	 * Keyed by attribute name, matching the name held inside each value object.
	 */
	private HashMap<String, ComplexParameterAttribute> m_attributes = new HashMap<String, ComplexParameterAttribute>();

	public static final String VALUES_DELIMITER = ";";
	
	public ComplexSubParameter()
	{
	}

    public ComplexSubParameter(Element subParameter, String elementParameterAlias, boolean isChildren)  {
        setAttributes(subParameter, elementParameterAlias, isChildren);
    }

	
	public ComplexSubParameter(String attributes) throws PssInternalException
	{
		// StringTokenizer skips empty tokens, so "a=1;;b=2" and "a=1;b=2;" each give two
		// attributes. A token without '=' throws.
		StringTokenizer tokenizer = new StringTokenizer(attributes, VALUES_DELIMITER);
		while (tokenizer.hasMoreTokens())
		{
			String parameterAttribute = tokenizer.nextToken();
			ComplexParameterAttribute attribute = new ComplexParameterAttribute(parameterAttribute);
			m_attributes.put(attribute.getName(), attribute);
		}
	}
    
    public ComplexSubParameter(Element subParameter, String elementParameterAlias, boolean isChildren, DetectorParametersConnections connections)  {
        setAttributes(subParameter, elementParameterAlias, isChildren);
        // When connections are given, they update this sub-parameter after its attributes have
        // been read.
        if (connections != null) {
            connections.updateSubParameter(this);
        }       
    }

    
    private void setAttributes(Element subParameter, String elementParameterAlias, boolean isChildren)  {
        // With an alias, the whole element's text value becomes the single attribute under that
        // alias, and the element's children and XML attributes are ignored.
        if (elementParameterAlias != null) {
            //a single attribute should be taken from element value                     
            m_attributes.put(elementParameterAlias, new ComplexParameterAttribute(elementParameterAlias, subParameter.getValue()));
            return;
        }

        Iterator<?> attributes;
        if (isChildren) {
            attributes = subParameter.getChildren().iterator();
        } else {
            attributes = subParameter.getAttributes().iterator();
        }
        while (attributes.hasNext()) {
            String attributeName;
            String attributeValue;
            if (isChildren) {
                // <table_spaces><row><k001041_test.name>A</k001041_test.name></row></table_spaces>
                Element child = (Element) attributes.next();
                attributeName = child.getName();
                attributeValue = child.getText();
            } else {
                // <files><row file_name=/tmp/a.ctl sequence=5/></files>
                Attribute attribute = (Attribute)attributes.next();
                attributeName = attribute.getName();
                attributeValue = attribute.getValue();
            }
            // A repeated name keeps the last value read.
            m_attributes.put(attributeName, new ComplexParameterAttribute(attributeName, attributeValue));
        }
    }
	
	
	public void addAttribute(ComplexParameterAttribute attribute)
	{
		m_attributes.put(attribute.getName(), attribute);
	}
	
	public ComplexParameterAttribute getAttribute(String attributeName)
	{
		return m_attributes.get(attributeName);
	}

	public Integer getAttributeValueAsInteger(String attributeName, boolean mandatory) throws PssInternalException {
	    String result = getAttributeValue(attributeName, mandatory);
	    if (result == null) {
	        return null;
	    }
	    // Non-numeric text makes the Integer constructor throw NumberFormatException. A missing,
	    // non-mandatory attribute gives null.
	    return new Integer(result);
	}
	
	/**
	 * Gets one attribute value by it's name. 
	 */
	public String getAttributeValue(String attributeName, boolean mandatory) throws PssInternalException {
		ComplexParameterAttribute attribute = m_attributes.get(attributeName);
		if (attribute != null) {
			return attribute.getValue();
		}
		// For a missing attribute, mandatory throws InfraException and otherwise null is returned.
		if (mandatory) {
			throw new InfraException(null, "attribute '" + attributeName + "' not found in parameter attributes");
		}
		return null;
	}
	
	/**
	 * Removes one attribute by it's name. 
	 */
	public ComplexParameterAttribute removeAttribute(String attributeName)
	{
		return m_attributes.remove(attributeName);
	}
	
	/**
	 * Sets attribute value by name. If no attribute was found with that name, 
     * a new attribute will be added with the given value.  
	 */
	public void setAttribute(String attributeName, String attributeValue) {
		// An existing attribute object is updated in place, so references obtained from
		// getAttribute see the new value.
		ComplexParameterAttribute attribute = getAttribute(attributeName);
		if (attribute == null) {
			attribute = new ComplexParameterAttribute(attributeName, attributeValue);
			addAttribute(attribute);
		} else {
			attribute.setValue(attributeValue);
		}
	}

	public void setAttribute(String attributeName, boolean attributeValue) {
        setAttribute(attributeName, Boolean.toString(attributeValue));
	}
	
    public void setAttribute(String attributeName, int attributeValue) {
        setAttribute(attributeName, Integer.toString(attributeValue));
    }

    public String toString()
	{
		// Joins name=value pairs with ';', for example "n=1;t=a", in HashMap order. No attributes
		// give "".
		String attributes = "";
        for (ComplexParameterAttribute attribute : m_attributes.values()) {
			if (attributes.equals("")) {
				attributes = attribute.toString();
			} else {
				attributes += VALUES_DELIMITER + attribute.toString();
			}
		}
		return attributes;
	}


    public Element toXml(String rootName) {
        // Builds one child element per attribute under an element called rootName.
        Element root = new Element(rootName);
        for (ComplexParameterAttribute attribute : m_attributes.values()) {
            root.addContent(attribute.toXml());
        }
        return root;
    }
	/**
	 * Returns true if the input parameter equals by all attributes. 
	 * e.g: if this structure is n=1;t=a and the input is n=1;t=b returns false.
	 * the order of the attributes doesn't matters.
	 */
	public boolean equals(ComplexSubParameter other) {
        // This overloads rather than overrides Object.equals, so it is chosen only when the
        // argument's static type is ComplexSubParameter. With equal sizes, finding each own name
        // with the same value means both sides hold the same names, so n=1;t=a against t=a;n=1 is
        // true.
        if (m_attributes.size() != other.m_attributes.size()) {
            return false;
        }
        for (ComplexParameterAttribute attribute : m_attributes.values()) {            
            String name = attribute.getName();
            String value = attribute.getValue();
            ComplexParameterAttribute otherAttribute = other.getAttribute(name);
            if (otherAttribute == null) {
                return false;
            }
            if (!value.equals(otherAttribute.getValue())) {
                return false;
            }
        }
        return true;
	}

	
	/**
	 * Adds given attribute name to parameter attributes if it not exists. 
	 */
	public void addEmptyIfNotExists(String attributeName) {
		// A null name is ignored, and an existing attribute keeps its value. Otherwise an
		// attribute with an empty value is added.
		if (attributeName != null) {
			ComplexParameterAttribute idAttribute = getAttribute(attributeName);
			if (idAttribute == null) {
				addAttribute(new ComplexParameterAttribute(attributeName, ""));
			}
		}
	}

	
	/**
	 * Go over attributes of this subparameter and removes the ones that are not in the given list of names. 
	 */
	public void removeUnmatchingAttributes(Collection<String> attributesNames) {
		// Removing through the key-set iterator deletes the entries from the map itself and avoids
		// ConcurrentModificationException.
		Iterator<String> attributesNamesIterator = m_attributes.keySet().iterator();
		while (attributesNamesIterator.hasNext()) {
			String attributeName = attributesNamesIterator.next();
			if (!attributesNames.contains(attributeName)) {
				attributesNamesIterator.remove();
			}
		}
	}

	
	public LinkedList<String> toScriptInputLines(String prefix) {
		LinkedList<String> inputLines = new LinkedList<String>(); 
		for (ComplexParameterAttribute attribute : m_attributes.values()) {
			String name = attribute.getName();
			String value = attribute.getValue();
			// Each line is the prefix, the name, a space and then the value, for example
			// "ips/ip0/address 1".
			inputLines.addLast(prefix + name + " " + value);
		}
		return inputLines;
	}

	/**
	 * Validates that each given attribute exists in this sub parameter.
	 */
	public void validateStructure(String ... attributesStructure) throws PssInternalException {
		// Throws on the first listed name that is absent. An empty list passes.
		for (String attributeName : attributesStructure) {
			ComplexParameterAttribute attribute = getAttribute(attributeName);
			if (attribute == null) {
				throw new InfraException(null, "attribute '" + attributeName + "' not found in parameter attributes");
			}
		}
	}

	
	public Set<String> getAttributesNames() {
		// The key set is a live view of the map, so removing from it removes attributes.
		return m_attributes.keySet();
	}

    
    public void toXmlNiceFormat(Element root)
    {
        Element subParameter = new Element("parameter");
        for (ComplexParameterAttribute attribute : m_attributes.values()) {
            subParameter.setAttribute(attribute.getName(), attribute.getValue());
        }       
        root.addContent(subParameter);
        
    }
}
