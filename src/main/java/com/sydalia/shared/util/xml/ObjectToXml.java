/*
 * Contract for objects that render themselves as a JDOM Element using a given XmlSyntax.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

public interface ObjectToXml
{
	public abstract Element toXml(XmlSyntax xmlSyntax) throws PssInternalException;
}
