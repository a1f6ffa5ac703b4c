package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * collection entry with detection of a complex parameter
 */
abstract public class CollectionEntryDetectComplex extends CollectionEntryDetectRowset {
    /**
     * @return names of complex parameter fields
     * @throws PssInternalException
     */
    protected abstract String[] getComplexParameterFieldsNames() throws PssInternalException;

    /**
     * @return the complex parameter
     * @throws PssInternalException
     */
    protected abstract ComplexParameter getComplexParameter() throws PssInternalException;

    /**
     * CTOR
     * @param setupProcess process
     * @throws PssInternalException in case of internal problem
     */
    public CollectionEntryDetectComplex(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected Element getRowset() throws PssInternalException {
        ComplexParameter complexParam = getComplexParameter();
        // A missing complex parameter gives a null rowset. Otherwise removeContent detaches the
        // children of its UI XML, so they can be moved under a new rowset, because JDOM content
        // can have only one parent.
        if (complexParam == null) {
            return null;
        }

        // else
        return new Element("rowset").addContent(complexParam.toUiXmlFormat().removeContent());
    }

    /* (non-Javadoc)
     * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetect#getConnections()
     */
    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        // The required field maps as a complex connection and each field name as an immediate
        // connection, in the order returned.
        DetectorParametersConnections connections = new DetectorParametersConnections();

        // handle complex connection field
        connections.addComplexConnection(getRequiredField());

        // for each field
        for (String fieldName : getComplexParameterFieldsNames()) {
            connections.addImmediateConnection(fieldName);
        }

        return connections;
    }

    @Override
    protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException {
        // Values already present in the defaults are removed from the detected results.
        return true;
    }


}
