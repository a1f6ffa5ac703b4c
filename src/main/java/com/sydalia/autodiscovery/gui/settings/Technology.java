/*
 * A serializable setting that holds a message code, a display name and a selected flag. Instances
 * sort by display name alone.
 */
package com.sydalia.autodiscovery.gui.settings;

import java.io.Serializable;

public class Technology implements Serializable, Comparable<Technology> {
    private static final long serialVersionUID = -5412161764018783813L;
    private String m_displayName;
    private boolean m_isSelected;
    private String m_msgCode;

    public Technology(String msgCode, String displayName, boolean isSelected) {
        m_msgCode = msgCode;
        m_displayName = displayName;
        m_isSelected = isSelected;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String displayName) {
        this.m_displayName = displayName;
    }

    public boolean isSelected() {
        return m_isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.m_isSelected = isSelected;
    }

    public String getMsgCode() {
        return m_msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.m_msgCode = msgCode;
    }


    public String toString() {
        return "Technology: \nmsgCode:" + m_msgCode + " \ndisplayName" + m_displayName + " \nisSelected:" + m_isSelected;
    }

    /**
     * Sorts by display name with String's case-sensitive ordering. The message code and selection
     * are ignored, so two technologies with the same name compare as equal even if their codes
     * differ.
     */
    public int compareTo(Technology o) {
        return m_displayName.compareTo(o.getDisplayName());
    }
}
