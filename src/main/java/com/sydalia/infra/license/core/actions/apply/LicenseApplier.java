package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.db.DbLimitViolation;
import com.sydalia.infra.db.DbLimitViolations;
import com.sydalia.infra.license.core.LicenseRow;
import com.sydalia.infra.edition.AbstractEdition;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;

/**
 * This class is responsble for applying a license into the i3 FocalPoint environment.
 * it retrieves the license the user grived (encapculates the input data) and then determined the operation from it
 * and load it into the i3 FocalPoint database
 */
public class LicenseApplier
{
    private final static String FILE        = "file";
    private final static String NAME        = "name";
    private final static String ZIP_FILE_EXTENTION  = ".zlc";


//errors
    public final static int ERROR_INVALID_LICENSE_FILE      = 11260;

    /**
     * factory method
     * 
     * @param request
     * @throws PssInternalException
     */
    public static void applyLicense(Element request) throws PssInternalException
    {
        LicenseApplier licenseApplier = new LicenseApplier();
        licenseApplier.applyNewLicense(request);
    }

    /**
     * this operation loads request input data (license) into the i3 FocalPoint environment
     * 
     * @param request
     * @throws PssInternalException
     */
    private void applyNewLicense(Element request) throws PssInternalException
    {
        Element licenseContent = request.getChild("license-content");
        if (licenseContent == null)
        {
            String licenseFileName = getLicenseFileName(request);
            applyLicense(licenseFileName);
        }
        else //file upload was done directly from the UI by the user
        {
            loadLicense(licenseContent);
        }
    }

    /**
     * @param request
     * @return the trimmed license file name from the request
     * @throws PssInternalException
     */
    private String getLicenseFileName(Element request) throws PssInternalException
    {
        if(request != null)
        {
            Element file = request.getChild(FILE);
            if (file != null) 
            {
                String fileName = file.getAttributeValue(NAME);
                if (fileName != null && !fileName.equals(""))
                    return fileName.trim();
            }
        }
        throw new InfraException(null, "license file name missing in request");
    }

    /**
     * applies new license into the i3 FocalPoint environment 
     * 
     * @param licenseFileName
     * @throws PssInternalException
     */
    public void applyLicense(String licenseFileName) throws PssInternalException
    {
        File licenseFile = new File(licenseFileName);
        if (licenseFile.exists())
        {
            Element license = getLicenseFromFile(licenseFile);
            loadLicense(license);
        }
        else
        {
            InfraException e = new InfraException(11256, "license file not found");
            e.setParameter("file-name", licenseFileName);
            throw e;
        }
    }

    /**
     * Applies a license file through its operation. The edition check always runs, the upgrade
     * check only when isCheckUpgrade is set. Content marked encrypted='true' is read decrypted.
     */
    public void applyLicenseFile(String licenseFileName, boolean isCheckUpgrade) throws PssInternalException
    {
        File licenseFile = new File(licenseFileName);
        if (!licenseFile.exists())
        {
            InfraException e = new InfraException(11256, "license file not found");
            e.setParameter("file-name", licenseFileName);
            throw e;
        }
        Element license = getLicenseFromFile(licenseFile);
        if ("true".equals(license.getAttributeValue("encrypted")))
        {
            String content = new I3Encrypt().decryptI3Internal(license.getTextTrim());
            Element decrypted = new XmlBuilder(new ByteArrayInputStream(("<rowsets>" + content + "</rowsets>").getBytes(StandardCharsets.UTF_8))).getRoot();
            license.removeAttribute("encrypted");
            license.setContent(decrypted.removeContent());
        }
        LicenseOperation operation = LicenseOperation.getOperation(license);
        operation.validate(license, isCheckUpgrade);
        operation.handle(license);
    }

    /**
     * The edition the license file grants, without applying it (enterprise when it names none).
     */
    public AbstractEdition getLicenseEdition(String licenseFileName) throws PssInternalException
    {
        File licenseFile = new File(licenseFileName);
        if (!licenseFile.exists())
        {
            InfraException e = new InfraException(11256, "license file not found");
            e.setParameter("file-name", licenseFileName);
            throw e;
        }
        Element license = getLicenseFromFile(licenseFile);
        return LicenseOperation.getOperation(license).getEdition(license);
    }

    /**
     * this routine loads the licence file into a dom element according to the type of file (zip or none zip)
     * 
     * @param licenseFile
     * @return
     * @throws PssInternalException
     */
    private Element getLicenseFromFile(File licenseFile) throws PssInternalException
    {
        try
        {
            if (licenseFile.getPath().endsWith(ZIP_FILE_EXTENTION))
                return new XmlBuilder(getZippedInputStream(licenseFile)).getRoot();
            else
                return new XmlBuilder(licenseFile).getRoot();

        }
                catch (InfraException e)
                {
                        InfraException licensesException = new InfraException(e,
                                                                              "Failed retrieving license from file : " + licenseFile.getName());
                        licensesException.setErrorNumber(11257);
                        licensesException.setParameter(
                                                          "file-name", 
                                                          licenseFile.getName());
                        throw licensesException;
                }
    }

