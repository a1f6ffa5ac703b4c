/*
 * Extends the JDOM element so registry names that are not legal XML names can still be used.
 * setName stores a converted XML-valid name, while getName converts it back. The exception is when
 * JDOM's XMLOutputter is on the call stack, so serialised output keeps the valid form. Child
 * lookups and removals by name convert the given name the same way, so callers work with real
 * names. The copying constructor rebuilds a whole tree of such elements.
 */
package com.sydalia.shared.registry;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

// element whose stored name is converted to a valid XML name, while getName() returns the real registry name
public class RegistryElement extends Element {

	private String m_realName = null;

	public RegistryElement() {
		super();
	}

	public RegistryElement(String elementName) {
		// The placeholder name is replaced at once by setName, which records the real name and
		// stores its XML-valid form.
		super("temporary");
		this.setName(elementName);
	}

	public RegistryElement(int elementName) {
		this(Integer.toString(elementName));
	}

	public RegistryElement(Element element) {
		this(element.getName());
		XMLUtility.copyAttributes(element, this);

		for (Iterator<?> iterator = element.getContent().iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			if (o instanceof Element) {
				Element temp = (Element) o;
				// Child elements are copied recursively as RegistryElements; other content, such
				// as text, is cloned.
				this.addContent(new RegistryElement(temp));
			} else if (o instanceof Content) {
				Content temp = (Content) o;
				Content add = (Content) temp.clone();
				this.addContent(add);
			}
		}
	}

	private boolean isUsedByXmlOutputter(Element thisElement) {
		try {
			// The check creates an exception and asks whether its stack contains the outputter
			// class; any failure during the check counts as not being used by it.
			PssInternalException ex = new PssInternalException("");
			if (!ex.stackContainsClass("org.jdom.output.XMLOutputter"))
				return false;

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getNameValidForXml() {
		return super.getName();
	}

	private void updateRealName(String xmlValidName) {
		m_realName = RegistryUtils.convertToRealXMLElementName(xmlValidName);
	}

	public String getName() {
		String myName = super.getName();
		// When the recorded real name equals the stored name, no conversion is needed and the name
		// is returned directly.
		if (null != m_realName && m_realName.equals(myName)) {
			return myName;
		} else if (isUsedByXmlOutputter(this)) {
			return myName;
		} else {
			return RegistryUtils.convertToRealXMLElementName(myName);
		}
	}

	public Element setName(String elementName) {
		updateRealName(elementName);
		String validName = RegistryUtils.convertToValidXMLElementName(elementName);
		return super.setName(validName);
	}

	public boolean removeChild(String childName) {
		String validName = RegistryUtils.convertToValidXMLElementName(childName);
		return super.removeChild(validName);
	}

	public List<?> getChildren(String childName) {
		String validName = RegistryUtils.convertToValidXMLElementName(childName);
		return super.getChildren(validName);
	}

	public boolean removeChildren(String childName) {
		String validName = RegistryUtils.convertToValidXMLElementName(childName);
		return super.removeChildren(validName);
	}
}
