/*
 * Answers which database vendors may be chosen for a given application type, returning a
 * db-vendors element with an enabled flag followed by vendor names. isEnabled decides whether the
 * choice is open. If it is, getVendors lists every vendor technology compatible with the installed
 * databases. If it is not, getSpecificVendorIfExists lists the edition's default technology, or
 * else the vendors that the type's apptiers are tied to.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.FederationDbms;
import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetDatabaseVendor implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "get-database-vendor";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        String applicationType = XmlUtility.getChildTextMandatory(request, "application-type");
        DbApplicationType dbApplicationType = DbApplicationType.loadByName(applicationType, true);
        Element result = getVendorsAndEnable(dbApplicationType);
        response.addContent(result);
    }

    private Element getVendorsAndEnable(DbApplicationType dbApplicationType) throws PssInternalException {
        Element result = new Element("db-vendors");

        // The flag is written first, so the vendor elements that follow it mean options when
        // enabled and a fixed vendor when disabled.
        boolean enableVendor = isEnabled(dbApplicationType);

        result.addContent(new Element("enabled").setText(String.valueOf(enableVendor)));

        if (enableVendor)
        {
            getVendors(result);
        } else
        {
            getSpecificVendorIfExists(result, dbApplicationType);
        }

        return result;
    }

    private void getSpecificVendorIfExists(Element result, DbApplicationType dbApplicationType) throws PssInternalException {
        TechnologyCode editionDbVendor = FactoryEdition.getEdition().getDefaultTechnology();
        // An edition default technology overrides the apptiers, and only that one vendor is
        // reported.
        if (editionDbVendor != null)
        {
            // for specific vendor
            addDbVendor(result, editionDbVendor.getResourceTextSafe());
            return;
        }

        for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers())
        {
            // An apptier supporting PW on both Oracle and SQL Server does not pin a vendor, so it
            // adds nothing.
            if (dbApplicationApptier.getTechnologyCode().isSupportForPwOracle() &&
                    dbApplicationApptier.getTechnologyCode().isSupportForPwSqlServer())
            {
                // both are supported - no need to enforce vendor
                continue;
            }

            // Only technologies that are themselves database vendors are reported, which excludes
            // other technology codes restricted to one database.
            if (!new DatabaseVendorFactory().getDatabaseVendors().contains(dbApplicationApptier.getTechnologyCode()))
            {
                // skip if technology code isn't in the list of databases
                continue;
            }

            String vendor = dbApplicationApptier.getTechnologyCode().getResourceTextSafe();

            addDbVendor(result, vendor);
        }
    }

    private void addDbVendor(Element result, String vendor) throws PssInternalException {
        // Produces the same db-vendor element shape that getVendors writes.
        result.addContent(new Element("db-vendor").setText(vendor));
    }

    private void getVendors(Element result) throws PssInternalException {
        FederationDbms dbms = new FederationDbms();
        for (TechnologyCode technology : new DatabaseVendorFactory().getDatabaseVendors()) {
            // The else-if adds a technology at most once; one supporting both sides, with both
            // database kinds present, is added through the SQL Server branch only.
            if (dbms.isSqlBasedExist() && technology.isSupportForPwSqlServer()) {
                result.addContent(new Element("db-vendor").setText(technology.getResourceTextSafe()));
            } else if (dbms.isOracleBasedExist() && technology.isSupportForPwOracle()) {
                result.addContent(new Element("db-vendor").setText(technology.getResourceTextSafe()));
            }
        }
    }

    /**
     * Vendor choice is open only in the enterprise edition and only when the type has at least one
     * apptier without a technology code.
     */
    private boolean isEnabled(DbApplicationType dbApplicationType) throws PssInternalException
    {
        if (!FactoryEdition.getEdition().equals(FactoryEdition.ENTERPRISE))
        {
            // only the enterprise edition allows choosing the vendor
            return false;
        }

        // check if user should choose Db Vendor: any apptier without a technology enables choosing

        for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers())
        {
            if (dbApplicationApptier.getTechnologyCode() != null)
            {
                continue;
            }

            // The first apptier without a technology is enough to allow the choice; a type with no
            // apptiers returns false.
            return true;
        }

        return false;
    }
}
