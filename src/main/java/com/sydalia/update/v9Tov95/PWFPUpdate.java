package com.sydalia.update.v9Tov95;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * A class that handles the upgrade from v9 to v9.5 for the pwfp product. Need
 * to explode the pspw_pwfp_<ostype>.zip as it contains the code we need
 * to run to perform the actual upgrade.
 */
public class PWFPUpdate implements InterfaceUpdateClass {
	/**
	 * A complete class-path element, tags included, in Windows path form, passed unchanged to
	 * serviceUpdateInit.
	 */
	public static final String PREV_CLASS_PATH = "<class-path>java\\lib\\pspw*.jar;java\\3rd_party\\jtds.jar;java\\lib\\psin*.jar;java\\3rd_party\\sqlserver.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\xml-apis.jar;java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\jakarta-regexp.jar;java\\3rd_party\\hsqldb.jar;java\\3rd_party\\concurrent_comp.jar;java\\3rd_party\\db2jcc.jar;java\\3rd_party\\db2jcc_license_cu.jar;</class-path>";
	/**
	 * Semicolon-separated class path with no tags; it is the class path used to run the upgrade
	 * queries at the end of install.
	 */
	public static final String CUR_CLASS_PATH = "java\\lib\\pspw*.jar;java\\3rd_party\\jtds.jar;java\\3rd_party\\concurrent_comp.jar;java\\lib\\pspu_PulsePointInfra.jar;java\\lib\\pspu_PulsePoint.jar";
	/**
	 * A complete jvm-options element, passed unchanged to serviceUpdateInit together with
	 * PREV_CLASS_PATH.
	 */
	public static final String PREV_JVM_OPTIONS = "<jvm-options> <option>-Xmx512m</option> <option>-Dwinnt.systemdrive=%SystemDrive%</option> <option>-Dwinnt.systemroot=%SystemRoot%</option></jvm-options>";
	
	public void createPreActionItems(InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {
		// does nothing
	}

	/**
	 * Determines disk space requirements. This upgrade reports no additional
	 * disk space.
	 * 
	 * @param iuu
	 *            the object used to perform the install
	 * @return always 0
	 * @throws PssInternalException
	 *             if an error occurs during calculation
	 */
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {
		// Reports 0 rather than the standard calculation, even though install extracts packages.
		return 0;
	}

	public void initialize(Element elemRulesProperties)
			throws PssInternalException {
		// NOP
	}

	/**
	 * This method installs the update on the current server. - deploy
	 * pspw_resources_ALL.zip - deploy pspw_pwfp_<OSTYPE>.zip - run the update
	 * queries
	 * 
	 * @param iuu
	 *            the object use to perform the install
	 * @throws PssInternalException
	 *             if there was a failure in deployment of the package.
	 */
    public void install(InterfaceUpdateClassUtilities iuu)
        throws PssInternalException {

        // update the PW schema
        iuu.schemaPwUpdate("pspw_pwfp_ALL.zip", true, "pw");

        // update the focal service init file with the previous class path and JVM options
        iuu.serviceUpdateInit("products/pw/bin/pspw_focal_init.xml",
                "pspw_pwfp_ALL.zip",
                PREV_CLASS_PATH,
				PREV_JVM_OPTIONS);

        // Extraction runs only after the schema update and the init file update have succeeded.
        iuu.packageExtractOnCurrentServer("pspw_resources_ALL.zip", true);

    	// The flavor is read once and reused to build the OS-specific package name.
    	String osType = iuu.getServerDetailsCurrent().getOsFlavor();

        // This package must be extracted before the query run below, since it holds the code that
        // run uses.
        iuu.packageExtractOnCurrentServer(
        		"pspw_pwfp_" + osType + ".zip", 
        		true);

        // run the upgrade queries
        iuu.runJavaScriptOnCurrentServer(
        		"com.sydalia.shared.connectionpool.utils.RunUpgradeQueries",
                CUR_CLASS_PATH,
                null, 
                null, 
                "", 
                "",
                "PW", 
                "FP", 
                300000);
    }

    /**
     * this method is ignored 
     */
	public void rollback(Throwable cause, InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {
		// NOP
	}
}
