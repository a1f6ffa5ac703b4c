package com.sydalia.shared.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 *  a class for running a command line, looking for security problems, and inserting enviroments.
 *   the logic is implemented in the ctor.
 */
public class CommandRunner {

   /**
    * Name of the repeated child element under the OS tag whose texts become the command arguments,
    * in document order.
    */
   private static final String ARG="arg";
   private String[] m_cmdArray=null;
   private String[] m_envArray=null;
   private String m_product;
   private String m_msgCode;
   private String m_clientAddress;
   private String m_workingFolder;

   /**
    * ctor. it also makes the checks for security restrictions and such
    * @param commandConfig the element containing the command line, arguments and environment
    * @param product product
    * @param theMsgCode message code
    * @param theClientAddress client address (for logging), can be null
    * @param workingFolder the folder to run the command from, can be null and defaults to the root folder
    * @throws PssInternalException if the command line is missing or a security restriction is violated
    */
   public CommandRunner(final Element commandConfig,
                        final String product,
                        final String theMsgCode,
                        final String theClientAddress,
                        final String workingFolder)throws PssInternalException{
      // Order matters: the security check needs m_cmdArray[0] before combineArrays replaces it
      // with the shell and folds the command into one string.
      m_msgCode = theMsgCode;
      m_clientAddress = theClientAddress;
      m_product=product;

      // A null folder means the communication root folder, which is also where securityCheck looks
      // for the command file.
      if( workingFolder == null )
          m_workingFolder = CommunicationRootFolder.getRootFolder();
      else
          m_workingFolder = workingFolder;

      collectCmdLine(commandConfig);

      collectEnvironment(commandConfig);

      // Checked before env prefixes are added, so the file test sees only "./<command>" and not
      // the "export ..." text.
      securityCheck(m_cmdArray[0]);

      combineArrays();
   }

   // -----------------------------------------------------------------------------------------

   /**
    * reads the command line from the config file and builds the cmd array with all the arguments
    * @param commandConfig
    * @throws CommunicationException if command line is missing
    */
   private void collectCmdLine(final Element commandConfig) throws CommunicationException{

      // A generic "cmdline" child wins over the OS-specific tag.
      String osTagName = getCmdLineTag(commandConfig);

      Element osElement=commandConfig.getChild(osTagName);
      if( osElement == null )
         throw new CommunicationException("missing " + osTagName + " in entries file for service id " + m_msgCode);
      Element cmdlineElement=osElement.getChild("command");

      // Example: command "run.sh" with args "a" and "b" gives ["./run.sh", "a", "b"].
      List<?> argsList = osElement.getChildren(ARG);
      m_cmdArray = new String[argsList.size()+1];
      // The command is always taken relative to the working folder by the "./" prefix.
      m_cmdArray[0]="." + File.separator + cmdlineElement.getText();
      Iterator<?> argsIterator = argsList.iterator();
      for(int i = 1; i < m_cmdArray.length; i++){
         Element arg=(Element)argsIterator.next();
         m_cmdArray[i]=arg.getText();
      }
   }

   /**
    * reads environment from config and puts it in the environment array
    * @param commandConfig
    */
   private void collectEnvironment(final Element commandConfig){
      Element envElement = commandConfig.getChild("env");
      if(envElement == null){
         return;
      }
      // Every child must have both a "name" and a "value" child; each becomes "name=value". With
      // no "env" element m_envArray stays null and no variables are set.
      List<?> varsList = envElement.getChildren();
      m_envArray = new String[varsList.size()];
      Iterator<?> varsIterator = varsList.iterator();
      for(int i = 0; i < m_envArray.length; i++){
         Element e = (Element)varsIterator.next();
         String name = e.getChild("name").getText();
         String value = e.getChild("value").getText();
         m_envArray[i] = name + "=" + value;
      }
   }

   /**
    *  performs security tests on the command line
    *  <ol><li> no ".." </li>
    *  <li> the command line points to an existing file</li></ol>
    * @param cmd
    * @throws CommunicationException
    */
   private void securityCheck(String cmd) throws CommunicationException{
      // Any "..", even inside a file name, is refused, so the command cannot leave the working
      // folder.
      if(cmd.indexOf("..") != -1){
         throw new CommunicationException("security restriction: use of '..' in command line in disallowed");
      }
      if(!new File(m_workingFolder + File.separator + cmd).exists()){
         throw new CommunicationException("cmdline file not found: " + m_cmdArray[0]);
      }
   }

   /**
    * creates a new array holding the members of the first array followed by
    * one member that joins all members of the second array into a single
    * command string with stderr redirected to stdout.
    * @param a
    * @param b
    * @return the combined array
    */
   private String[] specialJoinArray(String[] a, String[] b){
      // Builds two things: the array passed to exec, where all of b becomes a single shell
      // argument, and a quoted copy used only for the log line.
      String all="";
      String[] ret = new String[a.length + 1];
      int curr = 0;
      for(int i = 0; i < a.length; i++){
         all+="\""+a[i]+"\" ";
         ret[curr++] = a[i];
      }
      String run="";
        for(int i = 0; i < b.length; i++){
           run+=b[i]+" ";
        }
        // Because stderr is merged into stdout, runCommand closes the error stream without reading
        // it.
        run+="2>&1";// redirect stderr to stdout
        ret[curr++]=run;
       all+="\""+run+"\"";
       new CommunicationLogger(m_product).logFine(m_msgCode,m_clientAddress,"running command: "+ all);
      return ret;
   }

