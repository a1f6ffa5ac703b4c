/*
 * Builds a diagnostics archive, var/support.zip, when run as a program. It gathers shell command
 * output and JVM details into one text report and stores it as support.out. It then adds the XML
 * files under products/j2ee/config and every non-zip file under var/. Each command runs through
 * the platform shell, and a command that fails is noted in the report instead of stopping the run.
 * One zip stream stays open across all entries until createSupportWrapped closes it.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetailsPlain;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ThinSupport    {
  public static final String SUPPORT_CREATED = "Support file created at ";

  private boolean m_isWindows;
  private ZipOutputStream m_zipOutputStream;

  public static void main(String[] p_args) {
    (new ThinSupport()).createSupport();

    System.exit(0);
  }

  /**
   * Any failure, including runtime errors, is printed and swallowed, so main still exits with
   * status 0.
   */
  private void createSupport() {
    try {
        createSupportWrapped();
    } catch (Throwable p_t) {
    	PssInternalException.printMessageStackTrace(p_t);
    }
  }

 
  /**
   * The name inside the zip is normalised through EnhancedFile, while the size and time come from
   * the file on disk. putNextEntry closes any previous entry, so no explicit closeEntry is needed
   * between files.
   */
  private void addFileToZip(String p_pathInZip, String p_filePath) throws PssInternalException {
      p_pathInZip =    (new EnhancedFile(p_pathInZip)).getStandardName(false,false); 
      ZipEntry l_entry = new ZipEntry(p_pathInZip); 
      File l_file = new File(p_filePath); 
      l_entry.setSize(l_file.length()); 
      l_entry.setTime(l_file.lastModified()); 

      try {
    	  m_zipOutputStream.putNextEntry(l_entry);
      } catch (IOException p_ioe) {
          throw new InfraException(p_ioe,"failed creating entry for " + p_filePath + " as " + p_pathInZip);
      }

     
      EnhancedInputStream input = new EnhancedInputStream(  (new EnhancedFile(p_filePath)).getInputStream()); 
      // The zip stream must stay open because later entries are written to the same stream;
      // closing it here would end the archive after the first file.
      input.setCloseOutputOnEnd(false);
      input.copyTo( m_zipOutputStream);

  }

  private void createSupportWrapped() throws PssInternalException
    {
        System.out.println("Creating support file...");

        // This is read once, before any report section runs, because the instance methods branch
        // on this field.
        m_isWindows = LocalOsDetailsPlain.isWindows();
 
        m_zipOutputStream = new ZipOutputStream( (new EnhancedFile("var/support.zip" )).getOuputStream() ); 
        addFilesToZip();

        File output =  new File("var/support.zip"); 

        try {
        	// Closing finishes the archive, and the zip's central directory is not written until
        	// then.
        	m_zipOutputStream.close();
        } catch (IOException p_ioe) {
            throw new InfraException(p_ioe,"failed closing zip file var/support.zip");
        }

       System.out.println(SUPPORT_CREATED + output.getAbsolutePath());
    }

   private void addFilesToZip() throws PssInternalException {
        // The report goes first because its temporary file lies under var/ and is deleted before
        // the var/ walk, so it is not added twice. The .zip exclusion keeps var/support.zip, the
        // archive being written, out of itself.
        addSupportDetails();
        addFolderFiles("products/j2ee/config", ".xml", null);
        addFolderFiles("var/", null, ".zip");
    }

   /**
    * Collects system details into a temporary file, adds it to the zip as support.out and deletes the temporary file.
    * @throws PssInternalException
    */
   private void addSupportDetails() throws PssInternalException {
        StringBuilder l_data = new StringBuilder();

        createGeneralProperties(l_data);
        addJvmData(l_data);
        createProcesses(l_data);
        createOsPatches(l_data);
        createNetwork(l_data);
        createFolderProperties(l_data);

        File l_file = new File("var/support_temp.out");
        (new EnhancedFile(l_file)).createWithData(l_data.toString()); 
        
        addFileToZip("support.out", "var/support_temp.out");
        l_file.delete();
    }


    /**
     * Needs no instance; it appends the Java properties and then the environment variables to the
     * given buffer.
     */
    public static void addJvmData(StringBuilder p_data) throws PssInternalException
    {
        createJavaProperties(p_data);
        createEnvironmentVariables(p_data);
    }

    /**
     * Walks the path recursively. The suffix filters are tested against the lower-cased file name,
     * so they only match when given in lower case; for example "Config.XML" passes ".xml". A null
     * filter is skipped, and a directory whose listing fails (listFiles returns null) is left out
     * without notice.
     */
    private void addFolderFiles(String p_path, String p_suffixInclude, String p_suffixExclude) throws PssInternalException {
    	File l_file = new File(p_path); 
    	if (l_file.isFile()){
    		if (p_suffixInclude != null) {
    			if (!EnhancedString.lower(l_file.getName()).endsWith(p_suffixInclude))
    				return;
    		}
    		if (p_suffixExclude != null){
    			if (EnhancedString.lower(l_file.getName()).endsWith(p_suffixExclude))
    				return;
    		}
    	    
    		// The disk path is reused as the entry name, which keeps the folder layout inside the
    		// archive.
    		addFileToZip(p_path, p_path);
    	} else if (l_file.isDirectory()) {
    		File[] files = l_file.listFiles();
    		if (files==null)
    			return;
    		for (File file:files) {
    			addFolderFiles( file.getPath(),p_suffixInclude,p_suffixExclude);
    		}
    	}
    	
    }

    /**
     * The output of uname -s picks the package listing command; if none of the system names
     * appears, l_command stays "uname -s" and that command runs a second time.
     */
    private void createOsPatches(StringBuilder p_data) throws PssInternalException {
        StringBuilder     temp = new StringBuilder();
        String           l_command = "uname -s"; 

        execCmdInput(temp, l_command);

        String osName = temp.toString();

        if (osName.indexOf("SunOS") != -1)
        {
            l_command = "/usr/bin/showrev -a"; 
        } else if (osName.indexOf("AIX") != -1) {
            l_command = "/usr/sbin/instfix -ia"; 
        } else if (osName.indexOf("HP-UX") != -1) {
            l_command = "/usr/sbin/swlist -v"; 
        } else if (osName.indexOf("Linux") != -1) {
            l_command = "/bin/rpm -q -a"; 
        }

        execCmdInput(p_data, l_command);
    }

    private static void printBanner(String p_text, StringBuilder p_data)
    {
        p_data.append("\n"); 
        p_data.append("---------------------------\n"); 
        p_data.append("      " + p_text +  "\n"); 
        p_data.append("--------------------------- \n\n"); 
    }

    private void createGeneralProperties(StringBuilder data) throws PssInternalException {
        printBanner("general properties", data);

        data.append("-- Time:" ); 
        data.append("\n" ); 
        data.append(new EnhancedTime(   System.currentTimeMillis()).getTimeForTextMessage()); 
        data.append("\n" ); 


        String  cmd = "hostname"; 
        execCmdInput(data, cmd);

        if (!m_isWindows){
        	
            cmd = "uname -a"; 
            execCmdInput(data, cmd);
          

            cmd = "uptime"; 
            execCmdInput(data, cmd);
        
        }


    }

    private static void createJavaProperties(StringBuilder data) {
        printBanner("java properties", data);
        // Each system property becomes one "name value" line.
        for (Object propertyKey : System.getProperties().keySet()) {
            String name = propertyKey.toString();
            data.append(name + " " + System.getProperty(name) +"\n"); 
        }
    }

    private void createFolderProperties(StringBuilder data) throws PssInternalException  
    {
        printBanner("Folder properties", data);

        String  cmd;
        if (m_isWindows) {
            cmd = "cd"; 
        } else {       
            cmd = "pwd"; 
        }

        execCmdInput(data, cmd);
        if (m_isWindows) {

            cmd = "dir /a /s"; 
        } else {

            cmd = "ls -lR"; 
        }

        // Both listings run recursively on the current folder.
        cmd += " ."; 
        execCmdInput(data, cmd);
        if (m_isWindows) {
        // no op
        } else {

            cmd = "df -k ."; 
            execCmdInput(data, cmd);

        }
    }

    /**
     * Being static, this method asks LocalOsDetailsPlain directly instead of reading m_isWindows.
     * The "set" command runs on every platform, and "env" is added on non-Windows systems.
     */
    private static void createEnvironmentVariables(StringBuilder data) throws PssInternalException  
    {
        printBanner("Environment variables", data);


        String  cmd = "set"; 
        execCmdInput(data, cmd);


        if (LocalOsDetailsPlain.isWindows()){

        } else {
            cmd = "env"; 
            execCmdInput(data, cmd);
        }
    }

    private void createNetwork(StringBuilder data) throws PssInternalException 
    {
        printBanner("Network", data);

        String cmd = "netstat -na"; 
        execCmdInput(data, cmd);

        cmd = "netstat -nr"; 
        execCmdInput(data, cmd);

        if (m_isWindows) {
            // no op
        } else {
            cmd = "netstat"; 
            execCmdInput(data, cmd);
        }
    }

    private void createProcesses(StringBuilder data) throws PssInternalException 
    {
        printBanner("Running processes & semaphores ", data);


        if (m_isWindows) {
            // tasklist is called by a full path built from the windir environment variable.
            String tasklistExeFullPath = System.getenv("windir") +  "\\system32\\" + "tasklist.exe";
             String command = tasklistExeFullPath; 
            execCmdInput(data, command);
        } else {

            String  cmd = "vmstat 1 3"; 
            execCmdInput(data, cmd);

            cmd = "sar 1 3"; 

            execCmdInput(data, cmd);

            cmd = "ps -aef"; 

            execCmdInput(data, cmd);

            cmd = "ps -efo \"pid,user,vsz,pcpu,args\""; 
            execCmdInput(data, cmd);



            cmd = "ipcs -a"; 
            execCmdInput(data, cmd);
        }
    }

    /**
     * Each command runs through a shell, cmd.exe /c on Windows and /bin/ksh -c elsewhere, so
     * quoting, arguments and built-ins such as set or cd work as typed. Only standard output is
     * read into the buffer, under a "-- command:" header. Any exception appends "run command
     * failed" and logs a warning instead of propagating, so one missing tool does not stop the
     * report.
     */
    private static void execCmdInput(StringBuilder data, String command) throws PssInternalException {
    	
        try {

            data.append("\n-- " + command + ":\n"); 

            String[] cmd = new String[3]; 

            if (LocalOsDetailsPlain.isWindows()){

               cmd[0] =System.getenv("windir")  + "\\system32\\cmd.exe"; 
                cmd[1] = "/c"; 
            } else {

                cmd[0] = "/bin/ksh"; 
                cmd[1] = "-c"; 
            }

            cmd[2] = command;

            Process process; 

            process = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            String         line; 
            while ( ((line = in.readLine()) != null) ) {
                data.append(line + "\n"); 
            }

            in.close();
     

        } catch (Exception err) {
            data.append("run command failed"); 
            ThinClientLoggerInfra.getLogger().warn(err,"Unable to run command: " + command);
        }

   
    }
 
}
