package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A node in a command tree built from XML elements. The root's children are built from its child
 * elements, recursively. When the direct parent is a ForEachInstance, ScanProcesses or
 * ScanServices command, each execution runs once per context instance.
 */
public abstract class AbstractCommand implements XMLReadSerializable, Cloneable {
    private AbstractCommand[] m_children = new AbstractCommand[0];
    protected ParamsMetaData m_paramsMetaData = new ParamsMetaData();
    private OutputPropertiesMetaData m_outputPropertiesMetaData = new OutputPropertiesMetaData();
    private Map<String, String> m_params;
    protected AbstractCommand m_parentCommand;
    protected boolean m_isInLoop = false;
    private Pattern m_regex = null;
    private String m_id;
    private int m_commandChildIndex = -1;
    protected static final int DO_NOT_RUN_COMMAND = 0;
    protected static final int RUN_COMMAND = 1;
    protected static final int DO_NOT_RUN_COMMAND_BIND_FAILED = 2;
    public static final String IF_PROPERTY = "if";
    public static final String UNLESS_PROPERTY = "unless";
    public static final String REGEX_PROPERTY = "regex";
    public static final String[] PROPERTIES_NAMES = {
        IF_PROPERTY, UNLESS_PROPERTY, REGEX_PROPERTY
    };

    /**
     * Only the direct parent decides the loop flag; deeper descendants of a loop command run once
     * unless their own parent is one of those three types.
     */
    public AbstractCommand(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        // Must be set before init(), because subclass overrides of initMetaData (see
        // AbstractScanFileChild) read the parent while the constructor is still running.
        m_parentCommand = parentCommand;
        m_commandChildIndex = commandChildIndex;
        if (parentCommand instanceof ForEachInstance || parentCommand instanceof ScanProcesses || parentCommand instanceof ScanServices) {
            m_isInLoop = true;
        } else {
            m_isInLoop = false;
        }

        // init() runs inside the superclass constructor, so subclass fields are not yet assigned
        // when overridden init steps run.
        init(commandElement);
    }

    /**
     * The order matters. Children build their IDs from this command's ID, and some children read
     * this command's template params while they initialize. Both must therefore exist before
     * initChildren creates the children.
     */
    public void init(Element commandElement) throws GenericDetectorException {
        initID(commandElement);
        //
        // Fill the meta data of commands
        //
        initMetaData(commandElement);
        //
        // Fill the children and their meta data
        //
        initChildren(commandElement);
    }

    protected void setEnableEmptyOutputProperties(boolean enableEmptyOutputProperties) {
        m_outputPropertiesMetaData.setEnableEmptyOutputProperties(enableEmptyOutputProperties);
    }

    /**
     * Example: parent ID "detector" and element "scanFile" at child index 2 give
     * "detector/scanFile[2]". An index of -1 drops the bracket, giving "detector/scanFile".
     */
    private void initID(Element commandElement) {
        String elementName = commandElement.getName();
        if (m_parentCommand == null) {
            m_id = elementName;
        } else {
            StringBuffer sb = new StringBuffer(m_parentCommand.getID()).append("/").append(elementName);
            if (m_commandChildIndex >= 0) sb.append("[").append(m_commandChildIndex).append("]");
            m_id = sb.toString();
        }
    }

    /**
     * for detector internal uses
     */
    public String getID() {
        return m_id;
    }

    /**
     * Attribute names that match an output property name (ignoring case) become output metadata.
     * Every other attribute becomes a non-collection param template.
     */
    protected void initMetaData(Element commandElement) {
        List<Attribute> AttributesList = XmlUtility.getAttributeList(commandElement);
        if (AttributesList != null) {
            Attribute attribute;
            String attributeName;
            String attributeValue;
            Iterator<Attribute> iterator = AttributesList.iterator();
            while (iterator.hasNext()) {
                attribute = iterator.next();
                attributeName = attribute.getName();
                attributeValue = attribute.getValue();
                if (isOutputAttribute(attributeName)) {
                    m_outputPropertiesMetaData.addMetaData(attributeName, attributeValue);
                } else {
                    m_paramsMetaData.addMetaData(attributeName, attributeValue, false);
                }
            }
        }
    }

