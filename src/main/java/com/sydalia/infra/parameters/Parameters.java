package com.sydalia.infra.parameters;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.jdom.Element;

/**
 * Holds at most one parameter per name; storing a parameter whose name already exists replaces the
 * earlier one.
 */
public class Parameters implements Cloneable, Serializable {
  static final long serialVersionUID = 6744479387580901881L;
  /**
   * Separates the name=value entries of toStringWithSeparator.
   */
  public static final String SEPARATOR = "\u0001";
  private HashMap<String, Parameter> m_parameters = new HashMap<String, Parameter>();
  private String m_filePath;

  public Parameters() {
  }

  public Parameters(String filePath) throws PssInternalException {
    this(new XmlBuilder(filePath).getRoot());
    // Only this constructor records a file path, which saveToFile() without arguments writes back
    // to.
    m_filePath = filePath;
  }

  public Parameters(Element request) throws PssInternalException {
    this(request, false);
  }

  public Parameters(Element request, boolean getChildOnly) throws PssInternalException {
    this(request, getChildOnly, "parameters");
  }

  /**
   * @param request       the parameter xml element, may be the root element itself (will be identified automatically)
   *                      <parameter name="parameter-name">parameter value</parameter>
   * @param getChildOnly  true means do not use request as parameters xml / false = may be either one
   * @param rootName      defines the root element name for the parameters
   */
  public Parameters(Element request, boolean getChildOnly, String rootName) throws PssInternalException {
    Element parameters = request;
    if(parameters == null)
      return;

    // If request has a child named rootName that child is used; otherwise request itself is read,
    // unless getChildOnly is set, in which case a missing child leaves the set empty.
    Element child = request.getChild(rootName);
    if(getChildOnly || child != null)
      parameters = child;

    if(parameters == null)
      return;

    FactoryParameter factory = new FactoryParameter();
    Iterator parametersIterator = parameters.getChildren().iterator();
    while (parametersIterator.hasNext()) {
      Element parameterElement = (Element)parametersIterator.next();
      // Repeated names in the XML overwrite each other, so the last element with a given name
      // wins.
      Parameter parameter = factory.produce(parameterElement);
      setParameter(parameter);
    }
  }

  public void setParameters(Parameters parameters) throws PssInternalException{
    for(Parameter parameter : parameters.m_parameters.values()){
      setParameter(parameter);
    }
  }

  public void setParameter(Parameter parameter) throws PssInternalException {
    // A clone is stored so later changes to the caller's instance do not reach this collection.
    Parameter cloned = parameter.deepClone();
    m_parameters.put(cloned.getName(), cloned);
  }

  public void removeParameter(String name) {
    m_parameters.remove(name);
  }

  public void setParameter(String name, String value) throws PssInternalException {
    setParameter(new Parameter(name, value));
  }

  public void setParameterIfNotSet(String name, String value) throws PssInternalException {
    // An existing entry is kept unchanged, whatever its value.
    if (getParameter(name, false) == null) {
      setParameter(new Parameter(name, value));
    }
  }

  public void setParameter(String name, Code code) throws PssInternalException {
    setParameter(new Parameter(name, code.getCode()));
  }

  public void setParameter(String name, int value) throws PssInternalException {
    setParameter(new Parameter(name, value));
  }

  public void setParameter(String name, double value) throws PssInternalException {
    setParameter(new Parameter(name, value));
  }

  public void setParameter(String name, long value) throws PssInternalException {
    setParameter(new Parameter(name, value));
  }

  public void setParameter(String name, boolean value) throws PssInternalException {
    setParameter(new Parameter(name, value));
  }


  public void saveToFile(String fileName) throws PssInternalException {
    new XmlPrinter(toXml()).print(fileName);
  }

  public void saveToFile() throws PssInternalException {
    new XmlPrinter(toXml()).print(m_filePath);
  }

  public Element toXml() {
    return toXml("parameters", XmlSyntax.PARAMETERS);
  }

  public Element toXml(String rootName, XmlSyntax xmlSyntax) {
    Element parameters = new Element(rootName);
    // Names are sorted so the XML output does not depend on HashMap order.
    for (String name : getOrdered()) {
      Parameter parameter = m_parameters.get(name);
      parameters.addContent(parameter.toXml(xmlSyntax));
    }
    return parameters;
  }


