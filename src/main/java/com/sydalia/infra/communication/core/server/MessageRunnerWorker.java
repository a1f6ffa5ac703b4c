package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.streams.CommunicationInputStream;
import com.sydalia.infra.communication.core.streams.CommunicationOutputStream;
import com.sydalia.infra.communication.sdk.CommunicationSdk;
import com.sydalia.infra.communication.sdk.CommunicationSdkRecord;
import com.sydalia.infra.communication.sdk.FactoryCommunicationSdk;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommandRunner;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Random;

import org.jdom.Element;
import org.jdom.JDOMException;

/** 
 * Executer of messages request. either server class or server command.
 *
 */
public class MessageRunnerWorker
{
    
    private final static String XML_LEN_ENV_VAR = "I3_XML_LEN";
    private final static String TRACE_FOLDER =  CommunicationRootFolder.getFullPath("infra"+File.separator+"listener"+File.separator+"traces");
    private static  byte[] m_trailerBuffer = null;
    private String m_threadName = null;
    
    private Exception m_targetException = null;
    
    private boolean traceOn;
    private QueryStringParms queryParms;
    private MessageParms msgParms;
    private FileOutputStream traceFile = null;
    
    //INPUT PARAMETERS received from the listener client:
    private InputStream threadWrappedInput;   //check bytes and parse headers
    private OutputStreamChecker threadOutput;  //check bytes and parse headers
    private OutputStreamChecker threadWrappedOutput;    //crypt and compress 
    
    private ServerClassData classData = null;
    private Object mutex;
    private boolean prepareDone;
    private String m_product;
    
    private boolean syncXmlLen; //when true, getReturnedXmlLen waits until the server class data is prepared
    private Object neededInstance;
    private String clientAddress;

    private String exceptionData = "";
    private static Random m_random = new Random();
    
    // SDK fields.
    private CommunicationSdkRecord m_sdkRecord = new CommunicationSdkRecord();
    private CommunicationSdk m_sdkHandler = new FactoryCommunicationSdk().produce();
    
    
    /**
     * Prepare background objects for server class/command
     * @throws CommunicationException 
     */
    public MessageRunnerWorker(String theProduct, boolean doTrace, QueryStringParms query, MessageParms parms, InputStream request, OutputStream response, String theClientAddress, boolean useSynchronized, boolean threadMode) throws CommunicationException 
    {
        syncXmlLen = useSynchronized;
        clientAddress = theClientAddress;
        m_product = theProduct;
        traceOn = doTrace;
        this.queryParms = query;
        this.msgParms = parms;

        createMutex();
        if (threadMode)
            m_threadName = "i3comm("+query.getMsgCode()+")";
        getTrace();
        boolean prepared = false;
        try
        {
            threadOutput = new OutputStreamChecker(response,true); //send bytes directly to socket + close socket of thread set parseHeaders = true
            
            String traceId = randomId();
            threadWrappedInput = prepareInput(request, traceId);
            threadWrappedOutput = prepareOutput(threadOutput, traceId);
            prepared = true;
        }
        finally
        {
            if (!prepared && traceFile != null)
            {
                try { traceFile.close(); } catch (IOException e1) { /* we cannot do anything else about it */ }
            }
        }
        new CommunicationLogger(m_product).logFine(queryParms.getMsgCode(),clientAddress,"running on local JVM message ");

        if (m_sdkHandler.use())
        {
            // SDK is ON, init fields.
            m_sdkRecord.setServerProduct(theProduct);
            m_sdkRecord.setServiceId(queryParms.getMsgCode());
            m_sdkRecord.setClientHost(queryParms.getClientHost());
            m_sdkRecord.setClientProduct(queryParms.getClientProduct());
        }
    }


