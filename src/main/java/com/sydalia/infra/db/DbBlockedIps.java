/*
 * Static helpers for a list of blocked IP addresses, where each method runs one named query from
 * in_db_blocked_ips.xml and binds the IP through QuickBind as the only variable. Nothing is kept
 * between calls, so every call reaches the database.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.exception.PssInternalException;

public class DbBlockedIps
{
    private final static String QUERIES_FILE = "in_db_blocked_ips.xml";
    
    public final static String COLUMN_IP = "IP";
    public final static String COLUMN_BLOCKED = "BLOCKED";
    
    public final static String COLUMN_SOCKETS = "SOCKETS";
    public final static String COLUMN_TIMEOUTS = "TIMEOUTS";
    
    public static I3DbQuery getAll(String cacheFile) 
        throws PssInternalException
    {
      // cacheFile is handed to the query constructor unchanged, and the open query is returned so
      // that the caller can read the rows.
      return new I3DbQuery ("GetAll", QUERIES_FILE, cacheFile);
    }
    
    public static void addBlocked(String ip) 
        throws PssInternalException
    {
        QuickBind bind = new QuickBind();
        bind.add(ip);
        // The query runs when it is constructed; the result object is not kept.
        new I3DbQuery ("AddBlocked", QUERIES_FILE, bind.getVariables());
    }
    
    public static boolean delete(String ip) 
        throws PssInternalException
    {
        QuickBind bind = new QuickBind();
        bind.add(ip);
        // The number of affected rows decides the result: 0 gives false, and any other count,
        // including more than one for repeated entries, gives true.
        int amount = new I3DbQuery ("DeleteBlocked", QUERIES_FILE, bind.getVariables()).getAffectedRows();
        
        if (amount == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public static boolean contains(String ip) 
        throws PssInternalException
    {
        QuickBind bind = new QuickBind();
        bind.add(ip);
        I3DbQuery query = new I3DbQuery ("GetIp", QUERIES_FILE, bind.getVariables());
        
        // A single returned row is enough to count the IP as present.
        if (query.skipToNextRow())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static void deleteAll()
        throws PssInternalException
    {
        new I3DbQuery ("DeleteAll", QUERIES_FILE);
    }
}
