package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Maps the fields a detector reports onto the setup parameters they fill. A connection pairs a
 * detected field name with a parameter name; an immediate connection uses one name for both. A
 * complex connection names a complex parameter whose sub parameters hold the connected fields,
 * one row each. The filter is a flat path to the part of the detected XML whose children are the
 * detected rows.
 */
public class DetectorParametersConnections {
    private LinkedList<String> m_detectedNames = new LinkedList<String>();
    private LinkedList<String> m_parameterNames = new LinkedList<String>();
    private String m_complexParameterName = null;
    private String m_filter = null;

    public void addConnection(String detectedName, String parameterName) {
        m_detectedNames.add(detectedName);
        m_parameterNames.add(parameterName);
    }

    public void addImmediateConnection(String name) {
        addConnection(name, name);
    }

    public void addComplexConnection(String complexParameterName) {
        m_complexParameterName = complexParameterName;
    }

    public void setFilter(String filter) {
        m_filter = filter;
    }

    public String getFilter() {
        return m_filter;
    }

    /**
     * Adds to the row one field per connection, named by its parameter and holding the text of the
     * detected child of the same detected name. Connections the detected element lacks are left
     * out.
     */
    public void updateRowByDetectResult(Element row, Element detected) {
        for (int i = 0; i < m_detectedNames.size(); i++) {
            String value = detected.getChildText(m_detectedNames.get(i));
            if (value != null) {
                row.addContent(new Element(m_parameterNames.get(i)).setText(value));
            }
        }
    }

    /**
     * Fills the rowset with the values the parameters hold: with a complex connection, one row per
     * sub parameter of that complex parameter; otherwise one row of the connected parameters.
     * Returns false when the parameters hold none of them.
     */
    public boolean updateRowsetByParameters(Element rowset, Parameters parameters) throws PssInternalException {
        if (m_complexParameterName != null) {
            Parameter parameter = parameters.getParameter(m_complexParameterName, false);
            if (parameter == null) {
                return false;
            }
            ComplexParameter complex;
            if (parameter instanceof ComplexParameter) {
                complex = (ComplexParameter) parameter;
            }
            else {
                complex = new ComplexParameter(m_complexParameterName, parameter.getValue());
            }
            for (ComplexSubParameter subParameter : complex.getSubParameters()) {
                Element row = new Element("row");
                for (String name : m_parameterNames) {
                    String value = subParameter.getAttributeValue(name, false);
                    if (value != null) {
                        row.addContent(new Element(name).setText(value));
                    }
                }
                rowset.addContent(row);
            }
            return true;
        }

        Element row = new Element("row");
        for (String name : m_parameterNames) {
            String value = parameters.getParameterValue(name, false);
            if (value != null) {
                row.addContent(new Element(name).setText(value));
            }
        }
        if (row.getChildren().isEmpty()) {
            return false;
        }
        rowset.addContent(row);
        return true;
    }

    /**
     * Renames the detected attributes of a sub parameter to their parameter names and drops the
     * attributes no connection names.
     */
    public void updateSubParameter(ComplexSubParameter subParameter) {
        for (int i = 0; i < m_detectedNames.size(); i++) {
            String detectedName = m_detectedNames.get(i);
            String parameterName = m_parameterNames.get(i);
            if (detectedName.equals(parameterName) || subParameter.getAttribute(detectedName) == null) {
                continue;
            }
            String value = subParameter.getAttribute(detectedName).getValue();
            subParameter.removeAttribute(detectedName);
            subParameter.setAttribute(parameterName, value);
        }
        subParameter.removeUnmatchingAttributes(m_parameterNames);
    }

    @Override
    public String toString() {
        return "connections " + m_detectedNames + " -> " + m_parameterNames + " complex (" + m_complexParameterName
                + ") filter (" + m_filter + ")";
    }
}
