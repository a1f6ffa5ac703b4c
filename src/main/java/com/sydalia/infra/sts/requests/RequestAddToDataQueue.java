package com.sydalia.infra.sts.requests;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.collector.DataQueue;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/** 
 * add unit for Data queue
 */
public class RequestAddToDataQueue implements InterfaceRequestXmlAndStream
{
    /**
     * request type.
     */
    public static final String REQUEST_TYPE = "data-queue";
    
    /**
     * the unique ID string for this unit
     */
    public static final String UNIQUE_ID_ELEMENT = "unique-id";

    /**
     * the flag which specifies whether unit is smartlink unit.
     */
    public static final String IS_SMARLINK = "is-smartlink";
    
    /**
     * the unit buffer size
     */
    public static final String BUFFER_SIZE = "buffer-size";
    
    /**
     * the flag which specifies whether unit should be load immidiatly to FP.
     */
    public static final String IMMEDIATE_LOAD = "immediate-load";
    
    /**
     * the verification string to use before accepting a unit.
     */
    public static final String VERIFICATION_STRING = "verification-string";
    
    /**
     * the flag which specifies whether unit is correlation unit.
     */
    public static final String IS_CORRELATION = "is-correlation";
        
    /**
     * holds the verification value, refreshed when a received string does not match it.
     */
    private static String m_verification = getVerificationValue();
    
    /**
     * the verification value.
     */
    private static String getVerificationValue()
    {
        try
        {
            // create the string
            return getVerificationString(new SiteConfigParms().getLocalName(),
                                         PortsData.getConfiguredPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()));
        }
        catch (PssInternalException exception)
        {
            StsLogger.getQueue().severe(exception);
            return null;
        }
    }
    
    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream#doWork(
     *                                                               org.jdom.Element, java.io.InputStream, org.jdom.Element)
     */
    public void doWork(Element request, InputStream in, Element responce) throws Throwable
    {
        // verify source
        verifySource(XMLUtility.getChildTextMandatory(request,
                                                      RequestAddToDataQueue.VERIFICATION_STRING));
        
        // retrieve the buffer size
        int bufferSize = XMLUtility.getChildTextMandatoryAsInt(request,
                                                               RequestAddToDataQueue.BUFFER_SIZE);
        
        // load the data to buffer
        byte[] data = new EnhancedInputStream(in).loadToBuffer(bufferSize);
        
        // get the uniqueID
        String uniqueID = XMLUtility.getChildTextMandatory(request, UNIQUE_ID_ELEMENT);
        
        // get if this is a smartlink unit
        boolean isSmarlink = XMLUtility.getChildTextMandatoryAsBoolean(request, IS_SMARLINK);
        
        // get if this is a correlation unit
        boolean isCorrelation = XMLUtility.getChildTextMandatoryAsBoolean(request, IS_CORRELATION);
        
        boolean immediateLoad = XMLUtility.getChildTextMandatoryAsBoolean(request, IMMEDIATE_LOAD);
                
        // add the unit to the queue
        DataQueue queue = DataQueueFactory.getDataQueue(isSmarlink, isCorrelation);
        queue.addToQueue(uniqueID, data, immediateLoad);
    }

    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
     */
    public void doWork(Element request, Element responce) throws Throwable
    {
        // do nothing, we must work with doWork(Element request, InputStream in, Element responce)
    }

    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }
        
    /** 
     * verify source.
     * @param i_verification i_verification value received from source.
     * @throws PssInternalException .
     */
    private void verifySource(String i_verification) throws PssInternalException
    {
        if (i_verification.equals(m_verification))
        {
            return;
        }
        
        // update the string
        m_verification = getVerificationValue();
        
        // verify again
        if (i_verification.equals(m_verification))
        {
            return;
        }
        
        throw new InfraException(null, 
                                 "cannot perform request, invalid verification string. " +
                                 "Injector side string: (" + new I3Encrypt().decrypt(i_verification) + ")");
    }
    
    /**
     * 
     * @param siteName site name.
     * @param port port.
     * @return the validation string.
     * @throws PssInternalException 
     */
    public static String getVerificationString(String siteName, Integer port) throws PssInternalException
    {
        return new I3Encrypt().encrypt(siteName + port.toString());
    }
}
