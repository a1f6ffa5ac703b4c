/*
 * Maps one instance record to XML elements with upper-case names, read and written through the
 * fields because access is by field. Ids, server id and criticality are primitive ints and action
 * items a short, so an absent element leaves 0 and every number is always written out. String
 * fields left null are omitted when marshalling. The required flags only shape a generated schema:
 * JaxbContext sets no schema on its unmarshaller, so a missing required element just leaves the
 * field null. ENVIRONMENTS_LINKS, ACTION_ITEMS and INSTANCE_CRITICALITY have setters but no
 * getters, yet they still marshal.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class JaxbInstance implements MessageObjectInterface {
	/**
	 * Reads as 0 when INSTANCE_ID is absent, since an int cannot be null, so a missing id looks
	 * the same as a real id of 0.
	 */
	@XmlElement(name = "INSTANCE_ID")
	protected int instanceid;
	@XmlElement(name = "INSTANCE_ID_IN_PROXY")
	protected int instanceidinproxy;
	@XmlElement(name = "INSTANCE_NAME", required = true)
	protected String instancename;
	@XmlElement(name = "INSTANCE_SERVER_NAME", required = true)
	protected String instanceservername;
	@XmlElement(name = "INSTANCE_SERVER_ID")
	protected int instanceserverid;
	/**
	 * Marshalled even though no getter exists; only the XML, or code in this package or a
	 * subclass, sees the value.
	 */
	@XmlElement(name = "ENVIRONMENTS_LINKS", required = true)
	protected String environmentslinks;
	@XmlElement(name = "TECHNOLOGY_CODE", required = true)
	protected String technologycode;
	@XmlElement(name = "TECHNOLOGY_NAME", required = true)
	protected String technologyname;
	/**
	 * A short, so setACTIONITEMS needs a narrowing cast from an int, and that cast wraps: for
	 * example, 40000 becomes -25536.
	 */
	@XmlElement(name = "ACTION_ITEMS")
	protected short actionitems;
	@XmlElement(name = "PROXY_ID", required = true)
	protected String proxyid;
	@XmlElement(name = "PROXY_NAME", required = true)
	protected String proxyname;
	@XmlElement(name = "PROXY_GUI_URL", required = true)
	protected String proxyguiurl;
	/**
	 * Like ENVIRONMENTS_LINKS and ACTION_ITEMS, this field can be set but has no getter.
	 */
	@XmlElement(name = "INSTANCE_CRITICALITY")
	protected int instancecriticality;
	@XmlElement(name = "INSTANCE_FREE_TEXT1", required = true)
	protected String instancefreetext1;
	@XmlElement(name = "INSTANCE_FREE_TEXT2", required = true)
	protected String instancefreetext2;
	@XmlElement(name = "INSTANCE_FREE_TEXT3", required = true)
	protected String instancefreetext3;
	@XmlElement(name = "INSTANCE_FREE_TEXT4", required = true)
	protected String instancefreetext4;

	/**
	 * The getters and setters pass values straight to and from the fields, with no null or range
	 * check.
	 */
	public int getINSTANCEID() {
		return instanceid;
	}

	public void setINSTANCEID(int value) {
		this.instanceid = value;
	}

	public int getINSTANCEIDINPROXY() {
		return instanceidinproxy;
	}

	public void setINSTANCEIDINPROXY(int value) {
		this.instanceidinproxy = value;
	}

	public String getINSTANCENAME() {
		return instancename;
	}

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}

	public String getINSTANCESERVERNAME() {
		return instanceservername;
	}

	public void setINSTANCESERVERNAME(String value) {
		this.instanceservername = value;
	}

	public int getINSTANCESERVERID() {
		return instanceserverid;
	}

	public void setINSTANCESERVERID(int value) {
		this.instanceserverid = value;
	}

	public void setENVIRONMENTSLINKS(String value) {
		this.environmentslinks = value;
	}

	public String getTECHNOLOGYCODE() {
		return technologycode;
	}

	public void setTECHNOLOGYCODE(String value) {
		this.technologycode = value;
	}

	public String getTECHNOLOGYNAME() {
		return technologyname;
	}

	public void setTECHNOLOGYNAME(String value) {
		this.technologyname = value;
	}

	public void setACTIONITEMS(short value) {
		this.actionitems = value;
	}

	public String getPROXYID() {
		return proxyid;
	}

	public void setPROXYID(String value) {
		this.proxyid = value;
	}

	public String getPROXYNAME() {
		return proxyname;
	}

	public void setPROXYNAME(String value) {
		this.proxyname = value;
	}

	public String getPROXYGUIURL() {
		return proxyguiurl;
	}

	public void setPROXYGUIURL(String value) {
		this.proxyguiurl = value;
	}

	public void setINSTANCECRITICALITY(int value) {
		this.instancecriticality = value;
	}

	public String getINSTANCEFREETEXT1() {
		return instancefreetext1;
	}

	public void setINSTANCEFREETEXT1(String value) {
		this.instancefreetext1 = value;
	}

	public String getINSTANCEFREETEXT2() {
		return instancefreetext2;
	}

	public void setINSTANCEFREETEXT2(String value) {
		this.instancefreetext2 = value;
	}

	public String getINSTANCEFREETEXT3() {
		return instancefreetext3;
	}

	public void setINSTANCEFREETEXT3(String value) {
		this.instancefreetext3 = value;
	}

	public String getINSTANCEFREETEXT4() {
		return instancefreetext4;
	}

	public void setINSTANCEFREETEXT4(String value) {
		this.instancefreetext4 = value;
	}

}