    /**
     * 
     * @param attributeName
     * @return true if this is a property and false otherwise
     */
    protected boolean isOutputAttribute(String attributeName) {
        boolean rc = false;
        for (int i = 0; i < OutputPropertiesMetaData.OUTPUT_PROPERTIES_NAMES.length; i++) {
            if (attributeName.equalsIgnoreCase(OutputPropertiesMetaData.OUTPUT_PROPERTIES_NAMES[i])) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Initiate the children of the generic command
     * 
     * @param commandElement
     */
    protected void initChildren(Element commandElement) throws GenericDetectorException {
        // When there are no child elements, m_children stays the empty array from its initializer,
        // never null. Each child's index is its position among the element's children.
        List<Element> commandChildren = XmlUtility.getChildren(commandElement);
        Element childElement;
        if (commandChildren != null) {
            m_children = new AbstractCommand[commandChildren.size()];
            for (int childIndex = 0; childIndex < commandChildren.size(); childIndex++) {
                childElement = commandChildren.get(childIndex);
                m_children[childIndex] = AbstractCommandFactory.getCommand(this, childElement, childIndex);
            }
        }
    }

    protected AbstractCommand[] getChildren() {
        return m_children;
    }

    protected boolean hasChildren() {
        boolean rc = false;
        if (m_children != null) rc = m_children.length > 0;
        return rc;
    }

    /**
     * Returns RUN_COMMAND, DO_NOT_RUN_COMMAND, or DO_NOT_RUN_COMMAND_BIND_FAILED. Only the last of
     * these makes execute() fall back to default output instead of producing nothing.
     */
    protected int preRun(Context context, ProbesManager probesManager) {
        int rc = RUN_COMMAND;
        //
        // Run only commands that have more commands to run (children) or place the property values (output properties)
        //
        boolean shouldGenerateOutput = shouldOutputProperties(context);
        if (shouldGenerateOutput) {
            // m_params is reassigned from the templates on every call. This must happen before the
            // if/unless check, because getParam reads m_params.
            m_params = m_paramsMetaData.getTemplateParams();
            //
            // If "if" or "unless" attributes are set, then this command should run only if if=$(XXX) and XXX has output
            // or unless=$(YYY) and YYY has no output
            //
            if (validateIfAndUnlessParams(context)) {
                //
                // If the bind of the attributes of the command failed, because some of the required properties do not
                // exist then this command should not run and no output should be placed only if every default output
                // is defined.
                //
                if (!bindInputPropertiesForParams(context)) {
                    rc = DO_NOT_RUN_COMMAND_BIND_FAILED;
                }
            } else {
                rc = DO_NOT_RUN_COMMAND;
            }
        } else {
            rc = DO_NOT_RUN_COMMAND;
        }
        return rc;
    }

    /**
     * "if" names a context property that must be present; "unless" names one that must be absent.
     * "unless" is checked only after "if" passes. Each checked key is removed from m_params, so it
     * is not bound as an ordinary param later.
     */
    private boolean validateIfAndUnlessParams(Context context) {
        boolean rc = true;
        String ifParamValue = getParam(AbstractCommand.IF_PROPERTY);
        if (ifParamValue != null) {
            String ifPropertyValue = context.getProperty(ifParamValue);
            if (ifPropertyValue == null) {
                rc = false;
            }
            m_params.remove(IF_PROPERTY);
        }
        if (rc) {
            String unlessParamValue = getParam(AbstractCommand.UNLESS_PROPERTY);
            if (unlessParamValue != null) {
                String unlessPropertyValue = context.getProperty(unlessParamValue);
                if (unlessPropertyValue != null) {
                    rc = false;
                }
                m_params.remove(UNLESS_PROPERTY);
            }
        }
        return rc;
    }

    /**
     * When output should will be set to the accumulated context?
     * 
     * @param context
     * @return true, if the properties of this command instance should be set to the context and the children can be run
     */
    protected boolean shouldOutputProperties(Context context) {
        boolean rc = false;
        //
        // If this command has commands, then this command should run in any case (needed for probes at least)
        //
        if (hasChildren()) {
            rc = true;
        } else {
            //
            // If there is no overriding default output for run, also means that every properties exists
            // on the file, then do not run this guy
            //
            OutputPropertyMetaData[] outputPropertiesMetaData = m_outputPropertiesMetaData.getMetaData();
            if (outputPropertiesMetaData != null) {
                for (int i = 0; i < outputPropertiesMetaData.length; i++) {
                    if (outputPropertiesMetaData[i].getOverrideExistingProperty()) {
                        rc = true;
                        break;
                    } else {
                        if (context.getProperty(outputPropertiesMetaData[i].getPropertyName()) == null) {
                            rc = true;
                            break;
                        }
                    }
                }
            }
        }

        return rc;
    }

    /**
     * Replaces each ${prop} placeholder with the context value. For a non-collection param, any
     * missing property fails the whole bind. Params written before a failure stay in m_params, and
     * the loop stops at the first failure.
     */
    private boolean bindInputPropertiesForParams(Context context) {
        boolean rc = true;
        Iterator<Map.Entry<String, ParamMetaData>> paramsMetaDataIterator = m_paramsMetaData.getMetaDataIterator();
        while (paramsMetaDataIterator.hasNext() && rc) {
            Map.Entry<String, ParamMetaData> currEntry = paramsMetaDataIterator.next();
            String currParamName = currEntry.getKey();
            ParamMetaData currParamMetaData = currEntry.getValue();
            String[] currInputProperties = currParamMetaData.getInputProperties();
            boolean currIsCollection = currParamMetaData.isCollection();
            //
            // Bind the value template value with the input properties and read them from the file (properties)
            // The actual bind is kept to local object so if the bind failed the real param value would not be altered
            //
            String currParamValue = m_params.get(currParamName);

            for (int i = 0; i < currInputProperties.length; i++) {
                String currInputProperty = currInputProperties[i];
                String currPropertyValue = context.getProperty(currInputProperty);
                if (currPropertyValue == null) {
                    if (!currIsCollection) {
                        //
                        // Bind Failed
                        //
                        rc = false;
                        break;
                    }
                } else {
                    currParamValue = StringUtils.replaceAll(currParamValue, "${" + currInputProperty + "}", currPropertyValue);
                }
            }
            //
            // If this is a collection params then bind success might be true even if some of the attribute were not
            // retrieved
            //
            if (currIsCollection) {
                // For a collection param, comma-separated elements that still hold "${" are
                // dropped. Example: "a/${x},b" with x missing binds to "b". The bind fails only if
                // no element survives.
                boolean currParamBoundSuccessfully = false;
                StringBuffer paramFinalValueSB = new StringBuffer();
                String[] paramsValues = StringUtils.stringToArray(currParamValue, ",");
                String currParamElementValue;
                for (int i = 0; i < paramsValues.length; i++) {
                    currParamElementValue = paramsValues[i];
                    if (currParamElementValue.indexOf("${") == -1) {
                        paramFinalValueSB.append(currParamElementValue).append(",");
                        currParamBoundSuccessfully = true;
                    }
                }
                if (currParamBoundSuccessfully) {
                    // Strips the trailing comma left by the append loop.
                    currParamValue = paramFinalValueSB.substring(0, paramFinalValueSB.length() - 1);
                } else {
                    rc = false;
                    break;
                }
            }
            if (rc) {
                m_params.put(currParamName, currParamValue);
            }
        }
        
        
        return rc;
    }

    /**
     * Returns one default per output property, in metadata order. A property's default becomes
     * null as soon as any of its input properties is missing from the context.
     */
    private String[] bindInputPropertiesForDefaultOutput(Context context) {
        String[] defaultValues = new String[m_outputPropertiesMetaData.getNumOfOutputProperties()];
        OutputPropertyMetaData currPropertyMetaData;
        String[] inputProperties;
        String currDefaultValue;
        String currInputProperty;
        String currInputPropertyValue;

        OutputPropertyMetaData[] outputPropertiesMetaData = m_outputPropertiesMetaData.getMetaData();
        for (int i = 0; i < outputPropertiesMetaData.length; i++) {
            currPropertyMetaData = outputPropertiesMetaData[i];
            inputProperties = currPropertyMetaData.getInputPropertiesForDefaultValue();
            currDefaultValue = currPropertyMetaData.getTemplateDefaultValue();

            for (int j = 0; j < inputProperties.length; j++) {
                currInputProperty = inputProperties[j];
                currInputPropertyValue = context.getProperty(currInputProperty);
                if (currInputPropertyValue == null) {
                    currDefaultValue = null;
                    break;
                } else {
                    currDefaultValue = StringUtils.replaceAll(currDefaultValue, "${" + currInputProperty + "}", currInputPropertyValue);
                }
            }

            defaultValues[i] = currDefaultValue;
        }
        return defaultValues;
    }

    private boolean hasDefaultOutput() {
        return m_outputPropertiesMetaData.hasDefaultOutput();
    }

    protected ParamsMetaData getParamsMetaData() {
        return m_paramsMetaData;
    }

    protected OutputPropertiesMetaData getOutputPropertiesMetaData() {
        return m_outputPropertiesMetaData;
    }

    /**
     * A probe command makes two passes over the instances. The first pass gathers probe params for
     * every instance, then the probe runs once. The second pass runs run0, output, and children
     * per instance. If the probe throws, the second pass is skipped entirely.
     */
    public void execute(Context context, ProbesManager probesManager) {
        int rc = RUN_COMMAND;
        String targetHostName = probesManager.getTargetHostName();
        boolean probeRunOk = true;
        int numOfLoops;

        // Outside a loop the instance cursor is left untouched, and the command runs exactly once.
        if (m_isInLoop) {
            numOfLoops = context.getNumOfInstances();
            //
            // Reset the instances cursor
            //
            context.resetInstanceCursor();
        } else {
            numOfLoops = 1;
        }
        //
        // prepare probe params and run the probe if this is a probeCommand
        //
        if (this instanceof AbstractProbeCommand) {
            AbstractProbeCommand probeCommand = (AbstractProbeCommand) this;
            //
            // prepare probe params for each instance
            //
            for (int i = 0; i < numOfLoops; i++) {
                if (m_isInLoop) context.nextInstance();
                rc = probeCommand.preRun(context, probesManager);
                ADLogger.focalLogger.log(Level.FINER, "1005136", new Object[] {targetHostName, m_id, String.valueOf(rc)});
                if (rc == RUN_COMMAND) {
                    try {
                        rc = probeCommand.prepareProbeParams(context, probesManager);
                        ADLogger.focalLogger.log(Level.FINER, "1005137", new Object[] {m_id});
                    } catch (GenericDetectorException e) {
                        ADLogger.focalLogger.log(Level.SEVERE, "1005143", new Object[] {m_id});
                        rc = DO_NOT_RUN_COMMAND;
                    }
                }
            }
            //
            // reset instance cursor
            //
            context.resetInstanceCursor();
            //
            // run probe , if there are prob params
            //
            if (probeCommand.isProbeParamsEmpty()) {
                ADLogger.focalLogger.log(Level.FINER, "1005142", new Object[] {m_id});
            } else {
                try {
                    probeCommand.runProbe(probesManager);
                } catch (ADException e) {
                    ADLogger.focalLogger.log(Level.WARNING, "1005119", new Object[] {probeCommand.getProbeMessageCode(), probesManager.getTargetHostName()}, e);
                    probeRunOk = false;
                }
            }
        }
        if (probeRunOk) {
            //
            // run each probe instance
            //

            for (int i = 0; i < numOfLoops; i++) {
                CommandOutput commandOutput = null;
                if (m_isInLoop) context.nextInstance();
                //
                // By default, this command should be run, but check also for the if and unless attributes
                //
                rc = preRun(context, probesManager);
                ADLogger.focalLogger.log(Level.FINER, "1005133", new Object[] {targetHostName, m_id, String.valueOf(rc)});
                //
                // If this command should run, then
                //
                if (rc == RUN_COMMAND) {
                    commandOutput = run0(targetHostName, probesManager.getTargetOSType(), context.getCurrInstanceIndex());
                    ADLogger.focalLogger.log(Level.FINER, "1005134", new Object[] {targetHostName, m_id, commandOutput});
                    //
                    // If failed to read the properties from the file and this command has required properties (otherwise the
                    // 'if' wouldn't be passed), then the default output should be used
                    //
                    if (commandOutput == null || commandOutput.isEmpty()) {
                        commandOutput = getDefaultOutput(context, targetHostName);
                        ADLogger.focalLogger.log(Level.FINER, "1005135", new Object[] {targetHostName, m_id, commandOutput});
                    }
                } else if (rc == DO_NOT_RUN_COMMAND_BIND_FAILED) {
                    commandOutput = getDefaultOutput(context, targetHostName);
                    ADLogger.focalLogger.log(Level.FINER, "1005135", new Object[] {targetHostName, m_id, commandOutput});
                }

                //
                // Add the output to the context
                //
                if (commandOutput != null) context.update(commandOutput);
                //
                // Run the children, only if should run this command
                //
                if (rc == RUN_COMMAND) runChildren(context, probesManager);
                //
                // If this command added local properties to the context, then remove them
                //
                clearLocalProperties(context);
                //
                // This actions should be taken at the end of the commands execution. e.g. remove temp file
                //
                postRun();
            }
        }
    }

    protected CommandOutput getNewCommandOutput() {
        return new CommandOutput(m_outputPropertiesMetaData);
    }

    protected void runChildren(Context context, ProbesManager probesManager) {
        for (int i = 0; i < m_children.length; i++) {
            m_children[i].execute(context, probesManager);

        }
    }

    /**
     * Override this method to support post execution instructions
     */
    protected void postRun() {

    }

    /**
     * execution of command logic.
     * 
     * @param targetHostName
     * @param targetOSType
     * @param instanceIndex
     */
    protected abstract CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex);

    /**
     * Valid only after preRun has assigned m_params; values are the bound ones for the current
     * instance.
     */
    protected String getParam(String paramName) {
        return m_params.get(paramName);
    }

    protected String getParam(String paramName, String defaultValue) {
        String propertyValue = m_params.get(paramName);
        if (propertyValue == null) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    protected String getTemplateParam(String paramName) {
        return m_paramsMetaData.getTemplateParam(paramName);
    }

    /**
     * Returns a new map, so callers may change it without touching the template metadata.
     */
    protected Map<String, String> getTemplateParams() {
        return new HashMap<String, String>(m_paramsMetaData.getTemplateParams());
    }

    /**
     * Returns null when no default output is defined. An existing context property that is not
     * marked for override gets a null value, so the default leaves it unchanged.
     */
    protected CommandOutput getDefaultOutput(Context context, String targetHostName) {
        CommandOutput commandOutput = getNewCommandOutput();
        commandOutput.setIsDefaultOutput();
        if (hasDefaultOutput()) {
            String[] defaultValues = bindInputPropertiesForDefaultOutput(context);
            OutputPropertyMetaData[] outputPropertyMetaData = m_outputPropertiesMetaData.getMetaData();

            for (int i = 0; i < outputPropertyMetaData.length; i++) {
                // check if property exists in current inheriting context
                String propertyName = outputPropertyMetaData[i].getPropertyName();
                // if property already exists and flag
                // "overrideExistingProperty" is false
                if (!outputPropertyMetaData[i].getOverrideExistingProperty() && context.getProperty(propertyName) != null) {
                    defaultValues[i] = null;
                }
            }
            commandOutput.addCurrInstanceProperties(defaultValues);
            return commandOutput;
        } else {
            // nothing should be put as output for this command
            commandOutput = null;
        }
        return commandOutput;
    }

    // Cloning is not supported; always returns null
    protected Object clone() {
        return null;
    }

    protected boolean hasRegex() {
        return m_params.containsKey(AbstractCommand.REGEX_PROPERTY);
    }

    /**
     * Shallow copy of the currently bound params.
     */
    protected Map<String, String> getClonedParams() {
        Map<String, String> newMap = new HashMap<String, String> ();
        newMap.putAll(m_params);
        
        
        
        return newMap;
    }

    /**
     * @return the parent command of this command
     */
    protected AbstractCommand getParent() {
        return m_parentCommand;
    }

    protected void addLocalOutputProperty(String localPropertyName, boolean isFile) {
        OutputPropertyMetaData metaData = new OutputPropertyMetaData(localPropertyName, isFile);
        m_outputPropertiesMetaData.addMetaData(metaData);
    }

    protected void addParamMetaData(String paramName, String templateValue, boolean isCollection) {
        m_paramsMetaData.addMetaData(paramName, templateValue, isCollection);
    }

    protected void setParamIsCollection(String paramName, boolean isCollection) {
        m_paramsMetaData.setParamIsCollection(paramName, isCollection);

    }

    public String toString() {
        return m_id;
    }

    /**
     * The compiled pattern is cached and recompiled only when the bound regex text changes between
     * runs. DOTALL lets "." match line breaks in multi-line input.
     */
    protected Pattern getRegex() {
        String currRegexStr = (m_regex == null) ? null : m_regex.pattern();
        String newRegexStr = m_params.get(REGEX_PROPERTY);
        if (newRegexStr == null) {
            m_regex = null;
        } else if (currRegexStr == null || !newRegexStr.equals(currRegexStr)) {
            m_regex = Pattern.compile(newRegexStr, Pattern.DOTALL);
        }
        return m_regex;
    }

    /**
     * Without a pattern, the whole string is returned as one element. With no pattern and a null
     * string, the result is null.
     */
    protected static String[] parseByRegexPattern(String stringToParse, Pattern regexPattern) {
        String[] matchingOccurences = null;
        if (regexPattern != null) {
            matchingOccurences = StringUtils.parseByRegexPattern(stringToParse, regexPattern);
        } else if (stringToParse != null) {
            matchingOccurences = new String[] {stringToParse};
        }
        return matchingOccurences;
    }

    /**
     * Override this method if this command uses local properties, i.e. properties that should be removed from the context
     * after his child commands run.
     * 
     * @return The local properties or null if there are no such.
     */
    protected String[] getLocalProperties() {
        return null;
    }

    /**
     * Removes the local properties of this command if there any.
     * 
     * @param context The context to remove from.
     */
    private void clearLocalProperties(Context context) {
        String[] localProperties = getLocalProperties();
        if (localProperties != null) {
            context.removeLocalProperties(localProperties);
        }
    }
}
