package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.license.core.LicenseRow;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * this is an abstract class responsible for arranging the proper operation to perform a
 * given a list of licencesl rows and the operation that need to be perfroms.
 * the main methos of the class are: loadAllToDB - which loads the licens rows to the database.
 * setDBForLoad which must be overrididen in inheriting classes. if a mark to mark to the database is needed.
 */
public abstract class Operation
{

    public final static String OPERATION             = "operation";
    public final static String APPEND                = "append";
    public final static String REPLACE               = "replace";
    private LinkedList<LicenseRow> m_licenseRows     = null;

    /**
     * c'tor
     * 
     * @param licenseRows
     */
    public Operation(LinkedList<LicenseRow> licenseRows)
    {
        m_licenseRows = licenseRows;
    }

    /**
     * load all licesnes rows to the database
     * 
     * @throws PssInternalException
     */
    public void loadAllToDB() throws PssInternalException
    {
        setDBForLoad();
        Iterator<LicenseRow> licenseRowsIterator = m_licenseRows.iterator();
        while (licenseRowsIterator.hasNext())
        {
            LicenseRow licenseRow = licenseRowsIterator.next();
            licenseRow.loadToDB();
        }
        CacheManager.clearCache(
                                   false, 
                                   true, 
                                   null);
    }

    /**
     * abstract method to set the loading process.
     * 
     * @throws PssInternalException
     */
    protected abstract void setDBForLoad() throws PssInternalException;
}
