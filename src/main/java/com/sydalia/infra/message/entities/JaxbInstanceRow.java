/*
 * Carries one instance as a flat row in which every value is a String, numbers included, so ids,
 * port and criticality are written as given with no parsing or check. Unlike JaxbInstance, it adds
 * app tier, environment, Sybase app tier and launch menu columns, and splits the proxy GUI into
 * host, port and protocol. Values go in only through setters or unmarshalling, and they come out
 * only as XML. A null String is left out of the marshalled XML, and the required flags matter only
 * to a generated schema, not to JaxbContext's unmarshaller.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class JaxbInstanceRow implements MessageObjectInterface {
	/**
	 * Kept as a String, so a caller holding an int must convert it, for example 42 becomes "42".
	 * Non-numeric text passes through unchanged.
	 */
	@XmlElement(name = "INSTANCE_ID", required = true)
	protected String instanceid;
	@XmlElement(name = "INSTANCE_NAME", required = true)
	protected String instancename;
	@XmlElement(name = "INSTANCE_SERVER_NAME", required = true)
	protected String instanceservername;
	@XmlElement(name = "INSTANCE_SERVER_ID", required = true)
	protected String instanceserverid;
	@XmlElement(name = "INSTANCE_TECHNOLOGY_CODE", required = true)
	protected String instancetechnologycode;
	@XmlElement(name = "INSTANCE_TECHNOLOGY_NAME", required = true)
	protected String instancetechnologyname;
	@XmlElement(name = "INSTANCE_PROXY_ID", required = true)
	protected String instanceproxyid;
	@XmlElement(name = "INSTANCE_PROXY_NAME", required = true)
	protected String instanceproxyname;
	/**
	 * Host, port and protocol travel as three separate elements, where JaxbInstance carries a
	 * single PROXY_GUI_URL; this class never joins them into a URL.
	 */
	@XmlElement(name = "INSTANCE_PROXY_GUI_HOST", required = true)
	protected String instanceproxyguihost;
	@XmlElement(name = "INSTANCE_PROXY_GUI_PORT", required = true)
	protected String instanceproxyguiport;
	@XmlElement(name = "INSTANCE_PROXY_GUI_PROTOCOL", required = true)
	protected String instanceproxyguiprotocol;
	@XmlElement(name = "INSTANCE_APPTIER_ID", required = true)
	protected String instanceapptierid;
	@XmlElement(name = "INSTANCE_APPTIER_NAME", required = true)
	protected String instanceapptiername;
	@XmlElement(name = "INSTANCE_SYBASE_APPTIER_ID", required = true)
	protected String instancesybaseapptierid;
	@XmlElement(name = "INSTANCE_ENV_ID", required = true)
	protected String instanceenvid;
	@XmlElement(name = "INSTANCE_ENV_NAME", required = true)
	protected String instanceenvname;
	/**
	 * Criticality is text here but an int in JaxbInstance, so moving a value between the two
	 * classes needs a conversion.
	 */
	@XmlElement(name = "INSTANCE_CRITICALITY", required = true)
	protected String instancecriticality;
	@XmlElement(name = "INSTANCE_FREE_TEXT1", required = true)
	protected String instancefreetext1;
	@XmlElement(name = "INSTANCE_FREE_TEXT2", required = true)
	protected String instancefreetext2;
	@XmlElement(name = "INSTANCE_FREE_TEXT3", required = true)
	protected String instancefreetext3;
	@XmlElement(name = "INSTANCE_FREE_TEXT4", required = true)
	protected String instancefreetext4;
	@XmlElement(name = "INSTANCE_ID_IN_PROXY", required = true)
	protected String instanceidinproxy;
	/**
	 * INSTANCE_LAUNCH_MENU has no counterpart field in JaxbInstance.
	 */
	@XmlElement(name = "INSTANCE_LAUNCH_MENU", required = true)
	protected String instancelaunchmenu;

	/**
	 * Each setter stores its argument as is; null is accepted and makes marshal leave that element
	 * out.
	 */
	public void setINSTANCEID(String value) {
		this.instanceid = value;
	}

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}

	public void setINSTANCESERVERNAME(String value) {
		this.instanceservername = value;
	}

	public void setINSTANCESERVERID(String value) {
		this.instanceserverid = value;
	}

	public void setINSTANCETECHNOLOGYCODE(String value) {
		this.instancetechnologycode = value;
	}

	public void setINSTANCETECHNOLOGYNAME(String value) {
		this.instancetechnologyname = value;
	}

	public void setINSTANCEPROXYID(String value) {
		this.instanceproxyid = value;
	}

	public void setINSTANCEPROXYNAME(String value) {
		this.instanceproxyname = value;
	}

	public void setINSTANCEPROXYGUIHOST(String value) {
		this.instanceproxyguihost = value;
	}

	public void setINSTANCEPROXYGUIPORT(String value) {
		this.instanceproxyguiport = value;
	}

	public void setINSTANCEPROXYGUIPROTOCOL(String value) {
		this.instanceproxyguiprotocol = value;
	}

	public void setINSTANCEAPPTIERID(String value) {
		this.instanceapptierid = value;
	}

	public void setINSTANCEAPPTIERNAME(String value) {
		this.instanceapptiername = value;
	}

	public void setINSTANCESYBASEAPPTIERID(String value) {
		this.instancesybaseapptierid = value;
	}

	public void setINSTANCEENVID(String value) {
		this.instanceenvid = value;
	}

	public void setINSTANCEENVNAME(String value) {
		this.instanceenvname = value;
	}

	public void setINSTANCECRITICALITY(String value) {
		this.instancecriticality = value;
	}

	public void setINSTANCEFREETEXT1(String value) {
		this.instancefreetext1 = value;
	}

	public void setINSTANCEFREETEXT2(String value) {
		this.instancefreetext2 = value;
	}

	public void setINSTANCEFREETEXT3(String value) {
		this.instancefreetext3 = value;
	}

	public void setINSTANCEFREETEXT4(String value) {
		this.instancefreetext4 = value;
	}

	public void setINSTANCEIDINPROXY(String value) {
		this.instanceidinproxy = value;
	}

	public void setINSTANCELAUNCHMENU(String value) {
		this.instancelaunchmenu = value;
	}

}
