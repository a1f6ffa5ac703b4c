package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import org.jdom.Element;

/**
 * Deletes all current licenses, then loads the rows of the file.
 */
public class LicenseOperationReplace extends LicenseOperation
{

    @Override
    public void handle(Element license) throws PssInternalException
    {
        I3DbQuery.runAndCheck("DeleteAllLicenses", "in_license.xml");
        super.handle(license);
    }
}
