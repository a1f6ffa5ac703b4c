/*
 * Holds one server's name and platform details and moves them between a JDOM "server-data"
 * element, the license database and license checks. Objects are built from an element, from a name
 * alone, or from explicit values. toElement writes them back out. updateDB either writes the
 * received details to the database (in one query or field by field, after a platform consistency
 * check) or reloads the details from the database row for the server name, overwriting the fields
 * in place. isServerValid then compares requested values against the held ones, where "*" accepts
 * any value.
 */
package com.sydalia.shared.util.license;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.lm.LCLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Data for Server-Key management in LM
 * 
 */
public class LCServerData
{

    /**
     * Root tag name, package-visible so other classes in the package can locate this element.
     */
    static final String ELEMENT_MAIN = "server-data";

    private static final String ELEMENT_FLAVOR = "flavor";

    private static final String ELEMENT_SERVER_DB = "server-db-name";

    private static final String ELEMENT_HOSTNAME = "hostname";

    private static final String ELEMENT_OS = "os";

    private static final String ELEMENT_VERSION = "version";

    private static final String ELEMENT_MODEL = "model";

    private static final String ELEMENT_CPUS = "cpu";

    private static final String ELEMENT_BITS = "bits";

    /**
     * Wildcard accepted by isServerValid in place of any name, OS, model or CPU count.
     */
    private static final String ALL_DATA_VALLID = "*";

    /**
     * Key for every database query in this class; buildFromElement only fills it when it is still
     * null.
     */
    private String m_serverDBName = null;

    /**
     * Read from elements and written by toElement, but not checked by hasDetails and not sent by
     * any update query here.
     */
    private String m_hostName = null;

    private String m_flavor = null;

    private String m_os = null;

    private String m_model = null;

    /**
     * CPU count kept as text; it is parsed as a long only in isServerValid.
     */
    private String m_cpus = null;

    private String m_bits = null;

    private String m_version = null;

    /**
     * m_serverDBName is still null here, so the name is always read from "server-db-name", and an
     * InfraException is thrown if that child is absent; details are read with lower-case tags.
     */
    public LCServerData(Element main) throws PssInternalException
    {
        buildFromElement(main);
    }

    /**
     * With no details set, hasDetails is false, so updateDB will only load this server's details
     * from the database.
     */
    public LCServerData(String serverName) throws PssInternalException
    {
        m_serverDBName = serverName;
    }

    /**
     * Flavor, bits and version stay null, so updateDB can never take the one-shot path for such an
     * object and updates field by field instead.
     */
    public LCServerData(String sName, String sOs, String sModel,
                        String sCpus)
    {
        m_serverDBName = sName;
        m_os = sOs;
        m_model = sModel;
        m_cpus = sCpus;
    }

    public LCServerData(String sName, String sOs, String sModel,
                        String sCpus, String sFlavor, String sBits,
                        String sVersion)
    {
        m_serverDBName = sName;
        m_os = sOs;
        m_model = sModel;
        m_cpus = sCpus;
        m_flavor = sFlavor;
        m_bits = sBits;
        m_version = sVersion;
    }

    /**
     * True as soon as any one of the six detail fields is non-empty, e.g. only m_cpus = "4"; the
     * name and hostname do not count.
     */
    private boolean hasDetails()
    {
        if (LCUtils.isFilled(m_bits))
            return true;
        if (LCUtils.isFilled(m_cpus))
            return true;
        if (LCUtils.isFilled(m_flavor))
            return true;
        if (LCUtils.isFilled(m_model))
            return true;
        if (LCUtils.isFilled(m_os))
            return true;
        if (LCUtils.isFilled(m_version))
            return true;
        return false;
    }

    public String toString()
    {
        return m_serverDBName;
    }

    public Element toElement() throws PssInternalException
    {
        Element main = new Element(ELEMENT_MAIN);
        main.addContent(new Element(ELEMENT_SERVER_DB)
                .setText(m_serverDBName));
        // Detail children are all-or-nothing: if any detail is filled, all seven are written,
        // including unset ones.
        if (hasDetails())
        {
            main.addContent(new Element(ELEMENT_FLAVOR).setText(m_flavor));
            main.addContent(new Element(ELEMENT_HOSTNAME)
                    .setText(m_hostName));
            main.addContent(new Element(ELEMENT_OS).setText(m_os));
            main.addContent(new Element(ELEMENT_VERSION)
                    .setText(m_version));
            main.addContent(new Element(ELEMENT_MODEL).setText(m_model));
            main.addContent(new Element(ELEMENT_CPUS).setText(m_cpus));
            main.addContent(new Element(ELEMENT_BITS).setText(m_bits));
        }
        return main;
    }