  /**
   * @param rootName  defines the root element name for the parameters
   * @return the parameters as xml, complex parameters in their nice format
   */
  public Element toXmlNiceFormat(String rootName) {
    Element parameters = new Element(rootName);
    for (String name : getOrdered()) {
      Parameter parameter = m_parameters.get(name);
      if(parameter instanceof ComplexParameter)
        parameters.addContent(((ComplexParameter)parameter).toXmlNiceFormat());
      else{
        parameters.addContent(parameter.toXml(XmlSyntax.PARAMETERS));
      }
    }
    return parameters;
  }

  public ComplexParameter getParameterVerifyComplex(String name, boolean mandatory) throws PssInternalException {
    Parameter parameter = getParameter(name, mandatory);
    if(parameter == null)
      return null;
    if (parameter instanceof ComplexParameter){
      return (ComplexParameter)parameter;
    }
    else{
      // Error 17875 marks a parameter that exists but is not complex.
      InfraException e = new InfraException(null, "invalid '" + parameter.getName() + "' parameter format");
      e.setErrorNumber(17875);
      e.setParameter("parameter-name", parameter.getName());
      throw e;
    }
  }

  public Parameter getParameter(String name, boolean mandatory) throws PssInternalException {
    Parameter parameter = m_parameters.get(name);
    if (mandatory && parameter == null) {
      InfraException e = new InfraException(null, "parameter " + name + " missing");
      // Error 17600 marks a missing mandatory parameter and asks the GUI to close.
      e.setErrorNumber(17600);
      e.setParameter("name", name);
      e.setCloseGui(true);
      throw e;
    }
    return parameter;
  }

  public Parameter getParameterNotMandatory(String name) {
    return m_parameters.get(name);
  }

  public String getParameterValue(String name, boolean mandatory) throws PssInternalException {
    Parameter parameter = getParameter(name, mandatory);
    if (parameter == null) {
      return null;
    }
    return parameter.getValue();
  }

  public Integer getParameterValueAsInteger(String name, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(name, mandatory);
    if (value == null) {
      return null;
    }
    // A non-numeric value throws NumberFormatException rather than InfraException.
    return new Integer(value);
  }

  public int getParameterValueAsIntegerWithDefault(String name, int defaultValue) throws PssInternalException {
    String value = getParameterValue(name, false);
    if (value == null) {
      return defaultValue;
    }
    return new Integer(value);
  }

