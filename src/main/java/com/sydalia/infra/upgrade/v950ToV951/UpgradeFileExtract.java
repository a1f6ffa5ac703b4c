/*
 * Builds a list of upgrade package names and extracts them one at a time by running an external
 * tool through UpgradeCommand. The constructor works in a fixed order: it detects the OS type and
 * flavor, then resolves the distribution folder, and only then fills the list, because
 * flavor-specific names include m_osFlavor. When isMain is true the folder is read from
 * distribution_source.txt; otherwise it is a relative "distribution" folder. An extraction fails
 * when the tool's output contains "error" or "failed". The OS and folder fields are static, so all
 * instances share the values detected last.
 */
package com.sydalia.infra.upgrade.v950ToV951;

import com.sydalia.infra.upgrade.v901ToV950.extract.UpgradeCommand;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UpgradeFileExtract
{
	/**
	 * Static, so constructing a new instance overwrites this value for every existing instance
	 * too.
	 */
	private static String m_osType;
	private static String m_osFlavor;
	private static String m_distributionSource;
	private static final String ZIP_POSTFIX = ".zip";
	
	/**
	 * extractAll processes names in the order they were added; for example, the prefix "pspw_ba"
	 * yields "pspw_ba_ALL.zip".
	 */
	private List<String> m_filesList = new LinkedList<String>();
	private boolean m_isMain;
	public UpgradeFileExtract(boolean isMain) throws Exception
	{
		m_isMain = isMain;
		// Must run before initFiles, since addFileByFlavor reads m_osFlavor; without it the names
		// would contain "null".
		detectOsTypeAndFlavor();
		if(m_isMain)
		{
			getDistributionSource();
		}
		else
		{
			// Relative path, so it resolves against the process working directory.
			m_distributionSource = "distribution" + File.separator;
		}
		initFiles();
	}
	
	/**
	 * add all the files we want to copy/extraxt
	 */
	private void initFiles()
	{
		// On Windows this gives "psin_i3fp_WIN.zip"; on other systems it gives
		// "psin_i3fp_UNIX.zip".
		addFileByFlavor("psin_i3fp");
		addFileByFlavor("pspw_shared_db");
		addFileByFlavor("pspw_ba");
		
		addFileAll("psin_i3fp");
		addFileAll("psin_pwfp");
		addFileAll("pspw_shared_db");
		addFileAll("pspw_ba");
		addFileAll("pspw_pwfp");
		addFileAll("psin_ini");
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
	
	private void addFileAll(String filePrefix)
	{
		m_filesList.add(filePrefix + "_ALL" + ZIP_POSTFIX);
	}
	
	private void addFileByFlavor(String filePrefix)
	{
		String fileName = filePrefix + "_" + m_osFlavor + ZIP_POSTFIX;
		m_filesList.add(fileName);
	}
	
	
	/**
	 * Returns the command's full output, which the callers scan for the words that mark a failure.
	 */
	private String runCommand(String cmd) throws Exception
	{
		UpgradeCommand command = new UpgradeCommand(cmd);
		command.run();
		return command.getAllResult();
	}
	
	/**
	 * run self extract file.
	 * 
	 * @param fileName
	 *            file name
	 * @throws Exception
	 *             if unable to extract file
	 */
	public void extractSelfExtract(String fileName) throws Exception
	{
		
		String realFileName = fileName;
		if (isWindows())
		{
			// For example, "psin_ba" becomes "psin_ba_WIN.exe".
			realFileName = realFileName + "_" + m_osType + ".exe";
		}
		else
		{
			
			realFileName = realFileName + "_" + m_osType;
			// The bare name plus the detected OS type is made executable first so the next command
			// can launch it.
			String cmd = "chmod 755 " + m_distributionSource + realFileName;
			runCommand(cmd);
		}
		log("Extracting " + realFileName + "...");
		String cmd = m_distributionSource + realFileName + " -s";
		String result = runCommand(cmd);
		log("Extract result: " + result);
		// Case-sensitive substring test: only lowercase "error" or "failed" counts as a failure.
		if ((result.indexOf("error") == -1) && (result.indexOf("failed") == -1))
		{
			return;
		}
		
		throw new Exception("Unable to extract " + fileName);
	}
	
	/**
	 * extract all files
	 * 
	 * @throws Exception
	 *             if unable to extract file
	 */
	public void extractAll() throws Exception
	{
		// The first failing file throws and stops the loop, so the files after it are not
		// extracted.
		for (String file : m_filesList)
		{
			extractFile(file);
		}
	}
	
	/**
	 * return the list of files
	 * 
	 * @return the list of files
	 */
	public List<String> getFiles()
	{
		// Returns the live list, not a copy; UpgradeMain appends BA packages to it directly.
		return m_filesList;
	}
	
	/**
	 * run a zip extract command
	 * 
	 * @param fileName
	 *            file name
	 * @throws Exception
	 *             if unable to extract file
	 */
	public void extractFile(String fileName) throws Exception
	{
		log("Extracting " + fileName + "...");
		String command = getExtractCommand(fileName);
		log("Extract command: " + command);
		String result = runCommand(command);
		log("Extract result: " + result);
		if ((result.indexOf("error") == -1) && (result.indexOf("failed") == -1))
		{
			return;
		}
		
		throw new Exception("Unable to extract " + fileName);
	}
	
	private void log(String message)
	{
		String format = "yyyy-MM-dd HH:mm:ss";
		String date = new SimpleDateFormat(format).format(new Date(System.currentTimeMillis()));
		System.out.println(date + " " + message);
	}
	
	private String getExtractCommand(String extractFile) throws Exception
	{
		if (isWindows())
		{
			// The source folder is joined to the file name with nothing between them, so it must
			// already end with a separator.
			return "infra\\bin\\psin_file_new.exe -manual -extract " + m_distributionSource + extractFile + " -event patch -exact-path";
		}
		return "./infra/bin/psin_file_new -manual -extract " + m_distributionSource + extractFile + " -event patch -exact-path";
	}
	
	
	/**
	 * get the folder on the distribution that we will use to extract files
	 * 
	 */
	private void getDistributionSource() throws Exception
	{
		FileInputStream in = new FileInputStream("./infra/patch-scripts/distribution_source.txt");
		UpgradeStringStream uss = new UpgradeStringStream(in);
		uss.setCloseInputOnEnd(true);
		// The file's whole content, untrimmed, becomes the prefix for every extract path.
		m_distributionSource = uss.loadAllToString();
	}
	
	private void detectOsTypeAndFlavor() throws Exception
	{
		if (isWindows())
		{
			m_osType = "WIN";
			m_osFlavor = "WIN";
			return;
		}
		
		String commandLine = "./infra/bin/psin_getos.sh";
		UpgradeCommand command = new UpgradeCommand(commandLine);
		command.run();
		String result = command.getAllResult();
		// Takes the text between the first "<os>" and "</os>"; the +4 skips the opening tag. If a
		// tag is missing, indexOf returns -1 and substring throws.
		m_osType = result.substring(result.indexOf("<os>") + 4, result.indexOf("</os>"));
		m_osFlavor = "UNIX";
	}
	
	public String getOsType()
	{
		return m_osType;
	}
	
	/**
	 * return true if on windows, false otherwise.
	 * 
	 * @return true if on windows
	 */
	public boolean isWindows()
	{
		String osName = System.getProperty("os.name");
		// A case-sensitive prefix test on the JVM's os.name property.
		if (osName.startsWith("Win"))
		{
			return true;
		}
		return false;
	}
	
}
