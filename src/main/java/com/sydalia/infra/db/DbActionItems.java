/*
 * Builds lists of action items from named queries in in_db_action_items.xml, which can return
 * every item, the items of one installation or the items of one server. Each result row gives only
 * an id, and that id is wrapped in a new DbActionItem.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbActionItems extends LinkedList<DbActionItem>
{
    private static final String QUERIES_FILE = "in_db_action_items.xml";
    
    
    /**
     * Walks all rows in query order and adds one non-add item per id; a query with no rows yields
     * an empty list.
     */
    private static DbActionItems loadByQuery(I3DbQuery query) throws PssInternalException
    {
        DbActionItems items = new DbActionItems();
        while (query.skipToNextRow())
        {
            int id = query.getCurrentRowColumnValueAsInteger(DbActionItem.ID);
            items.add(new DbActionItem(id, false));
        }
        return items;
    }
    
    public static DbActionItems loadAll() throws PssInternalException
    {
        I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
        return loadByQuery(query);
    }
    
    public static DbActionItems loadByInstallation(DbInstallation dbInstallation) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        parameters.setParameter(DbActionItem.INSTALLATION, dbInstallation.getId());
        
        I3DbQuery query = new I3DbQuery("GetByInstallation", QUERIES_FILE, parameters);
        return loadByQuery(query);
    }
    
    public static DbActionItems loadByServer(DbServer dbServer) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        // The server id is bound under the literal name SERVER_ID, which is not one of
        // DbActionItem's column constants.
        parameters.setParameter("SERVER_ID", dbServer.getId());
        
        I3DbQuery query = new I3DbQuery("GetByServer", QUERIES_FILE, parameters);
        return loadByQuery(query);
    }

}