    private void buildFromElement(Element main)
        throws PssInternalException
    {
        // Keeps a name that was already set and only reads it from the element when absent.
        if (m_serverDBName == null)
            m_serverDBName = LCUtils.getSubElementText(main,
                    ELEMENT_SERVER_DB);
        getDetailsFromElement(main, false);
    }

    /**
     * Overwrites all seven detail fields; a missing child yields null from getChildText. upper is
     * true when reading database rows, whose column tags are upper-case.
     */
    public void getDetailsFromElement(Element main, boolean upper)
        throws PssInternalException
    {
        m_flavor = main.getChildText(uc(ELEMENT_FLAVOR, upper));
        m_hostName = main.getChildText(uc(ELEMENT_HOSTNAME, upper));
        m_os = main.getChildText(uc(ELEMENT_OS, upper));

        m_version = main.getChildText(uc(ELEMENT_VERSION, upper));
        // Looked up with the lower-case name whatever upper is; when present it becomes a suffix,
        // e.g. version "5" with release "3" gives "5.3".
        String release = main.getChildText("release");
        if (release != null){
        	m_version += "."+release;
        }
        m_model = main.getChildText(uc(ELEMENT_MODEL, upper));
        m_cpus = main.getChildText(uc(ELEMENT_CPUS, upper));
        m_bits = main.getChildText(uc(ELEMENT_BITS, upper));
    }

    private String uc(String name, boolean upper)
    {
        if (upper)
            return (EnhancedString.upper(name));
        else
            return (name);
    }

    /**
     * update the DB with information got in the object. The way to perform the
     * update depend on the fact the all details were got. if no details got,
     * the data is taken from the DB
     * 
     * @throws PssInternalException
     */
    public boolean updateDB() throws PssInternalException
    {
        // Nothing received, so the object is filled from the database instead and the call counts
        // as a success.
        if (!hasDetails())
        { // nothing to update
            getDataFromDB();
            return true;
        }
        //case of infra agent
        if (serverHasInfraAgent())
        {
            getDataFromDB();
            return true;
        }
        // all details are in, we can update
        if (LCUtils.isFilled(m_flavor) && LCUtils.isFilled(m_os)
                && LCUtils.isFilled(m_model) && LCUtils.isFilled(m_cpus)
                && LCUtils.isFilled(m_bits) && LCUtils.isFilled(m_version))
        {
            // All six details present: one query writes them, and no reload follows, so the fields
            // keep the received values.
            return updateDbAllFields();
        }
        // Partial details: only the filled fields are written, then the reload makes the object
        // reflect the merged database row. The reload runs even when the platform check failed and
        // false is returned.
        boolean isUpdated = updateInMultiQueries();
        getDataFromDB();
        return isUpdated;
    }

	private boolean serverHasInfraAgent() throws PssInternalException{
		// Short-circuit ||: the FP query runs only if the INBA query found no rows.
		if (serverHasInstallation("INBA") || serverHasInstallation("FP")){//case of infra agent
			return true;
		}else{
			return false;
		}
	}
	
	/*
	 * checks whether the server has an installation with the given code
	 */
	private boolean serverHasInstallation(String installationCode) throws PssInternalException{
		// A server counts as having the installation when the predefined query, filtered by server
		// name, installation code and product "IN", returns at least one row.
		Parameters queryParameters =  new Parameters();
		queryParameters.setParameter("server_name", m_serverDBName);
		queryParameters.setParameter("installation_code", installationCode);
		queryParameters.setParameter("product_code", "IN");
		try{
			I3DbQuery query = new I3DbQuery("GetInstallationByServerAndInstallationCode", "in_in_predefined_queries.xml", queryParameters);
			if (query.getAffectedRows() > 0){
				return true;
			}else{
				return false;
			}	
		}catch(RetrieverException e){
			// Only RetrieverException is wrapped here; other PssInternalException failures from
			// the query propagate unchanged.
			throw new InfraException(e, "error checking server installation");
		}
		
	}
    /**
     * update several queries to the server, field by field
     * 
     * @throws PssInternalException
     */
    private boolean updateInMultiQueries() throws PssInternalException
    {
        // An invalid platform blocks every field update, not just flavor and OS.
        if (!isValidPlatform())
            return false;
        updateOneField(ELEMENT_FLAVOR, m_flavor);
        updateOneField(ELEMENT_OS, m_os);
        updateOneField(ELEMENT_MODEL, m_model);
        // The parameter and query suffix use "cpus" rather than the "cpu" element name; the call
        // resolves to "UpdateServerDetail_cpus".
        updateOneField("cpus", m_cpus);
        updateOneField(ELEMENT_BITS, m_bits);
        updateOneField(ELEMENT_VERSION, m_version);
        return true;
    }

