package com.sydalia.shared.loader;

import java.sql.Timestamp;

/**
 * What a load saw of one instance: the earliest row time. A row earlier than all before it may
 * need a partition that does not exist yet.
 */
public class LoadInstanceInfo {
    private final int m_instanceID;
    private Timestamp m_minTime = null;
    private boolean m_minTimeChanged = false;

    public LoadInstanceInfo(int instanceID) {
        m_instanceID = instanceID;
    }

    /**
     * Takes the time of the instance's next row.
     */
    public void update(Timestamp rowTime) {
        m_minTimeChanged = (rowTime != null) && (m_minTime == null || rowTime.before(m_minTime));
        if (m_minTimeChanged)
            m_minTime = rowTime;
    }

    /**
     * @return true when the last row taken was earlier than all the rows before it
     */
    public boolean wasMinTimeChanged() {
        return m_minTimeChanged;
    }

    public int getInstanceID() {
        return m_instanceID;
    }

}
