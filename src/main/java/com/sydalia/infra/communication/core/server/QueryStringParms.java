package com.sydalia.infra.communication.core.server;

/**
 * query string parameters for the communication listener 
 */
public class QueryStringParms 
{
    
    private String msgCode;             //which message we want to execute
    private int xmlLen;                 //"XMLLEN=", input xml-len from message to server class/cmd
    private int communicationVer;       //version of communication, default 800
    private int requestedVer;           //"APPVER" client version. 

    private boolean compressionOn;      //"compress=", are there compressed parts in body of request?
    private boolean encryptionOn;       //"crypt=", is body of request encrypted?
    
    private String targetServer;        //"target=", target server of the request
    private String queryString;         //our text parameters, used by our diff. getQueryVar functions
    private int timeout;                //"TIMEOUT=", timeout
    private String m_clientHost;        //"CLIENT_IP=", client host IP address
    private String m_clientProduct;     //"CLIENT_PRODUCT=", client product name
    private String m_clientProcess;     //"CLIENT_PROCESS=", client process id
    private String m_cryptId;           //"CRYPT_ID=", secret key id
    
    public QueryStringParms( String query)
    {
        queryString = query;
        requestedVer = getQueryVarInt("APPVER=",1);
        communicationVer = getQueryVarInt("COMVER=",Integer.parseInt("800"));
        
        msgCode = getQueryVar("MSGCODE=",null);
        
        xmlLen = getQueryVarInt("XMLLEN=",0);
        compressionOn = getQueryVarBool("COMPRESS=",false);
        encryptionOn = getQueryVarBool("CRYPT=",false);
        targetServer = getQueryVar("TARGET=",null);

        timeout = getQueryVarInt("TIMEOUT=",0);
        m_clientHost = getQueryVar("CLIENT_IP=", null);
        m_clientProduct = getQueryVar("CLIENT_PRODUCT=", null) ;
        m_clientProcess = getQueryVar("CLIENT_PROCESS=", null);
        m_cryptId = getQueryVar("CRYPT_ID=", null);
    }
    
    private String getQueryVar(String varName, String defaultVal)
    {
        int pos = queryString.indexOf(varName);
        if (pos == -1)
            return defaultVal;
        String val = queryString.substring(pos + varName.length());
        int end = val.indexOf('&');
        if (end != -1) 
            val = val.substring(0,end); 
        if (val.trim().equals("")) val = defaultVal;
        return val;   
    }
    
    
    private int getQueryVarInt(String varName, int defaultVal)
    {
        String val = getQueryVar(varName, new Integer(defaultVal).toString());
        return new Integer(val).intValue();
    }
    
    private boolean getQueryVarBool(String varName, boolean defaultVal)
    {
        String val = getQueryVar(varName, Boolean.toString(defaultVal));
        return new Boolean(val).booleanValue();
    }
    

    /**
     * Returns the msgCode.
     * @return String
     */
    public String getMsgCode()
    {
        return msgCode;
    }

    /**
     * Returns the xmlLen.
     * @return int
     */
    public int getXmlLen()
    {
        return xmlLen;
    }

    public boolean isCompressionOn()
    {
        return compressionOn;
    }

    public boolean isEncryptionOn()
    {
        return encryptionOn;
    }


    public String getTargetServer()
    {
        return targetServer;
    }

    public int getCommunicationVer()
    {
        return communicationVer;
    }

    /**
     * @return Returns the requested client version.
     */
    public int getRequestedVer()
    {
        return requestedVer;
    }
    
    /**
     * @return Returns the timeout.
     */
    public int getTimeout() 
    {
        return timeout;
    }

    public String getClientHost()
    {
        return m_clientHost;
    }

    public String getClientProduct()
    {
        if (m_clientProduct == null)
            return "unknown";
        else
            return m_clientProduct;
    }

    public String getClientProcess()
    {
        if (m_clientProcess == null)
            return "unknown";
        else
            return m_clientProcess;
    }
    
    public String getCryptId()
    {
        return m_cryptId;
    }
}
