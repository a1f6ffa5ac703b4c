package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * The queue type code is used as specific code value for each queue type, this value
 *  is sent with the data queue requests.
 */
public class StsQueueType extends Code
{
    public static final String QUEUE_TYPE = "queue-type";
    public static final String IS_SMARTLINK = "is-smartlink";
    public static final String IS_CORRELATION = "is-correlation";
	
	/**
	 * Their codes are what the queue-type element carries; produce maps a code back to one of
	 * these instances.
	 */
	public static StsQueueType GENERAL = new StsQueueType("GENERAL");
    public static StsQueueType SMARTLINK = new StsQueueType("SMARTLINK");
    public static StsQueueType CORRELATION = new StsQueueType("CORRELATION");
    private static ObjectsTable<StsQueueType> m_types;

	private StsQueueType(String code)
    {
		super(code);
    }
	
	/**
	 * The lookup table is built on first use from the three constants and reused afterwards.
	 */
	public static StsQueueType produce(String code) throws PssInternalException
    {
	    // init once
	    if (m_types == null)
	    {
	        ObjectsTable<StsQueueType> types = new ObjectsTable<StsQueueType>();
	        types.addType(CORRELATION);
	        types.addType(SMARTLINK);
	        types.addType(GENERAL);
	        
	        m_types = types;
	    }

	    return m_types.get(code);
    }

    public static StsQueueType getType(Element request) throws PssInternalException
    {
        // If the new tags exists, we need to import they by priority.
        final String type = request.getChildText(QUEUE_TYPE);

        // The queue-type element takes precedence. Only when it is absent are the two boolean tags
        // read, and both are then mandatory.
        if (type != null)
        {
            return StsQueueType.produce(type);
        }

        // if new field not exists, it means that there is old version send to us, so we check old tags.
        final boolean isSmartlink = XmlUtility.getChildTextMandatoryAsBoolean(request, IS_SMARTLINK);
        final boolean isCorrelation = XmlUtility.getChildTextMandatoryAsBoolean(request, IS_CORRELATION);

        return getType(isSmartlink, isCorrelation);
    }

    private static StsQueueType getType(boolean isSmartlink, boolean isCorrelation) throws PssInternalException
    {
        // When both flags are set, smartlink wins; with neither set the type is general.
        if (isSmartlink)
        {
            return SMARTLINK;
        }
        
        // now, check for correlation
        if (isCorrelation)
        {
            return CORRELATION;
        }
        // is general
        return GENERAL;
    }
}
