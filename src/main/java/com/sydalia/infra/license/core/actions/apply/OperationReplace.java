package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.license.core.LicenseRow;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/**
 * this class is responsible of the replacement of the licesnses in the i3 FocalPoint database.<br>
 * so basically delete all current licneses and then append a list of licenses.
 */

public class OperationReplace extends Operation
{
    
    /**
     * c'tor.<br>
     * it calls the super c'tor
     * 
     * @param licenseRows
     */
    public OperationReplace(LinkedList<LicenseRow> licenseRows)
    {
        super(licenseRows);
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.infra.license.core.actions.apply.Operation#setDBForLoad()
     */
    protected void setDBForLoad() throws PssInternalException
    {
        I3DbQuery.runAndCheck(
                                "DeleteAllLicenses",
                                "in_license.xml");
    }

}
