package com.sydalia.infra.license.core.actions;

import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.infra.license.core.LicenseRow;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * this class retrieve all the licenses from the i3 focalpoint datanase.<br>
 * the list of licenses is exported outsirde using the listRetrievedLicenses.
 */
public class LicensesRetriever
{
    private LinkedList<LicenseRow> m_retrivedLicenses              = new LinkedList<LicenseRow>();
    //errors
    private static int             ERROR_LICENSES_LIST_RETRIEVAL   = 11264;

    private static int             ERROR_NO_LICENSES               = 11265;

    private static int             ERROR_LICENSE_DATA_RETRIEVAL    = 11266;

    private LicensesRetriever()
    {
    //hides the defailt c'tore
    }

    /**
     * the main way to create instance of this class. call this to retrieve the list of licenses
     * 
     * @return an instance of licensesRetriever
     * @throws PssInternalException
     */
    public static LicensesRetriever retrieveAllLicenses() throws PssInternalException
    {
        LicensesRetriever licensesRetriever = new LicensesRetriever();
        licensesRetriever.retrieveAllLicensesFromDB();
        return licensesRetriever;
    }

    private void retrieveAllLicensesFromDB() throws PssInternalException
    {
        I3DbResultSetQuery allLicenses = null;
        try
        {
            allLicenses = new I3DbResultSetQuery(
                                                 "GetLicensesList", 
                                                 "in_license.xml");
            setRetrievedLicensesList(allLicenses);
            return;
        }
        catch (RetrieverException e)
        {
            InfraException licensesException = new InfraException(
                                                                  e, 
                                                                  "Failed retrieving licenses list from i3 FocalPoint database");
            licensesException.setErrorNumber(ERROR_LICENSES_LIST_RETRIEVAL);
            throw licensesException;
        }
        finally
        {
            if (allLicenses != null)
                allLicenses.free();
        }
    }

    /**
     * for each license get all the data of the license from the query result and put it in the list.
     * 
     * @param allLicenses - the query result holding the licenses
     * @throws PssInternalException
     */
    private void setRetrievedLicensesList(I3DbResultSetQuery allLicenses) throws PssInternalException
    {

        try
        {
            boolean hasLicense = false;
            HashMap<String, String> retrievedLicense;
            while ((retrievedLicense = allLicenses.getNext()) != null)
            {
                hasLicense = true;
                addLicenseToList(retrievedLicense);
            }
            if (!hasLicense)
            {
                UiMessage message = new UiMessage(ERROR_NO_LICENSES);
                throw new InfraException(message);
            }
        }
        catch (RetrieverException e)
        {
            InfraException licensesException = new InfraException(
                                                                  e, 
                                                                  "Failed retrieving license data from result");
            licensesException.setErrorNumber(ERROR_LICENSE_DATA_RETRIEVAL);
            throw licensesException;
        }
    }

    /**
     * add a new license into the retrieved list
     * 
     * @param retrievedLicense
     * @throws PssInternalException
     */
    private void addLicenseToList(HashMap<String, String> retrievedLicense) throws PssInternalException
    {
        LicenseRow license = new LicenseRow(retrievedLicense);
        m_retrivedLicenses.add(license);
    }

    /**
     * print xml format of the retrieved licesnes list
     * 
     * @param output
     * @throws PssInternalException
     */
    public void listRetrievedLicenses(PrintStream output) throws PssInternalException
    {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        attributes.put(
                       "operation", 
                       "append");
        XmlStreamWriter.printXmlTagStart(
                                         output, 
                                         "rowsets", 
                                         attributes);
        XmlStreamWriter.printXmlTagStart(
                                         output, 
                                         "rowset", 
                                         null);
        Iterator<LicenseRow> retrievedLicense = m_retrivedLicenses.iterator();
        while (retrievedLicense.hasNext())
        {
            LicenseRow currentLicense = retrievedLicense.next();
            currentLicense.listRetrievedLicense(output);
        }
        XmlStreamWriter.printXmlTagEnd(
                                       output, 
                                       "rowset");
        LicenseLimits.printLimits(output);
        XmlStreamWriter.printXmlTagEnd(
                                       output, 
                                       "rowsets");
        output.flush();
    }
}
