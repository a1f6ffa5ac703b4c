/*
 * Form mode whose code is the SERVLET constant declared on OaFormMode, registered by
 * FactoryOaFormMode.
 */
package com.sydalia.insight.setup.components.types.form;

import com.sydalia.shared.exception.PssInternalException;

public class OaFormModeServlet extends OaFormMode
{
    /**
     * Constructor
     * @throws PssInternalException
     */
    public OaFormModeServlet() throws PssInternalException
    {
        super(SERVLET);
    }
}
