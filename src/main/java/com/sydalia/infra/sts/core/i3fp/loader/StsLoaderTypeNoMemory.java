/*
 * Chooses the loader for an entry by table name. Smartlink tables get StsLoaderSmartlink, the
 * table "alerts" gets StsLoaderAlerts, and every other table gets StsLoaderPW with the connection
 * supplied to the constructor.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.sql.Connection;

public class StsLoaderTypeNoMemory extends StsLoaderType {
    
    private final Connection m_conn;
    
    public StsLoaderTypeNoMemory(Connection conn) {
        m_conn = conn;
    }
    
    public StsLoaderInternal produce(StsEntryProperties properties, String[] columns) throws PssInternalException {
        // Checked before "alerts", so an "alerts" table listed in smartlink-tables goes to the
        // smartlink loader.
        if (isSmartLink(properties.getTableName()))
            return new StsLoaderSmartlink(properties);
        
        if (properties.getTableName().equals("alerts"))
            return new StsLoaderAlerts(properties, columns);
        
        return StsLoaderPW.getLoader(m_conn, properties, columns);
    }
    
    public static boolean isSmartLink(String tableName) throws PssInternalException {
        String tables = StsRegistrySettings.getInstance().getSetting("smartlink-tables");
        // The setting is a pipe-delimited list; with "|a|bc|" the name "bc" matches but "b" does
        // not, because the name is searched with its surrounding pipes.
        if (tables.indexOf("|"+tableName+"|") == -1)
            return false;
        
        return true;
    }

    public static boolean isCorrelation(String tableName) throws PssInternalException {
        String tables = StsRegistrySettings.getInstance().getSetting("correlation-tables");
        if (tables.indexOf("|"+tableName+"|") == -1)
            return false;
        
        return true;
    }
}
