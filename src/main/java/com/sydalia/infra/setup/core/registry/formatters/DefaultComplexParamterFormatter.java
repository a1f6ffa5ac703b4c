/*
 * Converts complex parameters between their string value and an XML subtree stored in
 * QuickRegistry. Reading loads the element at the path and wraps it in a ComplexParameter. Writing
 * builds the XML form and renames its root to the last path segment. Unless overwrite is set, it
 * first merges with the children already stored, then stores the result under the parent path.
 */
package com.sydalia.infra.setup.core.registry.formatters;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.HashMap;

import org.jdom.Element;

public class DefaultComplexParamterFormatter implements
		ComplexParameterFormatter
{

	public String getFromRegistry(String name, String path)
			throws PssInternalException
	{
		Element branch = QuickRegistry.getTree(path);
		return new ComplexParameter(name, branch, true).getValue();
	}

	public void setToRegistry(String name, String parameterValue, String path, boolean overwrite)
			throws PssInternalException
	{
		Element regElem = new ComplexParameter(name, parameterValue).toRegistryXmlFormat();
		// The path must contain a '/': "a/b/c" gives element name "c" and parent "a/b". Without a
		// '/', lastIndexOf returns -1 and substring(0, -1) throws.
		String intergerName = path.substring(path.lastIndexOf('/') + 1);
		path = path.substring(0, path.lastIndexOf('/'));

		regElem.setName(intergerName);

		if (!overwrite)
		{
			regElem = merge(regElem, path);
		}

		QuickRegistry.setTree(path, regElem);
	}

	/**
	 * Children are keyed by element name, so a new child replaces an existing one with the same
	 * name and other existing children are kept. HashMap iteration means the merged child order is
	 * not preserved.
	 */
	private Element merge(Element regElem, String path)
			throws PssInternalException
	{
		Element existingData = QuickRegistry.getTree(path + "/"
				+ regElem.getName());

		HashMap<String, Element> mergedData = new HashMap<String, Element>();
		for (Object element : existingData.getChildren())
		{
			Element current = (Element) element;
			mergedData.put(current.getName(), current);
		}

		for (Object element : regElem.getChildren())
		{
			Element current = (Element) element;
			mergedData.put(current.getName(), current);
		}

		Element mergedElement = new Element(regElem.getName());

		for (Element element : mergedData.values())
		{
			// A JDOM element can have only one parent, so each child is detached before it is
			// re-added.
			mergedElement.addContent((Element) element.detach());
		}

		return mergedElement;
	}

}
