package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * collection entry that sends the user to the advanced screen when the plain path cannot be
 * used; its value is the text telling why
 * ** customize isForceAdvancedRequired() and getForceAdvancedText()
 */
abstract public class CollectionEntryForceAdvanced extends CollectionEntryDetectOneField {

    public static final String FORCE_ADVANCED = "force-advanced";

    /**
     * @return the text shown when the advanced screen is forced
     * @throws PssInternalException internal problem
     */
    protected abstract String getForceAdvancedText() throws PssInternalException;

    /**
     * @return true when the advanced screen must be used
     * @throws PssInternalException internal problem
     */
    protected abstract boolean isForceAdvancedRequired() throws PssInternalException;

    public CollectionEntryForceAdvanced(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return FORCE_ADVANCED;
    }

    /**
     * The text when the advanced screen is required, otherwise null.
     */
    @Override
    protected String getValue() throws PssInternalException {
        if (!isForceAdvancedRequired()) {
            return null;
        }
        return getForceAdvancedText();
    }

    /**
     * The text is shown, not kept: it does not become a default of the field.
     */
    @Override
    protected Element getDetectedSection() throws PssInternalException {
        String value = getValue();
        if (value == null) {
            return null;
        }
        return createDetectedSection(getRequiredField(), value);
    }
}
