package com.sydalia.infra.parameters;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

/**
 * Reads parameters from their XML form and writes them to it:
 * &lt;parameters&gt;&lt;parameter name="n"&gt;value&lt;/parameter&gt;...&lt;/parameters&gt;.
 */
public class ParametersXml {
    /**
     * @param xml the parameters element, or an element holding one
     */
    public static Parameters produce(Element xml) throws PssInternalException {
        return new Parameters(xml);
    }

    /**
     * @param getChildOnly true reads only a parameters child of xml, never xml itself
     */
    public static Parameters produce(Element xml, boolean getChildOnly) throws PssInternalException {
        return new Parameters(xml, getChildOnly);
    }

    public static Element toXml(Parameters parameters) {
        return parameters.toXml();
    }

    public static Element toXml(Parameters parameters, String rootName, XmlSyntax xmlSyntax) {
        return parameters.toXml(rootName, xmlSyntax);
    }
}
