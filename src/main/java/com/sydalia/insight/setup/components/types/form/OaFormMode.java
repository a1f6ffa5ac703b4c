/*
 * Base for form mode codes, passing each subclass's code string to Code and giving all modes one
 * resource text prefix.
 */
package com.sydalia.insight.setup.components.types.form;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

/**
 * This class defines Oracle Applications form mode
 */
public class OaFormMode extends Code
{
    public static final String SERVLET = "forms_servlet";

    /**
     * Protected, so modes are created through subclasses such as the listener and servlet modes.
     */
    protected OaFormMode(String code) throws PssInternalException
    {
        super(code);
    }

    /**
     * @see com.sydalia.shared.util.collection.Code#getResourceTextPrefix()
     */
    protected String getResourceTextPrefix()
    {
        return "OA_FORM_MODE_";
    }

}
