/*
 * Imports one dialog kind's settings from an XML file into the database, with subclasses supplying
 * how definitions become dialog entities and how they are stored. doImport reads the file path
 * from the arguments, exports the current settings to a timestamped backup file, parses the import
 * file and passes its root to addSettings. There every child definition is validated and converted
 * before insertDialogEntities writes them. Afterwards the database is backed up, synced to all
 * proxies, and each proxy is sent an informer request in the subclass's mode.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public abstract class ImportSettings
{
    protected String m_settingsFile;
    /**
     * doImport and backupOriginalSettings read settingsfile and dialog from this without a null
     * check, so setArguments has to be called first.
     */
    protected Arguments m_arguments;

    protected abstract String getInformerMode();

    protected abstract void insertDialogEntities(List<DialogEntity<?>> definitions) throws PssInternalException;

    protected abstract DialogEntity<?> extractDefinition(Element definition) throws PssInternalException;

    protected abstract void extractDialogEntityRules(Element definition, DialogEntity<?> dialogEntity);

    /**
     * The backup runs before the import file is parsed, so it exists even when the file later
     * proves unreadable or invalid.
     */
    public void doImport(String userId) throws PssInternalException
    {
        m_settingsFile = m_arguments.getArgument("settingsfile", true);

        backupOriginalSettings();

        Element settings = loadSettings();

        addSettings(settings, userId);
    }

    protected void backupOriginalSettings() throws PssInternalException
    {
        ExportSettings exportSettings = new ExportFactory().getDriver(m_arguments);

        String dialogName = m_arguments.getArgument("dialog", true);
        // For dialog grouping this gives infra/cli2/backups, the platform separator, then
        // grouping_settings_, the file-name timestamp and _backup.xml, so each import writes its
        // own backup file as long as the timestamps differ.
        String backupSettings = "infra/cli2/backups" + File.separator + dialogName + "_settings_" +
                new EnhancedTime().getTimeForFileName() + "_backup.xml";

        // The exporter gets only -settingsfile pointing at the backup path, so it writes there and
        // not to the import file named in the caller's arguments.
        Arguments arguments = new Arguments(new String[]{"-settingsfile", backupSettings});

        exportSettings.setArguments(arguments);

        exportSettings.doExport();
    }

    @SuppressWarnings("unchecked")
    private void addSettings(Element settings, String userId) throws PssInternalException
    {
        List<DialogEntity<?>> dialogEntities = new ArrayList<DialogEntity<?>>();

        // extract its definitions and entities
        for (Element definition : XMLUtility.getChildren(settings))
        {
            // Validation must come before extraction because validateDefinition writes
            // proxy_alias="*" into definitions that lack it, and Group.setDefinition resolves that
            // attribute through getDefinitionProxyId, which dereferences it.
            validate(definition);

            dialogEntities.add(extractDefinition(definition));
        }

        // Every definition has been validated and extracted by now, so a bad definition anywhere
        // in the file stops the import before anything is written.
        insertDialogEntities(dialogEntities);

        // This is reached only after insertion succeeded, and a failing database backup is logged
        // rather than thrown, so syncing and informing still go ahead.
        doHsqlBackUp();

        SyncProxy.syncToAllProxies(false, true, true);

        for (DbProxy dbProxy : DbProxies.loadAll(true))
        {
            informProxy(dbProxy.getId());
        }
    }

    /**
     * Builds one informer request addressed to proxyId in the mode from getInformerMode, flagged
     * as not synchronized with errors suppressed, and sends it.
     */
    protected void informProxy(int proxyId) throws PssInternalException
    {
        InformerParameters parameters = new InformerParameters(
                RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
                InstallationCode.FOCAL.getCode(),
                null,
                proxyId,
                getInformerMode());

        parameters.setSynchronized(false);
        parameters.setSuppressError(true);

        InformerRequestor requestor = new InformerRequestor();

        requestor.addRequest(parameters);

        requestor.send();
    }

    protected void doHsqlBackUp()
    {
        try
        {
            new BackupService().backupDb();
        } catch (Exception e)
        {
            CliLogger.getLogger().log(Level.SEVERE, "1000193", null, null, e);
        }
    }

    protected void validate(Element definition) throws PssInternalException
    {
        validateDefinition(definition);

        for (ListIterator<?> it = definition.getChildren().listIterator(); it.hasNext(); )
        {
            validateRule((Element) it.next());
        }
    }

    protected void validateDefinition(Element definition) throws PssInternalException
    {
        String name = definition.getAttributeValue("name");

        // An absent or empty name is rejected; a name of exactly 50 characters passes the length
        // check below, and one of 51 fails.
        if (name == null || name.equals(""))
        {
            throw new InfraException(null, "Missing definition name.");
        }

        if (name.length() > 50)
        {
            throw new InfraException(null, "The defenition name must be no longer than 50 characters(" + name + ")");
        }


        String proxyAlias = definition.getAttributeValue("proxy_alias");

        // A missing alias is accepted only when at most one proxy exists. It is then defaulted to
        // "*" on the element itself, so later readers of this definition find the attribute set.
        if(new EnhancedString(proxyAlias).isEmptyOrNull())
        {
            if(DbProxies.loadAll(true).size() > 1)
            {
                throw new InfraException(null, "In a multiple nodes configuration, proxy_alias is mandatory in the definition");
            }

            proxyAlias = "*";
            definition.setAttribute("proxy_alias", proxyAlias);
        }

        try
        {
            // "*" needs no lookup, while any other alias must load, and a lookup failure is
            // reported as an unavailable alias.
            if(proxyAlias.equals("*") == false)
            {
                DbProxy.loadByAlias(proxyAlias, true);
            }
        }
        catch (PssInternalException e)
        {
            throw new InfraException(null, "proxy_alias '" + proxyAlias + "' is not available in I3");
        }
    }

    protected void validateRule(Element definition) throws PssInternalException
    {
    }

    protected Element loadSettings() throws PssInternalException
    {
        try
        {
            return new XmlBuilder(m_settingsFile).getRoot();
        } catch (Exception e)
        {
            throw new InfraException(e, "Unable to read the settings definitions from file(" + m_settingsFile + ") Please check the file's validity and format.");
        }
    }

    public void setArguments(Arguments argumets)
    {
        m_arguments = argumets;
    }

    public Element initializeParameter(String name, String value)
    {
        Element parameter = new Element("parameter");

        parameter.setAttribute("name", name);
        parameter.setAttribute("value", value);

        return parameter;
    }

    protected void importProxy(Element dialogDefinition, Element parameters) throws PssInternalException
    {
        int proxyId = getDefinitionProxyId(dialogDefinition);
        String proxyAlias = dialogDefinition.getAttributeValue("proxy_alias");

        parameters.addContent(initializeParameter("proxy_id", Integer.valueOf(proxyId).toString()));
        parameters.addContent(initializeParameter("proxy_alias", proxyAlias));
    }


    /**
     * Expects a non-null proxy_alias, which validateDefinition ensures. "*" maps to
     * DbProxy.PROXY_ALL_ID without a database lookup; any other alias is loaded and its proxy's id
     * is returned.
     */
    public static int getDefinitionProxyId(Element dialogDefinition) throws PssInternalException
    {
        int proxyId = DbProxy.PROXY_ALL_ID;

        String proxyAlias = dialogDefinition.getAttributeValue("proxy_alias");

        if(proxyAlias.equals("*") == false)
        {
            DbProxy proxy = DbProxy.loadByAlias(proxyAlias, true);

            proxyId = Integer.valueOf(proxy.getId());
        }

        return proxyId;
    }
}
