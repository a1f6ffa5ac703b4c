/*
 * Pairs a Code value with an ordered list of strings. The first constructor argument goes to the
 * Code superclass, every further argument is appended in call order, and the first appended one is
 * used as the display text.
 */
package com.sydalia.insight.setup.components.types.protocoltype;

import com.sydalia.shared.util.collection.Code;

import java.util.LinkedList;

public class OtherProtocolType extends Code {

    LinkedList<String> m_protocolType = new LinkedList<String>();

    /**
     * @param protocolType code
     * @param protocolTypes is protocolTypes
     */
    public OtherProtocolType(String protocolType, String... protocolTypes) {

        super(protocolType);

        for (String type : protocolTypes) {
            m_protocolType.add(type);
        }
    }

    /**
     * @return protocol type
     */
    public LinkedList<String> getProtocolType() {
        return m_protocolType;
    }

    /**
     * @return nice protocol type
     */
    public String getProtocolTypeDisplay() {
        // When no extra constructor arguments were given, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return m_protocolType.get(0);
    }

    @Override
    protected String getResourceTextPrefix() {
        return "PROTOCOL_TYPE_";
    }
}