    /**
     * @return a unique id built from the current time and a random number
     */
    private String randomId()
    {
        String result =    Long.toString(Math.abs(m_random.nextLong()));        
        return ".time_"+System.currentTimeMillis()+"_.random_"+result+"_.";
    }
    
    
    /**
     * receive trace boolean value from parameters, or if it was not set act according to environment
     * @throws CommunicationException
     */
    private void getTrace() throws CommunicationException 
    {
        if (msgParms.isTraceSet())
            traceOn = msgParms.isTraceOn(); 
         
        if (traceOn)
        {   
            IOException saveException = null;
            CachedParameters cacheParms = new CachedParameters(m_product);
            boolean seperateTraces = cacheParms.getParmAsBoolean("seperate-trace-files",false);
            String infix="";
            if (seperateTraces)
                infix = randomId();
         
            for (int i=0; i < 10; i++)
            {
                try
                {
                    String fileName = TRACE_FOLDER + File.separator + queryParms.getMsgCode() + infix + ".trace";
                    infix = randomId();
                    if (!isInTraceFolder(fileName))
                        throw new IOException("trace file name is outside the trace folder: " + fileName);
                   
                    traceFile = new FileOutputStream(fileName, true);
                    saveException = null;
                    break; //break the "try" loop!
                }
                catch (IOException ie)
                {
                    saveException = ie;
                }
            }
            if (saveException != null) {
                traceOn = false;
                new CommunicationLogger(m_product).logFine("cannot open trace file for client ("+clientAddress + ") msgCode("+queryParms.getMsgCode()+"). Continue without tracing",saveException);
            }
        }    
    }
    

    
    private static boolean isInTraceFolder(String fileName) throws IOException
    {
        String base = new File(TRACE_FOLDER).getCanonicalPath();
        String path = new File(fileName).getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    
   private OutputStreamChecker prepareOutput(OutputStream response, String traceId) throws CommunicationException 
   {
       CommunicationOutputStream out = new CommunicationOutputStream(response, queryParms, this);
       if (traceOn && msgParms.isTraceResponse()) 
       {
           out.setTrace(traceFile, clientAddress + "," +traceId);
       }
       return new OutputStreamChecker(out,false);
   }

   
   private InputStream prepareInput(InputStream request, String traceId) throws CommunicationException 
   {
       CommunicationInputStream in = new CommunicationInputStream(request, queryParms, this);
       if (traceOn && msgParms.isTraceRequest()) 
       {
           in.setTrace(traceFile,clientAddress + "," +traceId);
       }
       return in;
   }



    private void returnErrorToClient(Throwable e, String msg) throws PssInternalException, IOException
    {
        //this may generate exception if partial headers were sent
        threadOutput.simulateWrite();  //make sure the checker will not complain
        HeadersHandler.writeFailHeader(threadOutput);  //simulate header output (add failure indication)
        msg = msg + "\n";
        threadOutput.write(msg.getBytes("UTF-8"));  //send received error message to client
        //first modify exception thrown by java.lang.reflect.Method invoke:
        if (e instanceof InvocationTargetException)
        {
            InvocationTargetException ie = (InvocationTargetException)e;
            if (ie.getTargetException() instanceof Exception)
            {
                e = ie.getTargetException();
            }
        }
        //now print error stack trace:
        if (e instanceof PssInternalException)
        {
            PssInternalException pe = (PssInternalException)e;
            pe.printMessageStackTrace(new EnhancedOutputStream(threadOutput).getUtf8PrintStream());
        }
        else
            e.printStackTrace(new EnhancedOutputStream(threadOutput).getUtf8PrintStream());
        
        //inform parser that this was the end
        String end = "\nend of server response\n\n             \n";
        threadOutput.write(end.getBytes("UTF-8"));
    }


    private void handleException(Throwable e)
    {
        String errMsg;
        Throwable theException;
        String logResource;
        
        if (m_targetException != null)
        {
            errMsg = "ServerClass exception occured" + exceptionData;
            theException = m_targetException;
            logResource = "1000006";
        }
        else {
            errMsg = "Communication Server error";
            theException = e;
            logResource = "1000007";
        }

        Object[] parms = new Object[] {queryParms.getMsgCode(),m_product,queryParms.getClientHost(),queryParms.getClientProduct(),queryParms.getClientProcess()};
        new CommunicationLogger(m_product).logWarning(logResource,errMsg,parms,theException);

        releaseMutex();
        if (classData != null)
            classData.releaseMutex();
    
            if (m_sdkHandler.use())
            {
                m_sdkRecord.setError(errMsg + theException.getMessage());
            }
    
        
        try 
        {
            if (traceOn)
                traceFile.close();
        } catch (Exception e1) { /* we cannot do anything else about it */}
        
        try {
            if (!threadOutput.outputDone())
            {
                returnErrorToClient(theException,errMsg); //one last try:)
            }
        } 
        catch (Exception e1) { /* we cannot do anything else about it */}
        
        
        try 
        {
            threadOutput.close();
        } catch (Exception e1) { /* we cannot do anything else about it */}
        
        try 
        {
            threadWrappedOutput.close();
        } catch (Exception e1) { /* we cannot do anything else about it */}
        
    }

    /**
     * Marks the current thread as main when the target or lookup server is "/main".
     */
    private void setMainIndication() throws CommunicationException
    {
        boolean main = false;
        if (queryParms.getTargetServer() != null && queryParms.getTargetServer().equals("/main")) main = true;
        if (msgParms.getLookupServer() != null && msgParms.getLookupServer().equals("/main")) main = true;//NEED TO ALSO SET TO TRUE WHEN COMMAND WILL REQUEST LOOKUP RESOURCES
        MainThread.setMainThread(main);
    }
    
    
    public void doWork()
    {
        if (m_threadName != null)
            Thread.currentThread().setName(m_threadName);
        
        
        try {
            setMainIndication();
            realDoWork();
        } 
        catch (Throwable e) 
        {
            handleException(e);            
        }
            
        if (m_sdkHandler.use())
        {
            // Report the record.
            m_sdkHandler.report(m_sdkRecord);
        }

    }
    
    /**
     * Runs the server class or command, using threadWrappedInput (decrypt & decompress incoming stream),
     * threadWrappedOutput (encrypt and compress outgoing data) and threadOutput (direct output to network).
     * @throws Throwable 
     */
    private void realDoWork() throws Throwable  
    {                                                                  

        if (msgParms.getAction().equals("CLASS")) 
        {
            exceptionData=" class ("+msgParms.getClassName()+") ";
            runServerClass(msgParms.getClassName(), threadWrappedInput,  queryParms.getXmlLen(), threadOutput, threadWrappedOutput);
        } 
        else if (msgParms.getAction().equals("CMD")) 
        {
            releaseMutex();     //we are not going to be making any use of mutex    
            threadOutput.assumeHeader("RETURNED_XML_LEN","0\r\n"); //commands can not return an xml-len
            runCommand(msgParms.getCmdParms(), threadWrappedInput, queryParms.getXmlLen(), threadWrappedOutput);
        }
        if (!threadWrappedOutput.outputDone())  //server class didn't write any output at all!
            throw new CommunicationException("no output was written by server class");        

        writeTrailer(threadWrappedOutput);
        
        threadWrappedOutput.flush(); //will not flush socket
        threadWrappedOutput.close();  //will not close client socket!        
        threadWrappedInput.close();
                
        threadOutput = null;        //when GC runs, it will close associated I/O objects
        threadWrappedInput = null;        
        threadWrappedOutput = null;
        
        if (traceOn)
            traceFile.close();

        m_sdkRecord.setError("success");
    }
    
    
     /**
     * @param out
     * @throws Throwable
     */
    private void writeTrailer(OutputStream out) throws Throwable
    {
        if (m_trailerBuffer == null)
        {
            m_trailerBuffer = "LiStEnEr".getBytes("UTF-8");
        }
        out.write(m_trailerBuffer);
    }


    /**
     * Instantiates the named server class and runs it on the request.
     */
    private void runServerClass(String className, InputStream input, int xmlLen, OutputStream resp, OutputStream output) throws Exception
    {
        if (m_sdkHandler.use())
        {
            m_sdkRecord.setHandlerType("class");
            m_sdkRecord.setClassName(className);
        }
           
        Class<?> neededClass = Class.forName(className);
        neededInstance = neededClass.newInstance();
        ServerClassInterface serverClass = (ServerClassInterface)neededInstance;
        
        classData = new ServerClassData(input, xmlLen, queryParms.getRequestedVer(), resp, output, queryParms.getMsgCode());
        
        releaseMutex(); //we are already filled in the ServerClassData object, and getXmlLen should work now

        try {
            serverClass.serverClassFunction(classData);
        } 
        catch (Exception e) 
        {
            m_targetException = e;
            throw new CommunicationException(); //a dumb exception for notifying the caller.

        }
   }

    
    /**
     * @param parms
     * @param xmlLen
     * @return a copy of parms with the xml len added as an environment variable
     */
    private Element addXmlLenElement(Element parms, int xmlLen)
    {
        //I'm not allowed to modify the jdom element, so I'll clone it. the clone is then added the xml_len
        Element xmlLenElement = new Element("var");
        xmlLenElement.addContent(new Element("name").setText(XML_LEN_ENV_VAR));
        xmlLenElement.addContent(new Element("value").setText(new Integer(xmlLen).toString()));
        Element newparms = (Element)(parms.clone());
        Element vars = newparms.getChild("env");
        if (vars == null){
            vars = new Element("env");
            newparms.addContent(vars);
        }
        vars.addContent(xmlLenElement);
        return newparms;
    }
   
    /**
     * The I3 server will return the folder as installation location.
     * The enterprise server will return a local temporary folder and
     * will delete it afterwards.
     * @throws CommunicationException 
     */
    protected String getCommandWorkingFolder() throws CommunicationException
    {
        return ".";
    }

    /**
     * @param parms
     * @param request
     * @throws IOException
     * @throws JDOMException
     * @throws PssInternalException
     */
    private void runCommand(Element parms, InputStream request, int xmlLen, OutputStream response) throws IOException, JDOMException, PssInternalException
    {
        String i3fpDir = "."+File.separator;  //we are placed in I3 root folder, so no need to read this from environment...

        //I'm not allowed to modify the jdom element, so I'll clone it. the clone is then added the xml_len
        Element newparms = addXmlLenElement(parms,xmlLen);
        setCmdDir(newparms,i3fpDir);
        
        CommandRunner runner = new CommandRunner(newparms, m_product, queryParms.getMsgCode(), clientAddress, getCommandWorkingFolder());
        
        if (m_sdkHandler.use())
        {
            m_sdkRecord.setHandlerType("cmdline");
            m_sdkRecord.setCmdLine(runner.getCommand());
        }

        
        InputStream cmdResult = runner.runCommand(request);
        byte buffer[] = new byte[64000];
        int n;
        try
        {
            while ((n = cmdResult.read(buffer)) != -1)
            {
                response.write (buffer, 0, n);
                
                if (msgParms.isAutoFlush())
                    response.flush();		
            }
        }
        finally
        {
            cmdResult.close();
        }
    }
    
    /**
     * some client programs may send just command name with no folder
     * this folder is unknown to us, but it's the i3 installation folder
     * 
     * @param element
     * @param dir
     */
    private void setCmdDir(Element element,String dir)
    {
        setCmdDirHelper(element.getChild("cmdline"),dir);
        setCmdDirHelper(element.getChild("win-cmdline"),dir);
        setCmdDirHelper(element.getChild("unix-cmdline"),dir);

    }

    private void setCmdDirHelper(Element element,String dir)
    {
        if (element != null)
        {
            String cmdline = element.getChild("command").getText();
            cmdline = dir.trim()+cmdline.trim();
            element.getChild("command").setText(cmdline);
        }

    }
    
    

    /**
     * return to client the returned xml len value.
     * override if you want some special interpretation
     * @param timeout - time in milliseconds to wait for server class to notify
     * @return the number of bytes returned to user under the XmlLen
     * @throws CommunicationException 
     */
    int getReturnedXmlLen(int timeout) throws CommunicationException 
    {
        waitForMutex(timeout);
        if (classData == null)
            return 0;
        else
            return classData.getXmlLen(timeout); 
    }


    private void createMutex() 
    {
        if (!syncXmlLen)
            return;
        mutex = new Object();
        prepareDone = false;
    }
    

    private void waitForMutex(int timeout) throws CommunicationException 
    {
        if (!syncXmlLen)
            return;
        
        try
        {
            synchronized(mutex)
            {
                long deadline = System.currentTimeMillis() + timeout;
                while(!prepareDone)
                {
                    long remaining = deadline - System.currentTimeMillis();
                    if (timeout != 0 && remaining <= 0)
                        break;
                    mutex.wait(timeout == 0 ? 0 : remaining);
                }
            }
        } catch (InterruptedException e) {
            throw new CommunicationException("error in waiting for mutex",e);
        }
    }

    private void releaseMutex()
    {
        if (!syncXmlLen)
            return;

        synchronized(mutex) {
            prepareDone = true;
            mutex.notifyAll();
        }
    }
    
    public CommunicationSdk getSdkHandler()
    {
        return this.m_sdkHandler;
    }

    public CommunicationSdkRecord getSdkRecord()
    {
        return this.m_sdkRecord;
    }

}
