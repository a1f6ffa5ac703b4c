/*
 * Holds a named parameter whose value is a list of sub-parameters, each a map from attribute name
 * to value, and converts it between a flat string, several XML layouts and script input lines. The
 * constructors fill m_subParameters from a flat string split on "||", from XML children, from
 * script results or from plain values, and every reader and writer then works from that one list.
 * getValue rebuilds the flat string from the list on each call and stores it in m_value, so after
 * edits the list, not m_value, holds the current state. Checks such as contains, verifyCollection
 * and validateStructure walk the same list and compare sub-parameters attribute by attribute.
 */
package com.sydalia.infra.parameters.complex;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetect;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Encapsulates data and behavior of a single complex parameter.
 * <br><b>Notes:</b>
 * <li>A complex parameter is a parameter that contains a set of identical attributes.
 *  One or more sets of attributes can be associated with a parameter.
 *  In flat form, attributes of a set are separated by ';' and sets are separated by '||'.
 *  e.g: ip-address=10.0.0.1;ip-mask=255.255.255.0||ip-address=10.0.0.2;ip-mask=255.255.255.0
 * 
 *  In some cases complex parameter might be used for listing values of simple objects etc. e.g:
 *  set of tables: [table_name=emp1 table_space=tab1, table_name=emp2 table_space=tab2]
 */
public class ComplexParameter extends Parameter
{
    /**
     * Root element name of the nice XML format, and one of the two signs isComplex accepts.
     */
    public static final String COMPLEX_NAME = "complex";
	private static final String PARAMETERS_DELIMITER = "||";
	/**
	 * Regex form of PARAMETERS_DELIMITER. The pipes are escaped because String.split takes a
	 * regular expression, and a bare "||" would match the empty string.
	 */
	private static final String REGULAR_EXPRESSION_SPLIT_DELIMITER = "\\|\\|";
	
	/**
	 * Only store of the sub-parameters, kept in insertion order. getSubParameters hands out this
	 * same list, so changes a caller makes show here.
	 */
	private LinkedList<ComplexSubParameter> m_subParameters = new LinkedList<ComplexSubParameter>();

    public ComplexParameter(String name, String value) throws PssInternalException {
        super(name, value);
        initSubParameters(value);
    }
    
    /**
     * Replaces all sub-parameters by parsing the flat string. m_value is brought up to date only
     * on the next getValue call.
     */
    public void setValue(String value) throws PssInternalException {
        initSubParameters(value);
    }
    
    /**
     * Each value becomes its own sub-parameter with the single attribute valuesName. For example,
     * valuesName "ip" with values (a, b) gives "ip=a||ip=b".
     */
    public ComplexParameter(String name, String valuesName, LinkedList<String> values) throws PssInternalException {
        super(name, "");
        for (String value : values) {
            ComplexParameterAttribute attribute = new ComplexParameterAttribute(valuesName, value);
            ComplexSubParameter subParameter = new ComplexSubParameter();
            subParameter.addAttribute(attribute);
            m_subParameters.add(subParameter);
        }
    }
    
    /**
     * Varargs form of the list constructor, with the same result.
     */
    public ComplexParameter(String name, String valuesName, String... values) throws PssInternalException {
        super(name, "");
        for (String value : values) {
            ComplexParameterAttribute attribute = new ComplexParameterAttribute(valuesName, value);
            ComplexSubParameter subParameter = new ComplexSubParameter();
            subParameter.addAttribute(attribute);
            m_subParameters.add(subParameter);
        }
    }
    

	public ComplexParameter(
		String name,
		LinkedList<ComplexSubParameter> subParameters) throws PssInternalException 
	{
		super(name, "");
		// The given list is kept, not copied, so the caller and this parameter share it.
		m_subParameters = subParameters;
	}
    
    public ComplexParameter(Element xml, boolean fromRegistry) throws PssInternalException {
        super(xml, false);
        initSubParametersByValue(xml, fromRegistry);
    }

    /**
     * A flat value, from the value attribute or a value child, wins. Only when neither exists are
     * the child elements read as sub-parameters.
     */
    private void initSubParametersByValue(Element xml, boolean fromRegistry) throws PssInternalException {
        String value = getFlatValue(xml);
        if (value != null) {
            initSubParameters(value);
        } else {
            initSubParameters(xml, fromRegistry);
        }
    }
    
