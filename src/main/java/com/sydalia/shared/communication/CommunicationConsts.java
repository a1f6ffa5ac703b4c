/*
 * Gathers shared communication constants: product codes read from each product's registration
 * class when this class loads, alias path segments, the text encoding, and configuration paths
 * resolved against the root folder held by CommunicationRootFolder. Because the paths are computed
 * during class initialization, the root folder must be set before anything touches this class;
 * otherwise the paths keep whatever root was resolved at that moment.
 */
package com.sydalia.shared.communication;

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
 * Class containing all communication constants, such as configuration file names 
 * and paths, alias strings for agent requests, product codes.
 * 
 *
 */

public class CommunicationConsts {
	//
	// Product Codes
	//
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
	 * Unlike its neighbours, this code is a fixed literal and is not read from a registration
	 * class.
	 */
	public static final String PRODUCTCODE_SAVANT = "PD";
	public static final String PRODUCTCODE_PW = RegisteredProductPw.PRODUCT_CODE.getCode();
	
	//
	// General alias "consts"
	//
	public static final String ALIAS_INSTALLATION = "/install_id/";
	public static final String ALIAS_SERVER_AND_CODE = "/server_n_code/";
	public static final String ALIAS_SERVER_ID = "/server_id/";
	public static final String ALIAS_PRODUCT_AND_CODE = "/product_n_code/";
	public static final String ALIAS_MAIN = "/main";
	public static final String ALIAS_PROXY = "/proxy/";
	public static final String ALIAS_SERVER_AND_PORT = "/server_n_port/";
	
	//
	// ENCODING
	//
	public static final String ENCODING = "UTF-8";
	
	//
	// Configuration folders
	//
	public static final String PATH_RELATIVE_CONFIG = "infra" + File.separator	+"listener" + File.separator + "etc";
	/**
	 * Built once at load time: with a root of /opt/app on Unix it becomes
	 * /opt/app/infra/listener/etc. A later setRootFolder call does not change it.
	 */
	public static final String PATH_CONFIG = 
		CommunicationRootFolder.getFullPath(CommunicationConsts.PATH_RELATIVE_CONFIG);
	/**
	 * Computed the same way with entries appended. It is not final, so unlike PATH_CONFIG, code
	 * may reassign it at runtime.
	 */
	public static String PATH_ENTRIES = CommunicationRootFolder.getFullPath( 
			CommunicationConsts.PATH_RELATIVE_CONFIG + File.separator + "entries");
	//
	// Configuration file names
	//
	/**
	 * Agent site configuration (relative to common configuration path {@link CommunicationConsts#PATH_CONFIG})
	 */
	public static final String FILENAME_SITE_CONFIG = "i3fp.xml";
	
	/**
	 * Agent local configuration (relative to common configuration path {@link CommunicationConsts#PATH_CONFIG})
	 */
	public static final String FILENAME_LOCAL_CONFIG = "listener_ports.xml";
	
	/**
	 * Read by CommunicationRootFolder when no folder was set explicitly. As a compile-time
	 * constant it is inlined, so reading it while this class is still initializing its paths still
	 * yields the name.
	 */
	public static final String ROOT_FOLDER_PROPERTY = "I3_ROOT_FOLDER";
	
}
