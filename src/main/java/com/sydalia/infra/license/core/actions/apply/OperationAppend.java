package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.license.core.LicenseRow;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * this class is responsible of the appending a list of license rows into the i3 FocalPoint database.
 */
public class OperationAppend extends Operation
{
    
    /**
     * c'tor.<br> 
     * it calls the super c'tor.
     * 
     * @param licenseRows
     */
    public OperationAppend(LinkedList<LicenseRow> licenseRows)
    {
        super(licenseRows);
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.infra.license.core.actions.apply.Operation#setDBForLoad()
     */
    protected void setDBForLoad() throws PssInternalException
    {
        //nothing
    }

}