   /**
    * adds to the command execution request the shell (ksh or cmd.exe) and its switch,
    * and before the cmd line are added the environment setups
    * @throws PssInternalException
    */
   private void combineArrays() throws PssInternalException{

      // add env and shell
      String shell;
      String shellSwitch;
      String varSet;
      String cmdSep;
      // The OS test here uses LocalOsDetails, while the tag choice in getCmdLineTag uses the
      // os.name property.
      if( new LocalOsDetails().isWindowsMachine() ) {
         String folder;
          folder=System.getenv("windir");
          shell = folder+"\\system32\\cmd.exe";
        shellSwitch="/c";
        varSet="set ";
        cmdSep="&";
      }
      else {
        shell="/bin/ksh";
        shellSwitch="-c";
        varSet="export ";
        cmdSep=";";
      }

      // Each assignment is prepended, so the last variable in the config ends up first. Example on
      // Unix with X=1: "export X=1;./run.sh".
      if(m_envArray != null){
         for(int i = 0; i < m_envArray.length; i++){
            String set=varSet+m_envArray[i]+cmdSep;
            m_cmdArray[0] = set + m_cmdArray[0];
         }
     }

     // Result on Unix for the examples above: ["/bin/ksh", "-c", "export X=1;./run.sh a b 2>&1"].
     String[] newArray=new String[2];
     newArray[0]=shell;
     newArray[1]=shellSwitch;
     m_cmdArray = specialJoinArray(newArray,m_cmdArray);
   }

   /**
    * creates a printable presentation of the command line
    * @return the printable version of the command line
    * @throws CommunicationException
    */
   public String getCommand() throws CommunicationException {
      // Expects the combined three-element array: shell, switch, command. The quote opens before
      // the command part, giving /bin/ksh -c "... 2>&1 ".
      String ret="";
      for(int i=0;i<m_cmdArray.length;i++) {
         if(i==2)
            ret+="\"";
         ret+=m_cmdArray[i]+" ";
      }
      ret+="\"";
      return ret;
   }

   /**
    *  Executes the command line, feeding him the given stream and returning the command output stream
    *  -
    *  working folder = the given working folder, or the root of installation if none was given
    *  -
    *  if I3_ROOT_FOLDER system property was set, the installation root is its value,
    *  otherwise the  root folder is the directory the java process was started from.
    *  -
    *  if the command couldn't read all the information in the input stream,
    *  the error is logged and the command output is returned anyway.
    * @return the command input stream with the command output
    * @throws IOException in exceptionial situations
    * @throws CommunicationException
    */
   public InputStream runCommand(InputStream input) throws IOException, CommunicationException{
      Runtime rt = Runtime.getRuntime();

      Process pr=null;

      // A null environment makes the child inherit this process's environment; variables from the
      // config reach it only through the set/export prefix.
      pr=rt.exec(m_cmdArray, null, new File(m_workingFolder));

      InputStream cmdIn = new BufferedInputStream(pr.getInputStream());
      BufferedOutputStream cmdOut = new BufferedOutputStream(pr.getOutputStream());

      // All of the input is written and stdin is closed before the output stream is handed back,
      // so the command sees end of input.
      try{
        byte[] buffer=new byte[64000];
        int n;
         while((n = input.read(buffer))!=-1) {
            cmdOut.write(buffer,0,n);
         }
        cmdOut.close();
      }catch(IOException e){
        /* if the command line didn't read all the data from stdin,
         * we will try to continue to the actual running of the command line.
         * there is an opportunity that this command line doesn't need this data.
         */
        new CommunicationLogger(m_product).logFine("Command line for msgcode (" + m_msgCode + ") did not read all input from stdin. Continue to run command anyway", e);
      }

      // close error stream
      try{
         pr.getErrorStream().close();
      } catch(Exception ex){
         new CommunicationLogger(m_product).logFine("error closing error stream", ex);
      }

      // The caller owns the returned stream and must read and close it.
      return cmdIn;
   }

   /**
    * if the cmdline tag is found it is used,
    * otherwise win-cmdline is used on windows and unix-cmdline elsewhere
    * @param elem element that contains one of the above
    * @return tag name to look for
    */
   private String getCmdLineTag(final Element elem) {
      if (elem == null) {
         return "cmdline";
      }
      String tagName = "cmdline";
      if(elem.getChild(tagName) != null){
         return tagName;
      }
      // Only the prefix "Win" selects the Windows tag; any other OS name gets the Unix tag.
      String osName = System.getProperty("os.name");
      if(osName.startsWith("Win")){
         tagName = "win-cmdline";
      }else{
         tagName = "unix-cmdline";
      }
      return tagName;
   }

}
