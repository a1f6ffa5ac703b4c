/*
 * Wraps a table configuration and exposes its source table name.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

public class DstRequestNotifyOnly 
{
    private TableConfig m_tc;

    public DstRequestNotifyOnly(TableConfig tc) {
        m_tc = tc;
    }
    
    public String getSourceTable()
    {
        return m_tc.getSrcNode().getTableName();
    }
    
    public TableConfig getConfig()
    {
        return m_tc;
    }
}