    private void initSubParameters(Element xml, boolean fromRegistry) {
        Iterator< ? > subParameters = xml.getChildren().iterator();
        while (subParameters.hasNext()) {
            Element subParameter = (Element)subParameters.next();
            // fromRegistry is passed as isChildren, so registry XML is read from each row's child
            // elements and other XML from the row's XML attributes. No alias and no connections
            // are used here.
            m_subParameters.add(new ComplexSubParameter(subParameter, null, fromRegistry));
        }
    }

    
    /**
     * Takes the same path as the Element constructor, with the parameter name given apart from the
     * rowset.
     */
    public ComplexParameter(String parameterName, Element rowset, boolean fromRegistry) throws PssInternalException {
        super(parameterName, rowset, false);
        initSubParametersByValue(rowset, fromRegistry);
    }

    
    public ComplexParameter(String parameterName, LinkedList<ScriptResult> scriptResults, String filter, String elementParameterAlias, DetectorParametersConnections connections) throws PssInternalException {
        super(parameterName, "");
        // Script results are formatted to XML, and the element addressed by filter is picked
        // through XmlFlat.
        Element scriptResult = UiResponseFormatter.createXmlResult(scriptResults);
        scriptResult = new XmlFlat(scriptResult).getElement(filter);
        // When no element matches the filter, the parameter is left with no sub-parameters.
        if (scriptResult == null) {
            return;
        }
        Iterator<?> children = scriptResult.getChildren().iterator();
        while (children.hasNext()) {
            Element child = (Element) children.next();
            // Each child is read from its child elements, or, with a non-null alias, as a single
            // attribute holding the child's text. The connections then update each sub-parameter.
            m_subParameters.add(new ComplexSubParameter(child, elementParameterAlias, true, connections));
        }
    }

