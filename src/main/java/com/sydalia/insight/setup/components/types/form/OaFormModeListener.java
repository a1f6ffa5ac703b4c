/*
 * Form mode whose code is the literal forms_listener, registered by FactoryOaFormMode.
 */
package com.sydalia.insight.setup.components.types.form;

import com.sydalia.shared.exception.PssInternalException;

public class OaFormModeListener extends OaFormMode
{
    /**
     * Constructor
     * @throws PssInternalException
     */
    public OaFormModeListener() throws PssInternalException
    {
        super("forms_listener");
    }
}
