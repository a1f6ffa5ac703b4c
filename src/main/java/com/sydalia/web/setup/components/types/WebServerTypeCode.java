/*
 * Closed set of web server type constants, each pairing a code with an empty-configuration flag
 * and an optional J2EE vendor type. The private constructor limits the set to the constants
 * declared here. produce looks a constant up by its code, either given directly or read from the
 * "web-type" setup parameter, through a table that is built on the first lookup and reused
 * afterwards.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

public class WebServerTypeCode extends com.sydalia.shared.util.collection.Code {
	/**
	 * Only the two SAP WAS entries set the empty-configuration flag; every other constant passes
	 * false.
	 */
	public static final WebServerTypeCode IIS = new WebServerTypeCode("IIS", false, null);
	public static final WebServerTypeCode APACHE = new WebServerTypeCode("Apache", false, null);
	public static final WebServerTypeCode SAP_WAS_ABAP = new WebServerTypeCode("SAP WAS ABAP", true, null);
	public static final WebServerTypeCode SAP_WAS_J2EE = new WebServerTypeCode("SAP WAS J2EE", true, null);
	public static final WebServerTypeCode ORACLE_AS = new WebServerTypeCode("Oracle AS", false, "Oracle AS");
	public static final WebServerTypeCode WEBLOGIC = new WebServerTypeCode("WebLogic", false, "WebLogic");
	public static final WebServerTypeCode WEBSPHERE= new WebServerTypeCode("WebSphere", false, "WebSphere");
	public static final WebServerTypeCode SUN_ONE = new WebServerTypeCode("Sun ONE", false, "Sun ONE");
	public static final WebServerTypeCode OTHER = new WebServerTypeCode("Other", false, null);
	public static final WebServerTypeCode OTHER_J2EE = new WebServerTypeCode("Other J2EE", false, J2eeVendor.OTHER);
	public static final WebServerTypeCode TOMCAT = new WebServerTypeCode("Tomcat", false, "Tomcat");
	public static final WebServerTypeCode IPLANET = new WebServerTypeCode("iPlanet", false, null);

	/**
	 * Code-to-constant lookup table, null until the first produce call fills it.
	 */
	private static com.sydalia.shared.util.factory.ObjectsTable<WebServerTypeCode> m_types = null;
	
	private boolean m_isEmptyConfiguration;

	/**
	 * The J2EE vendor ("j2ee-type") of the application server this web server is part of, or null
	 * when it is a web server only.
	 */
	private String m_j2eeType;

	private WebServerTypeCode(String code, boolean isEmptyConfiguration, String j2eeType) {
		super(code);
		m_isEmptyConfiguration = isEmptyConfiguration;
		m_j2eeType = j2eeType;
	}

	public String getJ2eeType() {
		return m_j2eeType;
	}
	
	public boolean isEmptyConfiguration() {
		return m_isEmptyConfiguration;
	}

	/**
	 * The table is filled in a local variable and assigned to the static field only after every
	 * constant has been added. A constant declared above but not registered here cannot be found
	 * by its code.
	 */
	public static WebServerTypeCode produce(String code)
			throws PssInternalException {
		if (m_types == null) {
			com.sydalia.shared.util.factory.ObjectsTable<WebServerTypeCode> types = 
				new com.sydalia.shared.util.factory.ObjectsTable<WebServerTypeCode>();
			
			types.addType(IIS);
			types.addType(APACHE);
			types.addType(SAP_WAS_ABAP);
			types.addType(SAP_WAS_J2EE);
			types.addType(ORACLE_AS);
			types.addType(WEBLOGIC);
			types.addType(WEBSPHERE);
			types.addType(SUN_ONE);
			types.addType(OTHER);
			types.addType(OTHER_J2EE);
			types.addType(TOMCAT);
			types.addType(IPLANET);
			
			m_types = types;
		}
		return m_types.get(code);
	}

	/**
	 * Reads the "web-type" setup parameter and resolves its value through the code lookup above.
	 */
	public static WebServerTypeCode produce(SetupParameters parameters) throws PssInternalException {
		String code = parameters.getParameterValue("web-type", true);
		return produce(code);
	}
}
