/*
 * Brings the agent back up during an upgrade. doWork writes a timestamped first-start marker,
 * rewrites the agent and GUI service init files, runs the platform control script with start
 * arguments and logs its output. It then blocks until the listener reports startup or ten minutes
 * pass. The static constants pair each init file with its backup path and with the old class-path
 * and jvm-options XML fragments, and all of these are handed to UpdateServiceInit.
 * updateI3fpServiceInit is static, so it can be called without running the start.
 */
package com.sydalia.infra.upgrade.v90tov95;

import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.update.core.api.UpdateServiceInit;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;

/**
 * performs the i3fp agent start
 * <p>
 * this will wait until start finishes, 10 minutes max
 */
public class I3fpAgentInstallAndStart {
    /**
     * Appended to an init file path to name its backup; for example,
     * ./products/i3fp/bin/psin_i3fp_init.xml becomes
     * ./products/i3fp/bin/psin_i3fp_init.xml_v90_backup.txt.
     */
    private final static String BACKUP_SUFFIX = "_v90_backup.txt";
    private final static String I3FP_SERVICE_INIT_FILE = "./products/i3fp/bin/psin_i3fp_init.xml";

    /**
     * A complete class-path element kept as one literal and passed unchanged to UpdateServiceInit.
     * Editing it changes what UpdateServiceInit is given for the agent init file.
     */
    private final static String I3FP_ORIG_OLD_CLASSPATH = "<class-path>java\\lib\\psin*.jar;java\\lib\\ps_detect_*.jar;java\\lib\\psai*.jar;java\\lib\\pspf_AdminSettings.jar;java\\lib\\psuiUtil.jar;java\\3rd_party\\jsr173_1.0_api.jar;java\\3rd_party\\hsqldb.jar;java\\3rd_party\\hsqlExtension.jar;java\\3rd_party\\jakarta-common.jar;java\\3rd_party\\jakarta-regexp.jar;java\\3rd_party\\jasper.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\parser.jar;java\\3rd_party\\xml-apis.jar;java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\db2jcc.jar;java\\3rd_party\\db2jcc_license_cu.jar;java\\3rd_party\\commons-logging.jar;java\\3rd_party\\j2ssh-common.jar;java\\3rd_party\\j2ssh-core.jar;java\\3rd_party\\commons-net-1.4.1.jar;java\\3rd_party\\commons-net-1.4.1.jar;java\\3rd_party\\jaxen-core.jar;java\\3rd_party\\jaxen-jdom.jar;java\\3rd_party\\saxpath.jar;java\\3rd_party\\jmxtools.jar;java\\3rd_party\\jmxri.jar;java\\3rd_party\\axis.jar;java\\3rd_party\\commons-codec-1.3.jar;java\\3rd_party\\commons-discovery-0.2.jar;java\\3rd_party\\commons-httpclient-3.0.jar;java\\3rd_party\\jaxrpc.jar;java\\3rd_party\\jndi.jar;java\\3rd_party\\pu_mcf.jar;java\\3rd_party\\wsdl4j-1.5.1.jar;java\\3rd_party\\poi.jar;java\\3rd_party\\sqlserver.jar</class-path>";

    /**
     * The agent's jvm-options element, passed together with the agent class path.
     */
    private final static String I3FP_ORIG_OLD_OPTIONS = "<jvm-options><option>-Xmx256m</option><option>-Djava.security.auth.login.config=products/i3fp/login/jaas.config</option></jvm-options>";

    private final static String GUI_SERVICE_INIT_FILE = "./products/gui/website/bin/psin_gui_init.xml";
    /**
     * The GUI counterparts of the agent class path and options, passed with the GUI init file and
     * its backup path.
     */
    private final static String GUI_ORIG_OLD_CLASSPATH = "<class-path>products\\gui\\website\\bin\\*.jar;products\\gui\\website\\server\\lib\\*.jar;products\\gui\\website\\common\\lib\\*.jar;products\\gui\\website\\common\\lib\\ext\\*.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jaxrpc.jar;java\\3rd_party\\wsdl4j-1.5.1.jar;java\\3rd_party\\commons-discovery-0.2.jar;java\\3rd_party\\activation.jar;java\\3rd_party\\concurrent_comp.jar;java\\3rd_party\\sqlserver.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\jtds.jar;java\\3rd_party\\mail.jar</class-path>";
    private final static String GUI_ORIG_OLD_OPTIONS = "<jvm-options><option>-Xms256m</option><option>-Xmx512m</option><option>-XX:MaxPermSize=256m</option><option>-Dfile.encoding=UTF8</option><option>-Duser.timezone=GMT</option><option>-Djava.security.auth.login.config=../conf/jaas.config</option><option>-Djava.endorsed.dirs=../common/endorsed</option><option>-Dlog4j.configuration=log4j.properties</option><option>-XX:+UseParNewGC</option><option>-XX:+UseConcMarkSweepGC</option><option>-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager</option><option>-Djava.util.logging.config.file=../conf/logging.properties</option><option>-Duser.home=../</option><option>-Dcatalina.base=../</option><option>-Dcatalina.home=../</option><option>-Djava.io.tmpdir=../temp</option></jvm-options>";

    /**
     * updates the service init files, starts the agent and waits for the listener to start
     * 
     * @throws PssInternalException
     *             on error
     */
    public void doWork() throws PssInternalException {
        // mark first start communication
        new EnhancedFile("./products/i3fp/security/etc/first_start_communication")
                .createWithTimestampData();

        // The init files are rewritten before the control script runs.
        updateI3fpServiceInit();

        LocalOsDetails os = new LocalOsDetails();
        // The path is built from the local separator and script extension. With / and sh it reads
        // ./products/i3fp/bin/ps_control.sh -o start -t FP.
        String commandLine = ".";
        commandLine += os.getPathSeparator() + "products";
        commandLine += os.getPathSeparator() + "i3fp";
        commandLine += os.getPathSeparator() + "bin";
        commandLine += os.getPathSeparator() + "ps_control.";
        commandLine += os.getScriptExtension() + " -o start -t FP";

        Command command = new Command(commandLine);
        command.run();
        // The output is logged only after the command has completed.
        command.waitForCompletion();
        UpgradeLogger.getLogger().fine("result from install:" + command.getAllResult());

        // wait for the listener to start
        ListenerStartupWait listenerStartupWait = new ListenerStartupWait(null, true);
        // 10 * 60 * 1000 = 600000 milliseconds, which is the ten-minute maximum wait; the long
        // literal keeps the product in long arithmetic.
        listenerStartupWait.waitForStartup(10 * 60 * 1000L, true);
    }

    /** update server init files */
    public static void updateI3fpServiceInit() throws PssInternalException {
        // update i3fp service init
        UpdateServiceInit updateServiceInit = new UpdateServiceInit(I3FP_SERVICE_INIT_FILE
                + BACKUP_SUFFIX, I3FP_SERVICE_INIT_FILE, I3FP_ORIG_OLD_CLASSPATH,
                I3FP_ORIG_OLD_OPTIONS);
        // The agent file is updated before the GUI file, so an exception here leaves the GUI init
        // file untouched.
        updateServiceInit.update();

        // update gui service init
        updateServiceInit = new UpdateServiceInit(GUI_SERVICE_INIT_FILE + BACKUP_SUFFIX,
                GUI_SERVICE_INIT_FILE, GUI_ORIG_OLD_CLASSPATH, GUI_ORIG_OLD_OPTIONS);
        updateServiceInit.update();
    }
}