    /**
     * Four cases: neither OS nor flavor passes; flavor only must be a known flavor; OS only must
     * be a known OS; both must be a known OS whose flavor matches.
     */
    private boolean isValidPlatform()
    {
        if ((m_os == null) || m_os.equals(""))
            if ((m_flavor == null) || m_flavor.equals(""))
                return true;
            else
                return checkPlatformFlavor();
        if ((m_os != null) && !m_os.equals(""))
            if ((m_flavor == null) || m_flavor.equals(""))
                return checkPlatformOs();
            else
                return checkPlatform();
        return true;
    }

    private boolean checkPlatformOs()
    {
        try
        {
            new FactoryOsType().getByDbName(m_os);
            return true;
        }
        catch (PssInternalException e)
        {
            // Lookup failures are logged and turned into false, so a bad platform rejects the
            // update without raising an exception.
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    private boolean checkPlatformFlavor()
    {
        try
        {
            new FactoryOsFlavor().getByDbName(m_flavor);
            return true;
        }
        catch (PssInternalException e)
        {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    private boolean checkPlatform()
    {
        try
        {
            OsType osType = new FactoryOsType()
                    .getByDbName(m_os);
            // Case-sensitive match between the OS type's flavor database name and the received
            // flavor.
            if (!osType.getOsFlavor().getDbName().equals(m_flavor))
                throw new InfraException(null, "can not update server details, the platform " + "('"
                        + m_os + "," + m_flavor
                        + "') is not a valid platform.");
            return true;
        }
        catch (PssInternalException e)
        {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    private void updateOneField(String name, String value)
        throws PssInternalException
    {
        // Null or empty values are skipped, so the partial path never blanks a database column.
        if (!LCUtils.isFilled(value))
            return;
        Parameters hash = new Parameters();
        hash.setParameter("name", m_serverDBName);
        hash.setParameter(name, value);
        LCUtils.performQuery(hash, "in_license.xml",
                "UpdateServerDetail_" + name);
    }

    /**
     * update the DB with information in one shot
     * 
     * @throws PssInternalException
     */
    public boolean updateDbAllFields() throws PssInternalException
    {
        if (!isValidPlatform())
            return false;
        Parameters hash = new Parameters();
        hash.setParameter("name", m_serverDBName);
        hash.setParameter("flavor", m_flavor);
        hash.setParameter("os", m_os);
        hash.setParameter("model", m_model);
        hash.setParameter("cpus", m_cpus);
        hash.setParameter("bits", m_bits);
        hash.setParameter("version", m_version);
        LCUtils.performQuery(hash, "in_license.xml", "UpdateServerDetails");
        return true;
    }

    /**
     * get server details from DB
     * 
     * @throws PssInternalException
     */
    private void getDataFromDB() throws PssInternalException
    {
        Parameters hash = new Parameters();
        // The server's database name is passed as the "hostname" parameter of GetServerByName.
        hash.setParameter("hostname", m_serverDBName);
        Element result = LCUtils.performQuery(hash, "in_license.xml",
                "GetServerByName");
        // No matching row leaves every field as it was.
        if (LCUtils.affectedRows(result) == 0)
            return;
        Element rowset = LCUtils.getSubElement(result, "rowset");
        // getChild returns the first "row", so only the first matching row is read; a missing
        // rowset or row throws InfraException.
        Element row = LCUtils.getSubElement(rowset, "row");
        getDetailsFromElement(row, true);
    }

    /**
     * serverName, Os and Model must be non-null, because equals is called on them outside the try
     * block.
     */
    public boolean isServerValid(String serverName, String Cpus, String Os,
                                 String Model)
    {
        LCLogger
                .logFine("Server name got(" + serverName + ") need(" + m_serverDBName + ")");
        if ((serverName.equals(ALL_DATA_VALLID) == false)
            && (serverName.equals(m_serverDBName) == false))
            return false;
        LCLogger.logFine("OS name got(" + Os + ") need(" + m_os + ")");
        if ((Os.equals(ALL_DATA_VALLID) == false) && (Os.equals(m_os) == false))
            return false;
        LCLogger.logFine("model name got(" + Model + ") need(" + m_model + ")");
        if ((Model.equals(ALL_DATA_VALLID) == false)
            && (Model.equals(m_model) == false))
            return false;
        try
        {
            LCLogger.logFine("CPUs number got(" + Cpus + ") need(" + m_cpus + ")");
            // The offered CPU count must be at least the required one: Cpus "8" against m_cpus "4"
            // passes, while "2" fails.
            if (Cpus.equals(ALL_DATA_VALLID) == false)
                if (Long.parseLong(Cpus) < Long.parseLong(m_cpus))
                    return false;
            return true;
        }
        catch (Exception ex)
        {
            // Any parse failure, including a null or non-numeric m_cpus, means the server is not
            // valid.
            return false;
        }
    }
}