    private void initSubParameters(String value) throws PssInternalException {
        // Clearing first makes this a full replace, which setValue and deepClone rely on.
        m_subParameters.clear();
        String[] values = value.split(REGULAR_EXPRESSION_SPLIT_DELIMITER);
		for (String subParameter : values) {
			// Empty pieces come from a leading or doubled delimiter. For example, "a=1||||b=2"
			// splits into a=1, an empty piece and b=2, and yields two sub-parameters. Split
			// already drops trailing empties, and "" yields none.
			if (subParameter.length() == 0) {
				continue;
			}
			// Each piece is split on ';' into name=value attributes, and a piece without '='
			// throws.
			ComplexSubParameter complexSubParameter = new ComplexSubParameter(subParameter);
			m_subParameters.add(complexSubParameter);
		}
	}
	
	
	
	
	/**
	 * Adds a list of attributes into complex structure. 
	 * For example, if the given attributes were (address, mask), values of (10.230.100.8, 255.255.255.255)
	 * the resulted complex string will be: 
	 * address=10.230.100.8;mask=255.255.255.255||.....||.....
	 */
	public void addSubParameter(
		String[] names,
		String ... values) throws PssInternalException 
	{
		// values must have at least names.length entries, or indexing throws
		// ArrayIndexOutOfBoundsException. Extra values are ignored, and a repeated name keeps its
		// last value.
		ComplexSubParameter subParameter = new ComplexSubParameter();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String value = values[i];
			ComplexParameterAttribute attribute = new ComplexParameterAttribute(name, value);
			subParameter.addAttribute(attribute);
		}		
		m_subParameters.add(subParameter);
	}


	/**
	 * Joins each sub-parameter's toString with "||", so sub-parameters a=1 and a=2 give
	 * "a=1||a=2", and an empty list gives "". Attribute order inside a sub-parameter follows
	 * HashMap iteration.
	 */
	public String getValue()
	{
		String complexParameter = "";
        for (ComplexSubParameter attributes : m_subParameters) {
			if (!complexParameter.equals("")) {
				complexParameter += PARAMETERS_DELIMITER;
			}
			complexParameter += attributes.toString();
		}		
        // Keeps m_value in step with the list each time the flat value is read.
        m_value = complexParameter;
        return complexParameter;
	}
    
    

    private Element toXml(boolean registryMode) throws PssInternalException 
    {
        // The root is named after the parameter, and each sub-parameter becomes one child holding
        // an element per attribute.
        Element xml = new Element(getName());
        int childIndex = 1;
        for (ComplexSubParameter attributes : m_subParameters) {
            // Registry mode numbers the children from 1 (child_1, child_2, ...), while UI mode
            // names each one "row".
            String childName = getChildName(registryMode, childIndex);
            xml.addContent(attributes.toXml(childName));
            childIndex++;
        }
        return xml;
    }
	
    protected String getRootName() {
        return COMPLEX_NAME;
    }

    public Element toXmlNiceFormat()
    {
        Element xml = new Element(COMPLEX_NAME );
        xml.setAttribute("name", getName());
        for (ComplexSubParameter attributes : m_subParameters) {
            attributes.toXmlNiceFormat(xml);
        }       
        return xml;
    }
    
    
    private String getChildName(boolean registryMode, int childIndex) {
        if (registryMode) {
            return "child_" + childIndex;
        }
        return "row";
    }

    
    /**
     * Removes given attribute name from each sub parameter. 
     */
    public void removeCrossAttribute(String attributeName) throws PssInternalException {
        // Sub-parameters that lack the attribute are left as they are.
        for (ComplexSubParameter attributes : m_subParameters) {
            attributes.removeAttribute(attributeName);          
        }
    }

    public Element toUiXmlFormat() throws PssInternalException { 
        return toXml(false);
    }

    /**
     * Returns XML in registry format, with numbered child elements. 
     */
    public Element toRegistryXmlFormat() throws PssInternalException {
        return toXml(true);
    }
    
    /**
     * Returns all values of some attribute. 
     */
    public LinkedList<String> getCrossAttributeValues(String attributeName) {
        // Sub-parameters without the attribute are skipped, so the result can be shorter than the
        // list.
        LinkedList<String> attributeValues = new LinkedList<String>();
        for (ComplexSubParameter attributes : m_subParameters) {            
            ComplexParameterAttribute attribute = attributes.getAttribute(attributeName);
            if (attribute != null) {
                attributeValues.add(attribute.getValue());
            }
        }       
        return attributeValues;
    }
    
    public LinkedList<Integer> getCrossAttributeValuesAsInteger(String attributeName) {
        LinkedList<Integer> attributeValues = new LinkedList<Integer>();
        for (ComplexSubParameter attributes : m_subParameters) {            
            ComplexParameterAttribute attribute = attributes.getAttribute(attributeName);
            if (attribute != null) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException.
                attributeValues.add(Integer.parseInt(attribute.getValue()));
            }
        }       
        return attributeValues;
    }

    
    /**
     * True only if every sub-parameter has the attribute and its value is in allowedValues. An
     * empty parameter gives true.
     */
    public boolean contains(Collection<String> allowedValues, String attributeName) {
        for (ComplexSubParameter attributes : m_subParameters) {            
            ComplexParameterAttribute attribute = attributes.getAttribute(attributeName);
            if (attribute == null || !allowedValues.contains(attribute.getValue())) {
                return false;
            }
        }       
        return true;
    }
    
    private boolean contains(ComplexSubParameter otherSubParameter) {
        for (ComplexSubParameter subParameter : m_subParameters) {
            // This resolves to ComplexSubParameter.equals(ComplexSubParameter), so matching is by
            // attribute names and values, not by identity.
            if (subParameter.equals(otherSubParameter)) {
                return true;
            }
        }
        return false;
    }
    


    /**
     * Throws on the first sub-parameter with no attribute-for-attribute equal in allowedValues.
     * The message lists every allowed sub-parameter, one per line. An empty parameter passes.
     */
    public void verifyCollection(ComplexParameter allowedValues) throws PssInternalException {
        for (ComplexSubParameter subParameter : m_subParameters) {
            if (!allowedValues.contains(subParameter)) {
                throw new InfraException(null, "parameter " + m_name + " values should be one of:\n" + allowedValues.getUserFriendlyValues());
            }
        }
    }
    
    
    private String getUserFriendlyValues() throws PssInternalException {
        StringBuilder result = new StringBuilder();
        for (ComplexSubParameter subParameter : m_subParameters) {
            result.append(subParameter + "\n");
        }
        return result.toString();
    }


    public String toString() {
        return "complex " + super.toString();
    }


    public Parameter deepClone() throws PssInternalException {
        ComplexParameter parameter = (ComplexParameter)super.deepClone();
        // getValue is evaluated before initSubParameters clears anything. The clone's list is
        // therefore refilled by parsing this parameter's current flat string, which gives new
        // ComplexSubParameter objects.
        parameter.initSubParameters(getValue());
        return parameter;
    }

    public LinkedList<ComplexSubParameter> getSubParameters() {
        // Returns the field itself, not a copy.
        return m_subParameters;
    }
    
    public LinkedList<String> toScriptInputLines(String subParameterName, boolean addEmptyLine) {
        LinkedList<String> inputLines = new LinkedList<String>();
        int index = 0;
        for (ComplexSubParameter subPrarameter : m_subParameters) {
            // Prefixes are numbered from 0. For parameter "ips", subParameterName "ip" and a
            // sub-parameter address=1, the first sub-parameter gives "ips/ip0" (only when
            // addEmptyLine is set) and then "ips/ip0/address 1".
            String prefix = m_name + "/" + subParameterName + index;//  "m_name/subParameterName{index}"
            LinkedList<String> subParameterInputLines = subPrarameter.toScriptInputLines(prefix + "/");
            if (addEmptyLine) {
                inputLines.add(prefix);//append name of sub parameter as a line of its own
            }
            inputLines.addAll(subParameterInputLines);
            index++;
        }
        return inputLines;
    }

    
    /**
     * Returns true if a parameter is in complex format. e.g.
     *        1: <refinements><refinement> ..... </refinement></refinements>
     *        2: <complex value="">
     */
    public static boolean isComplex(Element parameter) {
        // No flat value means the XML holds its sub-parameters as children. An element named
        // "complex" counts as complex even when it carries a value.
        String value = getFlatValue(parameter);
        if (value == null) {
            return true;
        }
        if (parameter.getName().equals(ComplexParameter.COMPLEX_NAME)) {
            return true;
        }
        return false;
    }
    
    
    public boolean isEmpty() {
        // Null is possible when the list constructor was given null.
        if (m_subParameters == null || m_subParameters.isEmpty()) {
            return true;
        }
        return false;
    }
    
    
    public static boolean isEmpty(Parameters parameters, String name) throws PssInternalException {
        // Judges by the flat value returned for name, so a missing parameter and an empty one both
        // count as empty.
        String value = parameters.getParameterValue(name, false);
        if (value == null) {
            return true;
        }
        if (value.equals("")) {
            return true;
        }        
        return false;
    }
    
    
    /**
     * Gets the parameter value attribute (or value child text) if exists. Otherwise return null (complex parameter format) 
     */
    public static String getFlatValue(Element parameter) {
        // The value attribute wins over a value child. When both are absent the result is null,
        // which marks the complex format.
        String value = parameter.getAttributeValue("value");
        if (value == null) {
            value = parameter.getChildText("value");
        }
        return value;
    }

    
    /**
     * Validates that each given attribute exists in every sub parameter.
     */
    public void validateStructure(String... attributesStructure) throws PssInternalException {
        // Stops at the first sub-parameter missing any listed attribute, which throws
        // InfraException.
        for (ComplexSubParameter subParameter : m_subParameters) {
            subParameter.validateStructure(attributesStructure);
        }
    }

    
    public void addSubParameter(ComplexSubParameter parameter) {
        m_subParameters.add(parameter);
    }

    /**
     * Create collection format from complex parameter.
     * Combines detected items with selected items according to required cross parameters.  
     */
    public Element toCollectionXmlFormat(Parameters defaults, boolean isCleanDetectedRequired, String[] attributesNames, boolean isEnabled) throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();
        
        // Each listed attribute name is registered as an immediate connection before the detected
        // section is built from the UI XML.
        for (String name : attributesNames) {
            connections.addImmediateConnection(name);
        }
        Element detected = UiResponseFormatter.getDetectedResponse(toUiXmlFormat(), connections);
        Element selected = null;
        // Without defaults, no selected section is computed and null is passed on to the combiner.
        if (defaults != null) {
            selected = CollectionEntryDetect.getSelectedSection(connections, defaults, detected, isCleanDetectedRequired);
        }
        return UiResponseFormatter.getCombinedResponse(getName(), selected, detected, isEnabled);
    }

    
    /**
     * Returns setups structure list.
     */
    public static Element getSetupList(String name, List<String> values) throws PssInternalException {
        // The empty flat value starts the list empty. Each value then becomes a sub-parameter
        // whose single attribute shares the parameter's name, so name "db" with values (x, y)
        // gives "db=x||db=y", which is passed on with empty defaults.
        ComplexParameter parameter = new ComplexParameter(name, "");
        String[] names = { name };
        for (String value : values) {
            parameter.addSubParameter(names, value);            
        }
        Parameters defaults = new Parameters();
        return parameter.toCollectionXmlFormat(defaults, false, names, true);
    }
}