    /**
     * @param zippedFile
     * @return a stream over the first entry of the zip file
     * @throws PssInternalException
     */
    private InputStream getZippedInputStream(File zippedFile) throws PssInternalException
    {
        InputStream inputStream = null;
        try
        {
            ZipFile zipFile = new ZipFile(zippedFile); //this constructor will throw an exception in case the zip file ia a bad one
            Enumeration entries = zipFile.entries(); //gets the enteries in the zip file, which should be only one
            if (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                return inputStream;
            }
        }
        catch (IOException e)
        {
            InfraException licensesException = new InfraException(e,
                                                                  "Failed retrieving license from zip file : " + zippedFile.getName());
            licensesException.setErrorNumber(11258);
            licensesException.setParameter(
                                              "file-name", 
                                              zippedFile.getName());
            throw licensesException;
        }
        UiMessage message = new UiMessage(11259);
        message.setParameter(
                                "file-name", 
                                zippedFile.getName());
        throw new InfraException(message);
    }

    /**
     * this routine is responsible for loading license into the i3 FocalPoint environment and arranging the license related operation
     * 
     * @param license
     * @throws PssInternalException
     */
    private void loadLicense(Element license) throws PssInternalException
    {
        if (license == null)
        {
            UiMessage message = new UiMessage(ERROR_INVALID_LICENSE_FILE);
            throw new InfraException(message);
        }

        LinkedList<LicenseRow> licenseRows = getLicenseRows(license);
        String operation = getOperation(license);
        loadLicense(
                       operation, 
                       licenseRows);

        loadValidations(license);
    }

    private void loadValidations(Element license) throws PssInternalException
    {
        Element validations = license.getChild("validations");
        if(validations == null) //old license without a 'validations' tag
            return;
        
        // in case operation is replace - delete the entire DbLimitViolation table
        String operation = validations.getAttributeValue(Operation.OPERATION);
        if(Operation.REPLACE.equals(operation))
        {
            DbLimitViolations.deleteAll();
        }
        
        // load the violations
        for(Element validation : XMLUtility.getChildren(validations, "validation"))
        {
            DbLimitViolation dbLimitViolation = new DbLimitViolation("", true);
            String limitEncrypted = validation.getText();
            String limit  = new I3Encrypt().decrypt(limitEncrypted);
            // expected format: code;amount;expiration date
            String[] limitParametres = limit.split(";");
            
            if (3 != limitParametres.length)
                continue;
  
            dbLimitViolation.setLimitCode(limitParametres[0]);
            dbLimitViolation.setLimitAmount(new DbField(
                                                         limitParametres[1]).getInteger());
            dbLimitViolation.setExpirationDate(new Long(
                                                        limitParametres[2]));
            dbLimitViolation.addOrUpdate();
        }
    }

    /**
     * @param license
     * @return the license rows found under the rowset element
     * @throws PssInternalException
     */
    private LinkedList<LicenseRow> getLicenseRows(Element license) throws PssInternalException
    {
        Element rowset = license.getChild("rowset");
        if (rowset != null)
        {
            LinkedList<LicenseRow> licenseRows = new LinkedList<LicenseRow>();
            List rows = rowset.getChildren();
            Iterator rowsIterator = rows.iterator();
            while (rowsIterator.hasNext())
            {
                Element row = (Element)rowsIterator.next();
                licenseRows.add(new LicenseRow(row));
            }
            return licenseRows;
        }
        UiMessage message = new UiMessage(ERROR_INVALID_LICENSE_FILE);
        throw new InfraException(message);
    }

    private String getOperation(Element license)
    {
        String operation = license.getAttributeValue(Operation.OPERATION);
        if (operation == null)
            return Operation.APPEND;
        return operation;
    }

    /**
     * determines what operation to perform (append or replace) with the license data
     * 
     * @param operation
     * @param licenseRows
     * @throws PssInternalException
     */
    private void loadLicense(String operation, LinkedList<LicenseRow> licenseRows) throws PssInternalException
    {
        Operation loadOperation = null;
        if (operation.equals(Operation.APPEND))
            loadOperation = new OperationAppend(licenseRows);
        if (operation.equals(Operation.REPLACE))
            loadOperation = new OperationReplace(licenseRows);
            
        if (loadOperation != null)
            loadOperation.loadAllToDB();
        else
        {
            UiMessage message = new UiMessage(11261);
            message.setParameter(
                                    Operation.OPERATION, 
                                    operation);
            throw new InfraException(message);
        }
    }
}
