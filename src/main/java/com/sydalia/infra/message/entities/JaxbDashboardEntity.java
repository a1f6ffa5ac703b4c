/*
 * Abstract JaxbRow subtype with field access and no root element; only its concrete subclasses get
 * one.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class JaxbDashboardEntity extends JaxbRow {
}
