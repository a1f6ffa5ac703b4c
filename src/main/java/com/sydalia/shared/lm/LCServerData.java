/*
 * Keeps one server's database name and platform details (flavor, hostname, os, version, model,
 * cpus, bits), converts them to and from a JDOM "server-data" element, and synchronises them with
 * the database through queries in in_license.xml. Objects are built from an element or from
 * strings, then updateDB either fills them from the server's row or writes the supplied details,
 * validating the os/flavor pair first. isServerValid compares a requested server against the held
 * values, with "*" accepted for any field.
 */
package com.sydalia.shared.lm;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class LCServerData {
    
    /**
     * Package-private so other classes in this package can find or build the same root element
     * name.
     */
    static final String ELEMENT_MAIN= "server-data";
    private static final String ELEMENT_FLAVOR ="flavor";
    private static final String ELEMENT_SERVER_DB ="server-db-name";
    private static final String ELEMENT_HOSTNAME ="hostname";
    private static final String ELEMENT_OS ="os";
    private static final String ELEMENT_VERSION ="version";
    private static final String ELEMENT_MODEL ="model";
    private static final String ELEMENT_CPUS ="cpu";
    private static final String ELEMENT_BITS ="bits";
    /**
     * Wildcard that isServerValid accepts in place of any requested value.
     */
    private static final String ALL_DATA_VALLID = "*";
    
    
    /**
     * Key for every query on this server and the only value toString returns.
     */
    private String m_serverDBName = null;
    /**
     * Only filled from an element; no constructor sets it, hasDetails ignores it and neither
     * update path writes it.
     */
    private String m_hostName = null;
    private String m_flavor = null;
    private String m_os = null;
    private String m_model = null;
    private String m_cpus = null;
    private String m_bits = null;
    private String m_version = null;
    
    /**
     * Throws if the element has no server-db-name child; missing detail children just leave their
     * fields null.
     */
    public LCServerData(Element element) throws PssInternalException {
        
        buildFromElement(element);
    }    
    
    /**
     * Leaves every detail null, so hasDetails is false and updateDB only reads the server's row.
     */
    public LCServerData(String serverName) throws PssInternalException {
        m_serverDBName = serverName;
    }    

    public LCServerData(String sName, String sOs, String sModel, String sCpus) {
        m_serverDBName = sName;
        m_os = sOs;
        m_model = sModel;
        m_cpus = sCpus;
    }    
    public LCServerData(String sName, String sOs, String sModel, String sCpus, String sFlavor, String sBits, String sVersion) {
        m_serverDBName = sName;
        m_os = sOs;
        m_model = sModel;
        m_cpus = sCpus;
        m_flavor = sFlavor;
        m_bits = sBits;
        m_version = sVersion;
    }    
    
    /**
     * True as soon as any one of the six details is non-empty; it decides whether toElement writes
     * details and which path updateDB takes.
     */
    private boolean hasDetails() {
        if (LCUtils.isFilled(m_bits)) {
            return true;
        }
        if (LCUtils.isFilled(m_cpus)) {
            return true;
        }
        if (LCUtils.isFilled(m_flavor)) {
            return true;
        }
        if (LCUtils.isFilled(m_model)) {
            return true;
        }
        if (LCUtils.isFilled(m_os)) {
            return true;
        }
        if (LCUtils.isFilled(m_version)) {
            return true;
        }
        return false;
    }

    public String toString() {
        return m_serverDBName;
    }
    
    /**
     * With only the name set the result holds just server-db-name; if any detail is filled, all
     * seven detail children are added, unset ones included.
     */
    public Element toElement() throws PssInternalException {
        Element main = new Element(ELEMENT_MAIN);
        main.addContent(new Element(ELEMENT_SERVER_DB).setText(m_serverDBName));
        if (hasDetails()) {
            main.addContent(new Element(ELEMENT_FLAVOR).setText(m_flavor));
            main.addContent(new Element(ELEMENT_HOSTNAME).setText(m_hostName));
            main.addContent(new Element(ELEMENT_OS).setText(m_os));
            main.addContent(new Element(ELEMENT_VERSION).setText(m_version));
            main.addContent(new Element(ELEMENT_MODEL).setText(m_model));
            main.addContent(new Element(ELEMENT_CPUS).setText(m_cpus));
            main.addContent(new Element(ELEMENT_BITS).setText(m_bits));
        }
        return main;
    }
    
    /**
     * The name is read first and is required, then details use lower-case tag names.
     */
    private void buildFromElement(Element main) throws PssInternalException {
        if (m_serverDBName == null) {
            m_serverDBName =  LCUtils.getSubElementText(main, ELEMENT_SERVER_DB); 
        }
        getDetailsFromElement(main, false);
    }
    
    /**
     * Each missing child yields null and overwrites any earlier value; callers pass upper=true for
     * database rows, whose column tags are upper-case.
     */
    public void getDetailsFromElement(Element main, boolean upper) throws PssInternalException {
        m_flavor =  main.getChildText(uc(ELEMENT_FLAVOR, upper)); 
        m_hostName = main.getChildText(uc(ELEMENT_HOSTNAME, upper));
        m_os = main.getChildText(uc(ELEMENT_OS, upper));
        m_version = main.getChildText(uc(ELEMENT_VERSION, upper));
        // Looked up in lower case whatever upper is; when present it is joined to the version with
        // a dot, e.g. version "5" and release "2" give "5.2".
        String release = main.getChildText("release");
        if (release != null) {
            m_version = m_version + "." + release;
        }
        m_model = main.getChildText(uc(ELEMENT_MODEL, upper));
        m_cpus = main.getChildText(uc(ELEMENT_CPUS, upper));
        m_bits = main.getChildText(uc(ELEMENT_BITS, upper));
        
    }
    
    private String uc(String name, boolean upper) {
        if (upper) {
            return EnhancedString.upper(name);
        }
        return name;
    }
    
    /**
     * Order matters: with no details the row is only read; servers with an "INBA" or "FP"
     * installation are read instead of written; six filled details go out in one query; otherwise
     * each filled detail is written separately and the row is read back.
     */
    public void updateDB() throws PssInternalException {
        if (!hasDetails()) {
            getDataFromDB();
            return;
        }
        
        // server can't be updated
        if (serverHasInfraAgent()) {
            getDataFromDB();
            return;
        }
        
        if (LCUtils.isFilled(m_flavor)
                && LCUtils.isFilled(m_os)
                && LCUtils.isFilled(m_model)
                && LCUtils.isFilled(m_cpus)
                && LCUtils.isFilled(m_bits)
                && LCUtils.isFilled(m_version)) {
            // Returns without reading back, so the object keeps exactly the values it was given.
            updateDbAllFields();
            return;
        }
        
        updateInMultiQueries();
        // Reading back replaces every detail with the stored values, so fields that were not
        // supplied get filled; if no row exists the fields stay as they were.
        getDataFromDB();
    }
    
    private boolean serverHasInfraAgent() throws PssInternalException {
        return serverHasInstallation("INBA") || serverHasInstallation("FP");
    }
    /**
     * True when the predefined query finds at least one row for this server, the given
     * installation code and product code "IN"; a RetrieverException is rethrown as InfraException.
     */
    private boolean serverHasInstallation(String installationCode) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter("server_name", m_serverDBName);
        queryParameters.setParameter("installation_code", installationCode);
        queryParameters.setParameter("product_code", "IN");
        try {
            I3DbQuery query = new I3DbQuery ("GetInstallationByServerAndInstallationCode", "in_in_predefined_queries.xml", queryParameters);
            if (query.getAffectedRows() > 0) {
                return true;
            }
        } catch (RetrieverException e) {
            throw new InfraException(e, "error checking server installation");
        }
        return false;
    }
    
    /**
     * An invalid platform skips all writes; empty values are skipped one by one in updateOneField.
     */
    private void updateInMultiQueries() throws PssInternalException {
        if (!isValidPlatform()) {
            return;
        }
        updateOneField(ELEMENT_FLAVOR, m_flavor);
        updateOneField(ELEMENT_OS, m_os);
        updateOneField(ELEMENT_MODEL, m_model);
        // "cpus" rather than ELEMENT_CPUS ("cpu"), because the string becomes both the parameter
        // key and the UpdateServerDetail_cpus query name.
        updateOneField("cpus", m_cpus);
        updateOneField(ELEMENT_BITS, m_bits);
        updateOneField(ELEMENT_VERSION, m_version);
    }
    
    /**
     * With neither os nor flavor there is nothing to check, so true; os alone must be a known os,
     * flavor alone a known flavor, and both together must match the os's own flavor.
     */
    private boolean isValidPlatform() {
        if ((this.m_os != null && !this.m_os.equals("")) || (this.m_flavor != null && !this.m_flavor.equals(""))) {
            if ((this.m_os != null && !this.m_os.equals("")) && (this.m_flavor == null || this.m_flavor.equals(""))) {
                return checkPlatformOs();
            }
            if ((this.m_flavor != null && !this.m_flavor.equals("")) && (this.m_os == null || this.m_os.equals(""))) {
                return checkPlatformFlavor();
            }
            return checkPlatform();
        }
        return true;
    }

    /**
     * A successful lookup means the os name is known; a lookup failure is logged with code 1002400
     * and gives false.
     */
    private boolean checkPlatformOs() {
        try {
            FactoryOsType factoryOsType = new FactoryOsType();
            factoryOsType.getByDbName(this.m_os);
            return true;
        }
        catch (PssInternalException e) {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    private boolean checkPlatformFlavor() {
        try {
            FactoryOsFlavor factoryOsFlavor = new FactoryOsFlavor();
            factoryOsFlavor.getByDbName(this.m_flavor);
            return true;
        }
        catch (PssInternalException e) {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    private boolean checkPlatform() {
        try {
            FactoryOsType factoryOsType = new FactoryOsType();
            OsType osType = factoryOsType.getByDbName(this.m_os);
            // A known os whose flavor differs from m_flavor raises an InfraException naming the os
            // and flavor pair.
            if (!osType.getOsFlavor().getDbName().equals(this.m_flavor))
                throw new InfraException(null, "can not update server details, the platform ('" + this.m_os + "," + this.m_flavor + "') is not a valid platform.");
        } catch (PssInternalException e) {
            LCLogger.logError(e, "1002400");
            return false;
        }
        return true;
    }

    
    /**
     * The name serves as parameter key and query-name suffix, e.g. "os" runs UpdateServerDetail_os
     * with parameters name and os.
     */
    private void updateOneField(String name, String value) throws PssInternalException {
        if (!LCUtils.isFilled(value)) {
            return;
        }
        Parameters hash = new Parameters();
        hash.setParameter("name", m_serverDBName);
        hash.setParameter(name, value);
        LCUtils.performQuery(hash, "in_license.xml", "UpdateServerDetail_" + name);
    }
    
    /**
     * Public, so it can be called without updateDB's checks; it still validates the platform and
     * sends all six fields, empty ones included, in one UpdateServerDetails query.
     */
    public void updateDbAllFields() throws PssInternalException {
        if (!isValidPlatform()) {
            return;
        }
        Parameters hash = new Parameters();
        hash.setParameter("name", m_serverDBName);
        hash.setParameter("flavor", m_flavor);
        hash.setParameter("os", m_os);
        hash.setParameter("model", m_model);
        hash.setParameter("cpus", m_cpus);
        hash.setParameter("bits", m_bits);
        hash.setParameter("version", m_version);
        LCUtils.performQuery(hash, "in_license.xml", "UpdateServerDetails");
    }
    
    /**
     * The server name is passed under the "hostname" parameter; with zero affected rows nothing
     * changes, otherwise the first row under rowset is read with upper-case column names.
     */
    private void getDataFromDB() throws PssInternalException {
        Parameters hash = new Parameters();
        hash.setParameter("hostname", m_serverDBName);
        Element result = LCUtils.performQuery(hash,"in_license.xml","GetServerByName");
        if (LCUtils.affectedRows(result) == 0) {
            return;
        }
        Element rowset = LCUtils.getSubElement(result, "rowset");
        Element row = LCUtils.getSubElement(rowset, "row");
        getDetailsFromElement(row, true);
    }
    
    //checks the given server details against this server; "*" matches any value
    public boolean isServerValid(String serverName,String Cpus,String Os,String Model) {
        LCLogger.logFine("Server name got(" + serverName + ") need(" + m_serverDBName + ")");
        // Each field is logged, then checked in turn: name, os, model and cpus; the first mismatch
        // returns false.
        if(!serverName.equals(ALL_DATA_VALLID)) { 
                if(!serverName.equals(m_serverDBName)){
                    return false;
                }
        }
        LCLogger.logFine("OS name got(" + Os + ") need(" + m_os + ")");
        if(!Os.equals(ALL_DATA_VALLID)){
            if(!Os.equals(m_os)){
                return false;
            }
        }
        LCLogger.logFine("model name got(" + Model + ") need(" + m_model + ")");
        if(!Model.equals(ALL_DATA_VALLID)){
        	if( !Model.equals(m_model)){
                    return false;
        	}
        } 
        try{
                LCLogger.logFine("CPUs number got(" + Cpus + ") need(" + m_cpus + ")");
                if(!Cpus.equals(ALL_DATA_VALLID)){
                // CPUs are a minimum, not an exact match: got "8" with need "4" passes, got "2"
                // fails; a non-numeric value or a null m_cpus throws and so returns false.
                if( Long.parseLong(Cpus) < Long.parseLong(m_cpus)){
                            return false;
                    }
               }
         }
         catch(Exception ex){
              return false;
          }

        return true;
    }
    
    
}
