/*
 * Builds the XML error element that dialog responses carry. It is either a fixed success element
 * whose code is 0, or an error element with code, level, description and optional parameters.
 * Those values come from explicit constructor arguments or from a UiMessage.
 */
package com.sydalia.infra.dialogs.utils;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class DialogsErr {

    protected int errCode;
    protected String errDesc;
    protected String errLevel;
    protected String[] errParameters;
    private UiMessage m_uiMessage;

    public DialogsErr(){
    }

    public DialogsErr(int code, String desc, String level, String[] parameters) {
        errCode = code;
        errDesc = desc;
        errLevel = level;
        errParameters = parameters;
        m_uiMessage = null;

    }

    /**
     * Code and text are copied from the message now; its parameters are read later, when the
     * element is built.
     */
    public DialogsErr(UiMessage uiMessage, String level) throws PssInternalException {
        m_uiMessage = uiMessage;
        errCode = m_uiMessage.getCode();
        errDesc = m_uiMessage.getText();
        errLevel = level;
        errParameters = null;
    }

    /**
     * Holds only a code of 0, which DialogsUtils.checkErrorCodesExistence reads as success.
     */
    public Element getNoError() {
        Element errorElm = new Element("error");
        errorElm.addContent(new Element("code").setText("0"));
        return errorElm;
    }

    /**
     * Children appear in the order code, error-level, description, then any parameters.
     */
    public Element getErrorElement() {
        Element errorElm = new Element("error");
        errorElm.addContent(new Element("code").setText(String.valueOf(errCode)));
        errorElm.addContent(new Element("error-level").setText(errLevel));
        errorElm.addContent(new Element("description").setText(errDesc));
        addParameters(errorElm);
        return errorElm;
    }

    private void addParameters(Element errorElm) {
        // Message parameters take precedence; the string array is used only when no UiMessage was
        // given.
        if (m_uiMessage != null) {
            errorElm.addContent(m_uiMessage.getParameters().toXml());
        } else if (errParameters != null) {
            Element parameters = new Element("parameters");
            // Each string becomes one parameter child, in array order; with neither source, no
            // parameters element is added.
            for (int i = 0; i < errParameters.length; i++)
                parameters.addContent(new Element("parameter")
                        .setText(errParameters[i]));
            errorElm.addContent(parameters);
        }
    }
}
