/*
 * Checks XML answers for an error element and turns a non-zero error code into an
 * XMLAnswerException. The exception carries a built message, the numeric codes, the error's
 * parameters and its internal data. A check can cover just the given element, that element and its
 * direct rowset children, or the whole tree depth first. The parameter parsing is also usable on
 * its own to read name/value pairs, and getErrorCode reports the code as a number instead of
 * throwing.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class XmlAnswer {

    /**
     * checks for error tag existence
     * @throws PssInternalException
     */
    public static void checkNoError(Element answer) throws PssInternalException {
        checkNoError(answer, "error");
    }

    /**
     * checks for error and iterates all rowsets if present
     * @param answer
     * @throws PssInternalException
     */
    public static void checkNoErrorAllRowsets(Element answer) throws PssInternalException {
        checkNoError(answer, "error");
        // Only direct rowset children are checked here, not deeper levels.
        for(Element rowsetXml : XmlUtility.getChildren(answer, "rowset")) {
            checkNoError(rowsetXml, "error");
        }
    }

    /**
     * iterates all elements and checks for error
     * @throws PssInternalException
     */
    public static void checkNoErrorAllLevels(Element element) throws PssInternalException {
        checkNoErrorAllLevels(element, "error");
    }
    
    @SuppressWarnings("unchecked")
    public static void checkNoErrorAllLevels(Element element, String errorText) throws PssInternalException {
        checkNoError(element, errorText);
        // Pre-order recursion: an element is checked before its children, so the first error met
        // higher in the tree is the one thrown.
        for (Element child : (List<Element>)element.getChildren()) {
            checkNoErrorAllLevels(child, errorText);
        }
    }

    /**
     * checks for error tag existence
     * @throws PssInternalException
     */
    public static void checkNoError(Element answer, String errorText) throws PssInternalException {
        // The child looked for is always named "error"; errorText only becomes the message prefix.
        // An element that is itself named error is checked directly.
        Element error = answer.getChild("error");
        if (error == null) {
            if (answer.getName().equals("error")) error = answer;
        }
        
        if (error == null) return;
        
        String code = error.getChildText("code");
        // An absent, empty or "0" code counts as success, and the method returns without throwing.
        if (code != null && !code.equals("") && !code.equals("0")) {//$NON-NLS-1$
            String msg = errorText;
            
            if (msg.length() > 0) msg += " ";  //$NON-NLS-1$
            
            String infoLogMsg = null;
            String externalCode = error.getChildText("external-code");
            if (externalCode != null && !externalCode.equals("") && !externalCode.equals("0")) {//$NON-NLS-1$                
                String additionalMsg = "External code: " + externalCode;
                msg += "\n" + additionalMsg;
                infoLogMsg = additionalMsg;
            } else {
                // Defaulting to "0" lets the external code be parsed as an int below when none was
                // given.
                externalCode = "0";
            }
            
            String externalDescription = error.getChildText("external-description");
            if (externalDescription != null && !externalDescription.equals("")) {                
                String additionalMsg = "External description: " + externalDescription;
                msg += "\n" + additionalMsg;
                if (infoLogMsg == null) infoLogMsg = additionalMsg;
                else infoLogMsg += "\n" + additionalMsg;
            }
            
            // Without external parts, errorText "error" and code "12" give "error 12" here, and
            // the description then adds ": " followed by its converted text.
            msg += code;
            
            String description = error.getChildText("description");
            if (description != null && !description.equals("")) {
                msg += ": " + ExceptionHandler.toMsgString(description);//$NON-NLS-1$
            }

            // A non-numeric code or external code makes the Integer constructor throw
            // NumberFormatException instead of this exception.
            XMLAnswerException exception = new XMLAnswerException(new Integer(code).intValue(), new Integer(externalCode).intValue(), msg);
            
            // The external code and description lines are also attached together as one log
            // parameter, but only when at least one of them was present.
            if (infoLogMsg != null) {
                exception.addLogAdditionalParameter(infoLogMsg);
            }
            
            addParameters(exception, error);
            setInternal(exception, error);
            throw exception;
        }
    }
    
    private static void setInternal(XMLAnswerException exception, Element error) throws PssInternalException {
        
        Element internal = error.getChild("internal");
        if (internal == null) return;

        // Each parameter under the internal child is copied by name into the exception's internal
        // data; without an internal child nothing is set.
        Parameters parameters = ParametersXml.produce(internal, false);
        for(Parameter parameter : parameters.getParameters().values()) {
            exception.setInternalData(parameter.getName(), parameter.getValue());
        }
    }
    
    public static Parameters analyzeParameters(Element answerXml) throws PssInternalException {
        Parameters parameters = new Parameters();

        // A null element, as when an error has no parameters child, yields an empty parameter set.
        if (answerXml == null) return parameters;//default values
        
        Iterator<?> parametersIteator = answerXml.getChildren("parameter").iterator();
        while(parametersIteator.hasNext()) {
            Element parameterXml = (Element) parametersIteator.next();
            analyzeParameter(parameters, parameterXml);
        }
        
        return parameters;
    }
    
    private static void analyzeParameter(Parameters parameters, Element parameterXml) throws PssInternalException {
        
        // Attributes take precedence over child elements. A parameter with no name is skipped, and
        // one with no value is stored as an empty string.
        String name = parameterXml.getAttributeValue("name");
        if (name == null) name = parameterXml.getChildText("name");
        if (name == null) return;
        
        String value = parameterXml.getAttributeValue("value");
        if (value == null) value = parameterXml.getChildText("value");
        if (value == null) value = "";
        
        parameters.setParameter(name, value);
    }
    
    
    private static void addParameters(PssInternalException exception, Element error) throws PssInternalException {
        Element answerXml = error.getChild("parameters");
        
        Parameters parameters = analyzeParameters(answerXml);

        exception.setParameters(parameters);
    }
    
    public static int getErrorCode(Element xml) throws XMLAnswerException {

        Element error = xml.getChild("error");

        // Returns 0 when there is no error element, -1 when the code is missing or empty, and
        // otherwise the parsed code, so a code of "0" also returns 0. Non-numeric text throws
        // NumberFormatException.
        if (error == null) {
            if (xml.getName().equals("error"))  error = xml;
            else return 0;
        }

        Element code = error.getChild("code");
        
        if (code != null && !code.getText().equals(""))
            return Integer.parseInt(code.getText());
        
        return -1;
    }
}