  public String getParameterValueWithDefault(String name, String defaultValue) throws PssInternalException {
    String value = getParameterValue(name, false);
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Password parameters are held encrypted with the internal method (see Parameter); this gives
   * the value encrypted with I3Encrypt, as the setup scripts read passwords.
   */
  public String getPasswordParameterValueAsEncrypted(String name, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(name, mandatory);
    if (value == null) {
      return null;
    }
    String clear = new EncryptionMethodI3Internal().decrypt(value);
    return new I3Encrypt().encrypt(clear);
  }

  public Long getParameterValueAsLong(String name, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(name, mandatory);
    if (value == null) {
      return null;
    }
    return new Long(value);
  }

  public Boolean getParameterValueAsBoolean(String name, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(name, mandatory);
    if (value == null) {
      return null;
    }
    // The value is re-read here; "true" and "false" are accepted in any letter case, and anything
    // else throws InfraException.
    validateBoolean(name, true);
    return new Boolean(value);
  }

  public boolean getParameterValueAsBooleanWithDefault(String name, boolean defaultValue) throws PssInternalException {
    String value = getParameterValue(name, false);
    if (value == null) {
      return defaultValue;
    }
    validateBoolean(name, true);
    return new Boolean(value);
  }

  public void validateCollection(String parameterName, boolean mandatory, Collection<String> allowedValues, boolean caseSensitive) throws PssInternalException {
    String value = getParameterValue(parameterName, mandatory);
    if (value == null) {
      return;
    }
    if (new EnhancedSet<String>(allowedValues).contains(value, caseSensitive)) {
      return;
    }
    // The message lists every allowed value separated by " | ".
    String values = new EnhancedSet<String>(allowedValues).toNiceString(" | ");

    throw new InfraException(null, "parameter " + parameterName + " value (" + value + ") should be one of: " + values);
  }

  public void validateBoolean(String parameterName, boolean mandatory) throws PssInternalException {
    LinkedList<String> allowed = new LinkedList<String>();
    allowed.add(new Boolean(true).toString());
    allowed.add(new Boolean(false).toString());
    validateCollection(parameterName, mandatory, allowed,false);
  }

  /**
   * Fails when the parameter is missing or holds only blanks.
   */
  public void validateNotEmpty(String parameterName) throws PssInternalException {
    validateNotEmpty(parameterName, true);
  }

  /**
   * A missing parameter fails only when mandatory; a present one must hold more than blanks.
   */
  public void validateNotEmpty(String parameterName, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(parameterName, mandatory);
    if (value == null) {
      return;
    }
    if (value.trim().length() == 0) {
      throw new InfraException(null, "parameter " + parameterName + " must not be empty");
    }
  }

  public void validateInteger(String parameterName, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(parameterName, mandatory);
    if (value == null) {
      return;
    }
    try {
      Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      throw new InfraException(e, "parameter " + parameterName + " value (" + value + ") should be an integer");
    }
  }

  /**
   * The value must be an integer from 1 to 65535.
   */
  public void validatePort(String parameterName, boolean mandatory) throws PssInternalException {
    validateInteger(parameterName, mandatory);
    String value = getParameterValue(parameterName, false);
    if (value == null) {
      return;
    }
    int port = Integer.parseInt(value.trim());
    if (port < 1 || port > 65535) {
      throw new InfraException(null, "parameter " + parameterName + " value (" + value + ") should be a port between 1 and 65535");
    }
  }

  public void validateLength(String parameterName, boolean mandatory, int maxLength) throws PssInternalException {
    String value = getParameterValue(parameterName, mandatory);
    if (value == null) {
      return;
    }
    if (value.length() > maxLength) {
      throw new InfraException(null, "parameter " + parameterName + " value (" + value + ") is longer than " + maxLength + " characters");
    }
  }

  /**
   * Every character must be an English letter, a digit or one of moreValidChars.
   */
  public void validateEnglishAlphaNumeric(String parameterName, String moreValidChars, boolean mandatory) throws PssInternalException {
    String value = getParameterValue(parameterName, mandatory);
    if (value == null) {
      return;
    }
    for (int i = 0; i < value.length(); i++) {
      char chr = value.charAt(i);
      boolean valid = (chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z') || (chr >= '0' && chr <= '9') || moreValidChars.indexOf(chr) != -1;
      if (!valid) {
        throw new InfraException(null, "parameter " + parameterName + " value (" + value + ") holds the invalid character '" + chr + "'");
      }
    }
  }

  /**
   * Returns the live internal map, so changes made through it affect this collection.
   */
  public HashMap<String, Parameter> getParameters() {
    return m_parameters;
  }
  public HashMap<String, String> getSimpleMap() throws PssInternalException {
    HashMap<String, String> map = new HashMap<String, String>();
    for(Parameter parameter : m_parameters.values()){
      map.put(parameter.getName(), parameter.getValue());
    }
    return map;
  }


  public Hashtable<String, String> getJre14Parameters() {
    Hashtable<String, String> parameters = new Hashtable<String, String>();
    // Hashtable rejects null keys and values, unlike the HashMap from getSimpleMap.
    for(Parameter p : m_parameters.values()) {
      parameters.put(p.getName(), p.getValue());
    }
    return parameters;
  }


  public Parameters deepClone() throws PssInternalException{
    Parameters cloned;
    try{
      cloned = (Parameters)this.clone();
    }
    catch(Exception e){
      throw new InfraException(e, "internal error - we should not get here");
    }

    // clone copied the map reference, so a fresh map is needed before filling it with cloned
    // parameters.
    cloned.m_parameters = new HashMap<String, Parameter>();
    for(Parameter parameter : m_parameters.values()){
      cloned.setParameter(parameter.deepClone());
    }

    return cloned;
  }

  /**
   * With compareOnlyExisting every parameter here must exist in other with an equal value, and
   * extra parameters in other are ignored; otherwise both directions are checked.
   */
  public boolean equals(Parameters other, boolean compareOnlyExisting) throws PssInternalException {
    if(!equalsFirstToSecond(this, other))
      return false;

    if(compareOnlyExisting)
      return true;

    if(!equalsFirstToSecond(other, this))
      return false;

    return true;
  }

  private boolean equalsFirstToSecond(Parameters first, Parameters second) throws PssInternalException {
    for(String firstParameterName : first.getParameters().keySet()){
      Parameter secondParameter = second.getParameter(firstParameterName, false);
      if(secondParameter == null)
        return false;

      // The name comes from the key set, so the mandatory lookup cannot fail here.
      String firstValue = first.getParameterValue(firstParameterName, true);

      String secondValue = secondParameter.getValue();
      // A null value matches only another null value.
      if(firstValue == null){
        if(secondValue == null)
          continue;
        else
          return false;
      }

      if(secondValue == null){
        return false;
      }

      if(!firstValue.equals(secondValue))
        return false;
    }

    return true;
  }

  public void update(Parameters others){
    // Unlike setParameters, entries are copied without cloning, so both collections then share the
    // same Parameter instances.
    m_parameters.putAll(others.m_parameters);
  }

  private LinkedList<String> getOrdered() {
    LinkedList<String> ordered = new LinkedList<String>();
    for (Parameter parameter : m_parameters.values()) {
      ordered.add(parameter.getName());
    }
    // Natural String order, e.g. "port" sorts before "user-name".
    Collections.sort(ordered);
    return ordered;
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Entries are joined by newlines with no trailing newline; passwords are masked unless debugMode
   * is set.
   */
  public String toString(boolean debugMode) {
    boolean first = true;
    String result = "";
    for (String name : getOrdered()) {
      if (first) {
        first = false;
      }
      else {
        result += "\n";
      }
      Parameter parameter = m_parameters.get(name);
      result += parameter.toString(debugMode);
    }
    return result;
  }

  /**
   * One name=value entry per parameter, in name order, joined by SEPARATOR; fromStringWithSeparator
   * reads it back. Passwords are masked unless debugMode is set, as in toString.
   */
  public String toStringWithSeparator(boolean debugMode) {
    StringBuilder result = new StringBuilder();
    for (String name : getOrdered()) {
      if (result.length() > 0) {
        result.append(SEPARATOR);
      }
      String value = m_parameters.get(name).getValue();
      if (!debugMode && (name.indexOf("-clear-password") != -1 || name.indexOf("-encrypted-password") != -1)) {
        value = "*** password ***";
      }
      result.append(name).append('=').append(value);
    }
    return result.toString();
  }

  public static Parameters fromStringWithSeparator(String text) throws PssInternalException {
    Parameters parameters = new Parameters();
    if (text == null || text.length() == 0) {
      return parameters;
    }
    for (String entry : text.split(SEPARATOR, -1)) {
      int equals = entry.indexOf('=');
      if (equals == -1) {
        throw new InfraException(null, "invalid parameter entry (" + entry + ")");
      }
      parameters.setParameter(entry.substring(0, equals), entry.substring(equals + 1));
    }
    return parameters;
  }

  public int size() {
    return m_parameters.size();
  }

  public void print(PrintStream out) {
    // Output follows HashMap order, not the sorted order used by toXml.
    for (Parameter parameter : m_parameters.values()) {
      parameter.print(out);
    }
  }

  public void printXml(PrintStream out, Set<String> cdataElements) {
    for (Parameter parameter : m_parameters.values()) {
      boolean cdata = false;
      if(cdataElements != null)
        if(cdataElements.contains(parameter.getName()))
          cdata = true;
      parameter.printXml(out, cdata);
    }
  }

  public static Parameters produceFromJre14(HashMap<String, String> map) throws PssInternalException {
    // A null map yields null, not an empty collection.
    if(map == null)
            return null;
    Parameters parameters = new Parameters();
    for(String key : map.keySet()) {
      String value = map.get(key);
      parameters.setParameter(key, value);
    }
    return parameters;
  }

  public void toXmlFile(String fileName) throws PssInternalException {
    new XmlPrinter(toXml()).print(fileName);
  }

}
