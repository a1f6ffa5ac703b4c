/*
 * Holds one name and its value as text, built from typed values, from a name and string, or from
 * an XML element. Every constructor ends in init, which stores the pair and can check that neither
 * is null. For any name containing "-encrypted-password", init also decrypts the value with
 * I3Encrypt and re-encrypts it with the internal method. toString masks password values unless in
 * debug mode, while print and printXml write the raw value.
 */
package com.sydalia.infra.parameters;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;
import java.io.Serializable;

import org.jdom.Element;

public class Parameter implements Cloneable, Serializable {
  static final long serialVersionUID = 3299612042176491220L;
  protected String m_name;
  protected String m_value;

  /**
   * Typed constructors turn the value into text and then take the String path; for example, int 30
   * gives "30" and true gives "true".
   */
  public Parameter(String name, Code code) throws PssInternalException {
    this(name, code.getCode());
  }

  public Parameter(String name, int value) throws PssInternalException {
    this(name, Integer.toString(value));
  }

  public Parameter(String name, double value) throws PssInternalException {
    this(name, Double.toString(value));
  }

  public Parameter(String name, long value) throws PssInternalException {
    this(name, Long.toString(value));
  }

  public Parameter(String name, boolean value) throws PssInternalException {
    this(name, Boolean.toString(value));
  }

  public Parameter(String name, String value) throws PssInternalException {
    init(name, value, true);
  }

  private void validate() throws PssInternalException {
    if (m_name == null) {
      throw new InfraException(null, "invalid null parameter ");
    }
    if (m_value == null) {
      throw new InfraException(null, "invalid null value for parameter " +
        m_name);
    }
  }

  public Parameter(Element parameter) throws PssInternalException {
    this(parameter, true);
  }

  /**
   * A name attribute takes precedence over a child name element, and the result is passed through
   * ServerParameters.fixServerParameterName before being stored.
   */
  protected Parameter(Element parameter, boolean validate) throws PssInternalException {
    String name = parameter.getAttributeValue("name");
    if (name == null) {
      name = parameter.getChildText("name");
    }
    name = ServerParameters.fixServerParameterName(name);

    String value = getValue(parameter);
    init(name, value, validate);
  }

  /**
   * The caller supplies the name, so only the value is read from the element.
   */
  protected Parameter(String name, Element parameter, boolean validate) throws PssInternalException {
    String value = getValue(parameter);
    init(name, value, validate);
  }

  /**
   * A value attribute takes precedence over a child value element; when neither exists the result
   * is null.
   */
  private String getValue(Element parameter) {
    String value = parameter.getAttributeValue("value");
    if(value==null)
      value = parameter.getChildText("value");
    return value;
  }

  private void init(String name, String value, boolean validate) throws PssInternalException {
    m_name = name;
    m_value = value;
    // Only the protected constructors can skip this check; every public constructor passes true.
    if(validate)
      validate();

    // encrypted passwords are re-encrypted with the internal encryption method
    if (m_name.indexOf("-encrypted-password") != -1) {
      // A value given to a constructor is expected in I3Encrypt form and is stored in the internal
      // method's form.
      String clear = new I3Encrypt().decrypt(m_value);
      m_value = new EncryptionMethodI3Internal().encrypt(clear);
    }
  }

  public String getName() {
    return m_name;
  }

  public String getValue() {
    return m_value;
  }

  public Element toXml(XmlSyntax xmlSyntax) {
    return xmlSyntax.toXml(getName(), getValue());
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean debugMode) {
    String value = getValue();
    // For example, ("db-clear-password","x") renders as (db-clear-password,*** password ***)
    // unless debugMode is set.
    if(!debugMode &&
      (m_name.indexOf("-clear-password") != -1 ||
      m_name.indexOf("-encrypted-password") != -1))
      value = "*** password ***";

    return "(" + m_name + "," + value + ")";
  }

  public void print(PrintStream out) {
    // Unlike toString, this writes the value unmasked.
    out.println("+PARAM " + m_name + "=" + m_value);
  }

  public void printXml(PrintStream out, boolean cdata) {
    XmlStreamWriter.printXmlElement(out, m_name, m_value, null, cdata);
  }

  public Parameter deepClone() throws PssInternalException{
    try{
      // Object.clone copies both String fields. Because the class is Cloneable, the catch is not
      // reached by clone itself.
      return (Parameter)this.clone();
    }
    catch(Exception e){
      throw new InfraException(e, "internal error - we should not get here");
    }
  }

  public void setValue(String value) throws PssInternalException {
    // The value is stored as given, without the password re-encryption that init applies, and then
    // checked for null.
    m_value = value;
    validate();
  }

}
