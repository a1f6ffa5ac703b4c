/*
 * Holds the text of a description element, bound straight to the field. There is no setter, so the
 * value comes from unmarshalling or from code in the same package.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class JaxbError implements MessageObjectInterface {
	@XmlElement(name = "description")
	protected String description;

	/**
	 * Returns null when the description element was absent from the XML.
	 */
	public String getDescription() {
		return description;
	}

}
