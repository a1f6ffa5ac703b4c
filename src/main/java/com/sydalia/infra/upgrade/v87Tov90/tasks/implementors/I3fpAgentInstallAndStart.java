/*
 * Prepares and restarts the FocalPoint agent as one step of the upgrade. It first writes a
 * timestamped marker file, then rewrites the i3fp and GUI service init descriptors from their
 * saved pre-upgrade copies. Next it runs the i3fp install script in "step2 upgrade" mode and waits
 * for it to finish. Finally it blocks until the listener reports startup. The descriptors are
 * updated before the script runs, and all paths are relative to the process's working directory.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.update.core.api.UpdateServiceInit;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;

public class I3fpAgentInstallAndStart extends UpgradeTask 
{
	/**
	 * Paths of the i3fp service init files: the current descriptor and the pre-upgrade copy it is
	 * rebuilt from.
	 */
	private static final String I3FP_SERVICE_INIT_PATH = "./products/i3fp/bin/psin_i3fp_init";
	private static final String I3FP_SERVICE_INIT_FILE = "./products/i3fp/bin/psin_i3fp_init.xml";
	private static final String I3FP_SERVICE_INIT_FILE_OLD = "./products/i3fp/bin/psin_i3fp_init_v87.xml";
	/**
	 * Exact classpath and JVM option markup the old i3fp descriptor held, passed to
	 * UpdateServiceInit along with the two file paths.
	 */
	private static final String I3FP_ORIG_OLD_CLASSPATH = "<class-path>java\\lib\\psin*.jar;java\\lib\\psad*.jar;java\\lib\\ps_detect_*.jar;java\\lib\\psai*.jar;java\\3rd_party\\activation.jar;java\\3rd_party\\jaxb-api.jar;java\\3rd_party\\jaxb-impl.jar;java\\3rd_party\\jsr173_1.0_api.jar;java\\3rd_party\\JSQLConnect.jar;java\\3rd_party\\hsqldb.jar;java\\3rd_party\\hsqlExtension.jar;java\\3rd_party\\jakarta-common.jar;java\\3rd_party\\jakarta-regexp.jar;java\\3rd_party\\jasper.jar;java\\3rd_party\\jaxp.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\parser.jar;java\\3rd_party\\xml-apis.jar;java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\db2jcc.jar;java\\3rd_party\\db2jcc_license_cu.jar;java\\3rd_party\\commons-logging.jar;java\\3rd_party\\j2ssh-common.jar;java\\3rd_party\\j2ssh-core.jar;java\\3rd_party\\commons-net-1.4.1.jar;java\\3rd_party\\commons-net-1.4.1.jar;java\\3rd_party\\jaxen-core.jar;java\\3rd_party\\jaxen-jdom.jar;java\\3rd_party\\saxpath.jar;java\\3rd_party\\jmxtools.jar;java\\3rd_party\\jmxri.jar;java\\3rd_party\\axis.jar;java\\3rd_party\\commons-codec-1.3.jar;java\\3rd_party\\commons-discovery-0.2.jar;java\\3rd_party\\commons-httpclient-3.0.jar;java\\3rd_party\\jaxrpc.jar;java\\3rd_party\\jndi.jar;java\\3rd_party\\pu_mcf.jar;java\\3rd_party\\saaj.jar;java\\3rd_party\\wsdl4j-1.5.1.jar;java\\3rd_party\\poi-3.0.2-FINAL-20080204.jar</class-path>";
	private static final String I3FP_ORIG_OLD_OPTIONS = "<jvm-options><option>-Xmx256m</option><option>-Djava.security.auth.login.config=products/i3fp/login/jaas.config</option></jvm-options>";
	/**
	 * Same set of values as above, for the GUI website service.
	 */
	private static final String GUI_SERVICE_INIT_PATH = "./products/gui/website/bin/psin_gui_init";
	private static final String GUI_SERVICE_INIT_FILE = "./products/gui/website/bin/psin_gui_init.xml";
	private static final String GUI_SERVICE_INIT_FILE_OLD = "./products/gui/website/bin/psin_gui_init_v87.xml";
	private static final String GUI_ORIG_OLD_CLASSPATH = "<class-path>java\\lib\\psin*.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\jdom.jar;products\\gui\\website\\bin\\*.jar;products\\gui\\website\\common\\endorsed\\*.jar;products\\gui\\website\\common\\lib\\*.jar;products\\gui\\website\\server\\lib\\*.jar</class-path>";
	private static final String GUI_ORIG_OLD_OPTIONS = "<jvm-options><option>-Xmx256m</option><option>-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager</option><option>-Djava.util.logging.config.file=products\\gui\\website\\conf\\logging.properties</option><option>-Djava.endorsed.dirs=products\\gui\\website\\common\\endorsed</option><option>-Dcatalina.base=products\\gui\\website</option><option>-Dcatalina.home=products\\gui\\website</option><option>-Djava.io.tmpdir=products\\gui\\website\\temp</option><option>-Duser.home=products\\gui\\website\\</option></jvm-options>";
	
	@Override
	protected void doWork() throws PssInternalException 
	{		
		// Marker file under the i3fp security directory, stamped with the current time before
		// anything is reinstalled.
		new EnhancedFile("./products/i3fp/security/etc/first_start_communication").createWithTimestampData();
		// Descriptors must be rewritten before the install script below runs.
		updateI3fpServiceInit();
		
		LocalOsDetails os = new LocalOsDetails();
		// Built with the OS separator and script extension. For example, a separator of "/" and an
		// extension of "sh" give "./products/i3fp/bin/psin_install_i3fp.sh step2 upgrade".
		String commandLine = "." + os.getPathSeparator()
							+ "products" + os.getPathSeparator()
							+ "i3fp" + os.getPathSeparator()
							+ "bin" + os.getPathSeparator()
							+ "psin_install_i3fp." + os.getScriptExtension()
							+ " step2 upgrade";

		Command command  = new Command(commandLine);
		// run() starts the script; waitForCompletion() blocks so its full output can be read next.
		command.run();
		command.waitForCompletion();
		
		// Script output is only logged; its result does not stop the task.
		UpgradeLogger.getLogger().fine("result from install:" + command.getAllResult());
			
		// Blocks until the listener starts, with 600000 as the timeout.
		new ListenerStartupWait(null, true).waitForStartup(600000, true);
	}
	
	/**
	 * Public and static so the descriptor rewrite can be called without running the whole task.
	 */
	public static void updateI3fpServiceInit() throws PssInternalException 
	{
		// Each UpdateServiceInit pairs one old/new descriptor pair with the original markup. The
		// i3fp descriptor is handled first, then the GUI one.
		UpdateServiceInit updateServiceInit = new UpdateServiceInit(I3FP_SERVICE_INIT_FILE_OLD, I3FP_SERVICE_INIT_FILE, I3FP_ORIG_OLD_CLASSPATH, I3FP_ORIG_OLD_OPTIONS);
		updateServiceInit.update();
		
		updateServiceInit = new UpdateServiceInit(GUI_SERVICE_INIT_FILE_OLD, GUI_SERVICE_INIT_FILE, GUI_ORIG_OLD_CLASSPATH, GUI_ORIG_OLD_OPTIONS);
		updateServiceInit.update();		
	}
}
