/*
 * Extracts the upgrade packages by running external commands and judging their text output. The
 * constructor first finds the OS type and flavor, then sets the distribution folder, then builds
 * the ordered archive list: three per-flavor archives followed by the "_ALL" archives.
 * extractSelfExtract runs the OS-specific self-extractor, and extractAll runs the file tool once
 * per listed archive. Both treat output containing "error" or "failed" as a failure and throw.
 */
package com.sydalia.infra.upgrade.v901ToV950.extract;

import com.sydalia.infra.upgrade.v950ToV951.UpgradeStringStream;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UpgradeFileExtract {

	/**
	 * Static, so all instances share these three fields, and each construction overwrites them.
	 */
	private static String m_osType;
	private static String m_osFlavor;
	private static String m_distributionSource;
	private final static String ZIP_POSTFIX = ".zip";
	private List<String> m_filesList = new LinkedList<String>();
	private boolean m_isMain;

	public UpgradeFileExtract(boolean isMain) throws Exception {
		m_isMain = isMain;
		detectOsTypeAndFlavor();
		if (m_isMain) {
			// The file content is used verbatim as a path prefix, without trimming, in front of
			// every archive name.
			getDistributionSource();
		} else {
			m_distributionSource = "distribution" + File.separator;
		}
		// Must run after OS detection, because addFileByFlavor reads m_osFlavor.
		initFiles();
	}

	private void initFiles() {
		// On Windows this adds "psin_i3fp_WIN.zip", and on other systems "psin_i3fp_UNIX.zip".
		addFileByFlavor("psin_i3fp");
		addFileByFlavor("pspw_shared_db");
		addFileByFlavor("pspw_ba");
		
		addFileAll("psin_i3fp");
		addFileAll("psin_dataloader");
		addFileAll("psin_pwfp");
		addFileAll("pspw_shared_db");
		addFileAll("pspw_ba");
		addFileAll("pspw_pwfp");
		addFileAll("psin_ini");
		addFileAll("psin_ui");
		addFileAll("psje_ini");
		addFileAll("psin_javalib");
		addFileAll("psui_admin");
		addFileAll("psui_alerts");
		addFileAll("psui_db2");
		addFileAll("psui_dotnet");
		addFileAll("psui_foresight");
		addFileAll("psui_help");
		addFileAll("psui_insight");
		addFileAll("psui_j2ee");
		addFileAll("psui_oracle");
		addFileAll("psui_sap");
		addFileAll("psui_shared");
		addFileAll("psui_sqlserver");
		addFileAll("psui_sybase");
		addFileAll("psui_tpm");
		addFileAll("psui_tpmstart");
		addFileAll("psui_tomcat_deploy");
		addFileAll("psui_web");
		addFileAll("psui_nuf");
		addFileAll("psui_asd_deploy_liferay");
		addFileAll("psui_asd_deploy_webapps");
		addFileAll("psui_java_deploy");
		
		addFileAll("pspu_i3fp");
		addFileAll("pspw_i3fp");
		addFileAll("psis_i3fp");
		addFileAll("psor_i3fp");
		addFileAll("psww_i3fp");
		addFileAll("pspw_ini");
		addFileAll("pspw_resources");
		addFileAll("psww_ui");
		addFileAll("psje_ui");
		addFileAll("psdn_ui");
		addFileAll("pstp_ui");
		addFileAll("pspf_ui");
	}

	private void addFileAll(String filePrefix) {
		// E.g. "psin_ui" becomes "psin_ui_ALL.zip".
		m_filesList.add(filePrefix + "_ALL" + ZIP_POSTFIX);
	}

	private void addFileByFlavor(String filePrefix) {
		String fileName = filePrefix + "_" + m_osFlavor + ZIP_POSTFIX;
		m_filesList.add(fileName);
	}

	/**
	 * Returns stdout and stderr joined by a newline; callers decide success only from this text.
	 */
	private String runCommand(String cmd) throws Exception {
		UpgradeCommand command = new UpgradeCommand(cmd);
		command.run();
		return command.getAllResult();
	}

	/**
	 * E.g. "psin_ba" becomes "psin_ba_WIN.exe" on Windows, or "psin_ba_" plus the detected OS type
	 * elsewhere, inside the distribution folder.
	 */
	public void extractSelfExtract(String fileName) throws Exception {
		String realFileName = fileName;

		// In Unix we need to add permissions before extracting.
		if (isWindows()) {
			realFileName = realFileName + "_" + m_osType + ".exe";
		} else {
			realFileName = realFileName + "_" + m_osType;
			// The output of chmod is not checked.
			String cmd = "chmod 755 " + m_distributionSource + realFileName;
			runCommand(cmd);
		}

		log("Extracting " + realFileName + "...");

		String cmd = m_distributionSource + realFileName + " -s";
		String result = runCommand(cmd);
		log("Extract result: " + result);
		// Case-sensitive substring test on the combined output, so a message with only "Error"
		// does not count as a failure.
		if (result.indexOf("error") != -1 || result.indexOf("failed") != -1) {
			throw new Exception("Unable to extract " + fileName);
		}
	}

	public void extractAll() throws Exception {
		// Archives run in list order, and the first failure stops the ones after it.
		for (String file : m_filesList) {
			extractFile(file);
		}
	}

	/**
	 * Returns the live list, so changes made by a caller change what extractAll runs.
	 */
	public List<String> getFiles() {
		return m_filesList;
	}

	public void extractFile(String fileName) throws Exception {
		log("Extracting " + fileName + "...");
		String command = this.getExtractCommand(fileName);
		log("Extract command: " + command);
		String result = runCommand(command);
		log("Extract result: " + result);
		if (result.indexOf("error") != -1 || result.indexOf("failed") != -1) {
			throw new Exception("Unable to extract " + fileName);
		}
	}

	private void log(String message) {
		String format = "yyyy-MM-dd HH:mm:ss";
		String date = new SimpleDateFormat(format).format(new Date(System.currentTimeMillis()));
		System.out.println(date + " " + message);
	}

	/**
	 * Both tool paths are relative to the process working directory.
	 */
	private String getExtractCommand(String extractFile) throws Exception {
		if (isWindows()) {
			return "infra\\bin\\psin_file_new.exe -manual -extract " + m_distributionSource + extractFile
					+ " -event patch -exact-path";
		}
		return "./infra/bin/psin_file_new -manual -extract " + m_distributionSource + extractFile
				+ " -event patch -exact-path";
	}

	private void getDistributionSource() throws Exception {
		// Load the config file which holds the installation source folder
		FileInputStream in = new FileInputStream("./infra/patch-scripts/distribution_source.txt");
		UpgradeStringStream uss = new UpgradeStringStream(in);
		uss.setCloseInputOnEnd(true);
		m_distributionSource = uss.loadAllToString();
	}

	/**
	 * Outside Windows the OS type is the text between the first "<os>" and "</os>" in the script's
	 * output; the 4 skips the length of "<os>". If either tag is missing, substring throws and
	 * construction fails.
	 */
	private void detectOsTypeAndFlavor() throws Exception {
		if (isWindows()) {
			m_osType = "WIN";
			m_osFlavor = "WIN";
			return;
		}

		String commandLine = "./infra/bin/psin_getos.sh";
		UpgradeCommand command = new UpgradeCommand(commandLine);
		command.run();
		String result = command.getAllResult();

		// parse result based on xml
		m_osType = result.substring(result.indexOf("<os>") + 4, result.indexOf("</os>"));

		m_osFlavor = "UNIX";
	}

	public String getOsType() {
		return this.m_osType;
	}

	/**
	 * Case-sensitive prefix test on the os.name system property.
	 */
	public boolean isWindows() {
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Win")) {
			return true;
		} else {
			return false;
		}
	}

}
