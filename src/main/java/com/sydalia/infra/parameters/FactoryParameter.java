/*
 * Turns one parameter XML element into a Parameter. It first rejects an element that carries both
 * a flat value and nested "parameter" children. It then builds a ComplexParameter when
 * ComplexParameter.isComplex accepts the element, and a plain Parameter otherwise.
 */
package com.sydalia.infra.parameters;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class FactoryParameter {
  public Parameter produce(Element parameterXml) throws PssInternalException {
    verifyNotAmbiguous(parameterXml);
    if (ComplexParameter.isComplex(parameterXml)) {
      return new ComplexParameter(parameterXml, false);
    }
    return new Parameter(parameterXml);
  }
  
  private void verifyNotAmbiguous(Element parameterXml) throws PssInternalException
  {
    String flatTextParameter = ComplexParameter.getFlatValue(parameterXml);
    boolean haveSubParameters = !parameterXml.getChildren("parameter").isEmpty();
    // Either form alone passes: a flat value with no "parameter" children, or children with no
    // flat value.
    if (flatTextParameter != null && haveSubParameters)
    {
      // The message ends with the whole offending element printed as XML.
      throw new InfraException(null, "Ambiguous parameter format, cannot have both value and sub parameters : \n\n"+new XmlPrinter(parameterXml).toString());
    }
  }
  
  
}
