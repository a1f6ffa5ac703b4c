/*
 * Builds the list of application types offered for a new application, skipping types whose
 * technologies do not fit the installed databases and always placing the user-defined type named
 * "New" at the end. doWork walks the types sorted by name, filters each through isShow using one
 * FederationDbms shared by the whole loop, and passes the survivors to addApplication, which
 * applies the edition filter before writing each type's details.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.core.FederationDbms;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApplicationTypes;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupGetTechnologies;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetApplicationsTypes implements InterfaceRequestXml
{
    public static final String REQUEST_CODE = "get-applications-types";

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);

        FederationDbms dbms = new FederationDbms();
        
        Element applications = new Element("applications");

        // For types A, New and B, the loop emits A and B, and New is appended after the loop,
        // giving A, B, New.
        for (DbApplicationType dbApplicationType : DbApplicationTypes.loadAllSortedByName())
        {
            // "New" is skipped here so that it appears only once, at the end of the list.
            if (dbApplicationType.getName().equals("New"))
            {
                continue;
            }

            if (!isShow(dbApplicationType, dbms))
            {
                // skip types whose technologies lack PW support for the installed database
                continue;
            }

            addApplication(applications, dbApplicationType, userId, language);
        }

        // add new
        DbApplicationType userDefined = DbApplicationType.loadByName("New", true);
        addApplication(applications, userDefined, userId, language);

        // send response
        response.addContent(applications);
    }

    /**
     * Returns true when every apptier technology supports PW for the relevant database; a single
     * unsupported technology hides the whole type.
     */
    private boolean isShow(DbApplicationType dbApplicationType, FederationDbms dbms) throws PssInternalException
    {
        // Either global override shows every type without inspecting its apptiers.
        if(RequestGuiSetupGetTechnologies.isShowAll())
        {
            return true;
        }

        if(dbms.isAllTypesInstalled())
        {
            return true;
        }
    
       // A type with no apptiers, or with only apptiers that have no technology, passes every
       // check and is shown.
       for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers())
        {
            TechnologyCode technologyCode = dbApplicationApptier.getTechnologyCode();
            if(technologyCode == null)
            {
                continue;
            }
            // Oracle support is tested whenever an Oracle-based database exists, even if SQL
            // Server is also present; otherwise SQL Server support is required.
            if(dbms.isOracleBasedExist())
            {
                if(!technologyCode.isSupportForPwOracle())
                {
                    return false;
                }
            }
            else
            {
                if(!technologyCode.isSupportForPwSqlServer())
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void addApplication(Element applications, DbApplicationType dbApplicationType, int userId, UiLanguage language) throws PssInternalException
    {
        if (!FactoryEdition.getEdition().isApplicationTypeAllowed(dbApplicationType.getType()))
        {
            // skip disabled app types
            return;
        }
        // Types are described with a null second argument, unlike environments, which pass a tree
        // root.
        ApplicationDetails details = new ApplicationDetails(dbApplicationType, null, userId, language);
        applications.addContent(details.toXml());
    }
}
