/*
 * Pairs a Code value with an ordered list of strings. The first constructor argument goes to the
 * Code superclass, the rest are appended in call order, and the first appended one serves as the
 * display text.
 */
package com.sydalia.insight.setup.components.types.apptiertype;

import com.sydalia.shared.util.collection.Code;

import java.util.LinkedList;

public class OtherAppTierType extends Code {

    LinkedList<String> m_apptierType = new LinkedList<String>();

    /**
     * @param apptierType code
     * @param apptierTypes apptierTypes
     */
    public OtherAppTierType(String apptierType, String... apptierTypes) {

        super(apptierType);

        for (String apptier : apptierTypes) {
            m_apptierType.add(apptier);
        }
    }

    /**
     * @return apptier type
     */
    public LinkedList<String> getApptierType() {
        return m_apptierType;
    }

    /**
     * @return nice AppTierType
     */
    public String getAppTierTypeDisplay() {
        // With no extra constructor arguments the list is empty, so get(0) throws
        // IndexOutOfBoundsException.
        return m_apptierType.get(0);
    }

    @Override
    protected String getResourceTextPrefix() {
        return "APPTIER_TYPE_";
    }
}
