/*
 * Collects every row into one StsUnit and, on commit, adds the whole unit to the MetricsQueue
 * singleton; it passes false to the base, so it does not report load-to-memory.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.alerts.MetricsQueue;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

public class StsLoaderAlerts extends StsLoaderInternal{
    
    /**
     * Single unit built from the entry properties and columns; all rows go into it.
     */
    StsUnit m_stsUnit;

    public StsLoaderAlerts(StsEntryProperties properties, String[] columns) throws PssInternalException {
        super(false);
        
        m_stsUnit = new StsUnit(properties, columns);
    }
    
    public void addRow(String[] data) throws PssInternalException {
        
        m_stsUnit.addRow(data);
    }

    public void commitRows() throws PssInternalException {
        
        MetricsQueue.getInstance().addToQueue(m_stsUnit);
    }
}
