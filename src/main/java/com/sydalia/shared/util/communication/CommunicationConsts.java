/*
 * Holds shared constants for the communication code: product codes read from each registered
 * product class when this class initializes, alias prefix strings, the root folder property name,
 * the text encoding, and the paths and file names of the listener configuration.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;

/**
 * Constants for communication
 * 
 * 
 */

public class CommunicationConsts {

	// =====================================================
	// product codes...
	// =====================================================
	public static final String PRODUCTCODE_INDEPTH_J2EE = RegisteredProductJ2ee.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_DB2 = RegisteredProductDb2.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_ORACLE = RegisteredProductOracle.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_MSSQL = RegisteredProductSqlServer.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_TRANSACTIONS = RegisteredProductWeb.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INFRA = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INSIGHT = RegisteredProductInsight.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_FORSIGHT = RegisteredProductForesight.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_PULSE = RegisteredProductAlertsPoint.PRODUCT_CODE.getCode();
	/**
	 * Savant is the one code given as a literal rather than read from a registered product class.
	 */
	public static final String PRODUCTCODE_SAVANT = "PD";
	public static final String PRODUCTCODE_PW = RegisteredProductPw.PRODUCT_CODE.getCode();

	/**
	 * Alias prefixes are wrapped in slashes, except ALIAS_MAIN, which has only a leading one;
	 * AliasTranslator turns each slash into an underscore when naming its cache file.
	 */
	public static final String ALIAS_INSTALLATION = "/install_id/";
	public static final String ALIAS_SERVER_AND_CODE = "/server_n_code/";
	public static final String ALIAS_SERVER_ID = "/server_id/";
	public static final String ALIAS_PRODUCT_AND_CODE = "/product_n_code/";
	public static final String ALIAS_MAIN = "/main";
	public static final String ALIAS_PROXY = "/proxy/";
	public static final String ALIAS_APPLICATION_NAME = "/application_name/";
	public static final String ALIAS_SERVER_AND_PORT = "/server_n_port/";

	public static final String ROOT_FOLDER_PROPERTY = "I3_ROOT_FOLDER";

	public static final String ENCODING = "UTF-8";
	/**
	 * Built with the platform separator, so it reads infra/listener/etc on Unix and
	 * infra\listener\etc on Windows.
	 */
	public static final String PATH_RELATIVE_CONFIG = "infra" + File.separator + "listener" + File.separator + "etc";

	/**
	 * Resolved once at class initialization through CommunicationRootFolder, so later changes to
	 * the root folder are not reflected.
	 */
	public static final String PATH_CONFIG = CommunicationRootFolder.getFullPath(PATH_RELATIVE_CONFIG);

	/**
	 * Unlike PATH_CONFIG, this field is not final and can be reassigned at runtime.
	 */
	public static String PATH_ENTRIES = CommunicationRootFolder.getFullPath(PATH_RELATIVE_CONFIG + File.separator
			+ "entries");

	public static final String FILENAME_SITE_CONFIG = "i3fp.xml";
	public static final String FILENAME_LOCAL_CONFIG = "listener_ports.xml";

}
