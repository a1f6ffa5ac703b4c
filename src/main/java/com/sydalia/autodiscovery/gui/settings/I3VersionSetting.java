/*
 * A serializable, sortable pair of a display name and a selected flag. Instances sort by name.
 */
package com.sydalia.autodiscovery.gui.settings;

import java.io.Serializable;

public class I3VersionSetting implements Serializable, Comparable<I3VersionSetting> {

    private static final long serialVersionUID = 5936600934316823166L;
    private String m_displayName;
    private boolean m_isSelected;

    public I3VersionSetting(String displayName, boolean isSelected) {
        this.m_displayName = displayName;
        this.m_isSelected = isSelected;
    }

    public String toString() {
        return "I3VersionSetting: \ndisplayName" + m_displayName + " \nisSelected:" + m_isSelected;
    }

    /**
     * Orders by display name only, using String's case-sensitive order, so "Zeta" sorts before
     * "alpha" and the selection state never affects the order. A null name on either side throws.
     */
    public int compareTo(I3VersionSetting o) {
        return m_displayName.compareTo(o.getDisplayName());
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
}
