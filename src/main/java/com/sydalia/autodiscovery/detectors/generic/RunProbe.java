/*
 * Runs a probe described by an XML command element. Param elements nested in the element become
 * metadata, and at run time this node's params are added as one GeneralProbeParam to the probe's
 * GeneralProbeParams. runProbe0 fetches the probe output by the messageCode param, passing the
 * params' string form and an optional timeout. If javaProcessorClass names a ProbeProcessor, that
 * processor rewrites the output first. GeneralProbeParser then parses the output into a
 * ProbeResult. The params block is stripped from the element copy used to build child commands, so
 * param elements are read only as metadata.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.GeneralProbeParam;
import com.sydalia.autodiscovery.probes.GeneralProbeParams;
import com.sydalia.autodiscovery.probes.GeneralProbeParser;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeProcessor;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class RunProbe extends AbstractProbeCommand
{
    private static final String CHILD_ELEMENT_PARAMS_NAME = "params";
    private static final String CHILD_ELEMENT_PARAM_NAME = "param";
    private static final String CHILD_ELEMENT_ATTRIBUTE_NAME = "name";
    private static final String CHILD_ELEMENT_ATTRIBUTE_VALUE = "value";
    public static final String MSG_CODE_ATTRIBUTE_NAME = "messageCode";
    public static final String PROCESSOR_CLASS_NAME_ATTRIBUTE_NAME = "javaProcessorClass";
    private static final String TIMEOUT_ATTRIBUTE_NAME = "timeout"; 
    
	public RunProbe(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException
	{
		super(parentCommand, commandElement, commandChildIndex);
	}

    /**
     * @see com.sydalia.autodiscovery.detectors.generic.AbstractCommand#initMetaData(org.jdom.Element)
     */
    protected void initMetaData(Element commandElement)
    {
        super.initMetaData(commandElement);
        // getChildrenAllLevels collects param elements at any depth, including those inside the
        // params wrapper, and each name/value attribute pair is registered as metadata.
        for (Iterator<Element> paramsItr = XMLUtility.getChildrenAllLevels(commandElement, CHILD_ELEMENT_PARAM_NAME); paramsItr.hasNext(); )
        {
            Element paramElement = paramsItr.next();
            String currParamName = paramElement.getAttributeValue(CHILD_ELEMENT_ATTRIBUTE_NAME);
            String currParamValue = paramElement.getAttributeValue(CHILD_ELEMENT_ATTRIBUTE_VALUE);
            m_paramsMetaData.addMetaData(currParamName, currParamValue, false);
        }
    }

    /**
     * @see com.sydalia.autodiscovery.detectors.generic.AbstractCommand#initChildren(org.jdom.Element)
     */
    protected void initChildren(Element commandElement) throws GenericDetectorException
    {
        // The element is cloned before the params child is removed so the caller's element, which
        // initMetaData reads, keeps its params; only this copy reaches the child-building code.
        Element newCommandElement = (Element) commandElement.clone();
        newCommandElement.removeChild(CHILD_ELEMENT_PARAMS_NAME);
        super.initChildren(newCommandElement);
    }

    protected ProbeParams createProbeParams() 
    {    
    	// Created empty; the current node's params are added in updateProbeParams
		return new GeneralProbeParams();    
	}

	protected void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException 
	{   
		// The params map from getClonedParams is wrapped as a single GeneralProbeParam and
		// appended, and the cast requires probeParams to be a GeneralProbeParams such as
		// createProbeParams returns.
		Map<String,String> params = getClonedParams();
    	GeneralProbeParams genProbeParams = (GeneralProbeParams) probeParams;
    	GeneralProbeParam genProbeParam = GeneralProbeParam.getInstance(params);
    	genProbeParams.addParam(genProbeParam);
	}

    /* (non-Javadoc)
     * @see com.sydalia.autodiscovery.detectors.generic.AbstractCommand#run0(java.lang.String, java.lang.String, int)
     */
    protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex)
    {
        // This command yields no CommandOutput here; its result comes from runProbe0.
        return null;
    }

    /**
     * @see com.sydalia.autodiscovery.detectors.generic.AbstractProbeCommand#runProbe0(com.sydalia.autodiscovery.probes.ProbesManager, com.sydalia.autodiscovery.probes.ProbeParams)
     */
    protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams)
        throws ADException
    {
        ProbeResult probeResult;
        GeneralProbeParser probeParser = new GeneralProbeParser();
        String javaProcessorClass = getParam(PROCESSOR_CLASS_NAME_ATTRIBUTE_NAME);
        String timeoutStr = getParam(TIMEOUT_ATTRIBUTE_NAME);
        
        // Timeout stays at -99 when the param is missing or not parseable as a long, while a value
        // such as "30000" is passed on as 30000.
        long timeout = -99;
        if (timeoutStr != null && StringUtils.isLong(timeoutStr)) {
        	timeout = Long.parseLong(timeoutStr);
        }
        
        // The message code selects the probe, and the params travel in their toString form; the
        // returned raw string is what the processor or the parser receives.
        String resultStr = probesManager.getProbeOutputStr(getParam(MSG_CODE_ATTRIBUTE_NAME), probeParams.toString(), timeout);
        
        if(javaProcessorClass != null)
        {
            try
            {
                // The processor is instantiated by class name on every run, and any failure in
                // creating, casting or running it is wrapped in an ADException with the class name
                // as its message argument.
                ProbeProcessor processor = (ProbeProcessor)ReflectionUtils.createObject(javaProcessorClass, null, null);
                resultStr = processor.processProbeResult(resultStr, probeParams);
            }
            catch(Exception e)
            {
                Object[] param = {javaProcessorClass};
                throw new ADException("1005176", param, 18, e);
            }
        }
        // Without a processor the raw probe output is parsed directly.
        probeResult = probeParser.parseProbeOutput(probeParams, resultStr);
        return probeResult;             
    }

    /* (non-Javadoc)
     * @see com.sydalia.autodiscovery.detectors.generic.IProbeCommand#getProbeMessageCode()
     */
    public String getProbeMessageCode()
    {
        return getParam(MSG_CODE_ATTRIBUTE_NAME);
    }

}
