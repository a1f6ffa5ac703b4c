/*
 * Plugs a new SDK app tier into the infrastructure from an installation package, driven by
 * doPlugIn with progress reported through GuiApiProgress. The app tier name is first checked
 * against the database, then the package is copied and extracted, which sets the technology code
 * and agent type that every later step reads. A registry settings tree holding the name is
 * written, English UI resources are built from the technology's registry titles and range, and
 * technology, installation type and product installation type rows are added to the database.
 * Caches and the registry are then synced, and an XML element describing the new app tier is
 * returned.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.dialogs.setup.TechnologyAdminUIConstants;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class SdkPlugInCore
{
	private String m_apptierName;
	private String m_installationPackage;
	/**
	 * Null until handleInstallationPackage runs; getRange, the resource file name, the registry
	 * path and the database steps all dereference it, so they must come after package handling.
	 */
	private TechnologyCode m_technologyCode;
	/**
	 * Set from the package together with the technology code; insertInstallationType calls equals
	 * on it, so a package that yields no agent type fails there with a NullPointerException.
	 */
	private String m_agentType;

	public SdkPlugInCore(String apptierName, String installationPackage)
	{
		m_installationPackage = installationPackage;
		m_apptierName = apptierName;
	}

	/**
	 * Order matters: the name check runs before any package is copied, and package handling must
	 * precede createSdkRegistry, runPlugIn and createPlugInDetails because it fills
	 * m_technologyCode and m_agentType. A step that throws stops the sequence, and the effects of
	 * earlier steps stay in place.
	 */
	public Element doPlugIn(GuiApi guiApi) throws PssInternalException
	{
		GuiApiProgress.updateProgress(guiApi, 0, 100, "initialize progress");
		isAppTierNameExist();
		GuiApiProgress.updateProgress(guiApi, 2, "start handling sdk packages");
		handleInstallationPackage(guiApi);
		GuiApiProgress.updateProgress(guiApi, 2, "create registry");
		createSdkRegistry();
		runPlugIn(guiApi);
		GuiApiProgress.updateProgress(guiApi, 5, "registry sync");
		new RegistrySync().sync();
		return createPlugInDetails();
	}

	/**
	 * Builds the returned summary, whose id, type and name children carry the technology code, the
	 * agent type and the app tier name.
	 */
	private Element createPlugInDetails()
	{
		Element details = new Element("new-apptier-details");
		details.addContent(new Element("id").setText(m_technologyCode.getCode()));
		details.addContent(new Element("type").setText(m_agentType));
		details.addContent(new Element("name").setText(m_apptierName));
		return details;
	}

	private void handleInstallationPackage(GuiApi guiApi) throws PssInternalException
	{
		InstallationPackage installationPackage = new InstallationPackage(m_installationPackage);
		GuiApiProgress.updateProgress(guiApi, 5, "copy packages");
		installationPackage.copyOriginalPackage();
		GuiApiProgress.updateProgress(guiApi, 5, "extract packages");
		installationPackage.extractPackage();
		GuiApiProgress.updateProgress(guiApi, 25, "finish handling packages");
		// Both values come from the extracted package, so they are read only after extractPackage
		// has run.
		m_technologyCode = installationPackage.getTechnologyCode();
		m_agentType = installationPackage.getAgentType();
	}

	private void runPlugIn(GuiApi guiApi) throws PssInternalException
	{
		GuiApiProgress.updateProgress(guiApi, 5, "load resources");
		// The registry range offsets every title id, so it is read before the constants are built;
		// the result is then printed as XML to the English resource file.
		TechnologyAdminUIConstants adminUIConstants = loadUIConstants(getRange());
		new XmlPrinter(adminUIConstants.toXml()).print(getResourcesFileName("en"));
		GuiApiProgress.updateProgress(guiApi, 5, "insert new technology");
		insertTechnology();
		GuiApiProgress.updateProgress(guiApi, 5, "clear cache");
		// Cleared after the resource file is written and the technology is inserted, so later
		// lookups do not use constants cached before the new resource file existed.
		UiMessageConstants.clearCache();
		// Must follow insertTechnology, because insertInstallationType loads the technology row
		// back by its code.
		commitPlugIn();
		CacheUpdate.updateMain();
	}

	/**
	 * Reads the range attribute of the application node under etd in this technology's external
	 * registry tree; the string is parsed as an integer in loadUIConstants.
	 */
	private String getRange() throws PssInternalException
	{
		String applicationPath = "registry/external/" + m_technologyCode.getCode() +
				File.separatorChar + "etd" + File.separatorChar + "application";
		return QuickRegistry.getTree(applicationPath).getAttributeValue("range");
	}

	private TechnologyAdminUIConstants loadUIConstants(String resourceRange) throws PssInternalException
	{
		// The first t child holds the technology name; detaching it removes it from the tree, so
		// the descendant scan below does not treat it as a numbered title.
		Element titles = loadTitlesFromFile();
		Element techTitle = titles.getChild("t");
		techTitle.detach();
		String techName = techTitle.getText();
		ElementFilter tCodeFilter = new ElementFilter("t");
		Iterator<?> iterator = titles.getDescendants(tCodeFilter);
		// The constants start from the technology code, its name, an id joining the Insight
		// product code and the technology code with an underscore, and the name followed by "
		// agent".
		TechnologyAdminUIConstants languageConstants =
				new TechnologyAdminUIConstants(m_technologyCode.getCode(), techName, RegisteredProductInsight.PRODUCT_CODE.toString() + "_" +
						m_technologyCode.getCode(), techName + " agent");
		while(iterator.hasNext())
		{
			Element title = (Element) iterator.next();
			String id = title.getAttributeValue("id");
			String value = title.getText();
			// title ids are relative to the technology's resource range
			String absoluteId = "t" + new Integer(new Integer(resourceRange).intValue() + new Integer(id).intValue()).toString();
			languageConstants.setConstant(absoluteId, value);
		}
		return languageConstants;
	}

	/**
	 * Only the English file is written by runPlugIn; the path is relative to the process working
	 * directory and embeds the technology code in the file name.
	 */
	private String getResourcesFileName(String lanugauge)
	{
		return "./products/gui/website/webapps/i3/Admin/language/" + lanugauge + "/resSDK" + m_technologyCode.getCode() + ".xml";
	}

	/**
	 * Loads the English titles tree from registry/external/<code>/titles-en; an InfraException is
	 * rewrapped with that path in its message.
	 */
	private Element loadTitlesFromFile() throws PssInternalException
	{
		final String SDK_TITLES_FILE = "registry/external/" + m_technologyCode.getCode() + File.separatorChar + "titles-en";
		try
		{
			return QuickRegistry.getTree(SDK_TITLES_FILE);
		}
		catch(InfraException e)
		{
			throw new InfraException(e, "error in loading " + SDK_TITLES_FILE);
		}
	}

	private void insertTechnology() throws PssInternalException
	{
		// Existence is checked with an SDK-typed code built from the same string; if the row
		// already exists the method returns early, so on a repeat run neither the row nor the
		// system permissions are touched.
		TechnologyCode technologyCode = new TechnologyCodeSdk(m_technologyCode.getCode());
		if(DbTechnology.loadByCode(technologyCode, false) != null)
		{
			return;
		}
		// A new technology takes the app tier name as both name and description, is shown to users
		// and in the tree, has SPR support off, and has technology type AP.
		DbTechnology dbTechnology = new DbTechnology(technologyCode, true);
		dbTechnology.setDescription(m_apptierName);
		dbTechnology.setI3Based("SD");
		dbTechnology.setName(m_apptierName);
		dbTechnology.setShowToUser(true);
		dbTechnology.setShowInTree(true);
		dbTechnology.setSprSupport(false);
		dbTechnology.setType(DbTechnologyType.loadByCode("AP", true));
		dbTechnology.add();
		updateSystemPermissions();
	}

	private void updateSystemPermissions() throws PssInternalException
	{
		SystemPermissionComponents.addSdkTechnology();
	}

	/**
	 * The installation type is written first because insertProductInstallationType loads it back
	 * by the same SDK installation code.
	 */
	private void commitPlugIn() throws PssInternalException
	{
		insertInstallationType();
		insertProductInstallationType();
	}

	private void insertInstallationType() throws PssInternalException
	{
		String sdkInstallationCode = SdkUtilities.getSdkInstallationCode(m_technologyCode);
		DbInstallationType dbInstallationType = new DbInstallationType(new InstallationCodeSdk(sdkInstallationCode), true);
		dbInstallationType.setId(sdkInstallationCode);
		dbInstallationType.setName(sdkInstallationCode);
		dbInstallationType.setPerInstance(true);
		// Only the file agent type makes the installation type a non-agent; for example "arm"
		// gives isAgent true.
		boolean isFileType = m_agentType.equals(SdkTechnology.AGENT_TYPE_FILE);
		dbInstallationType.setIsAgent(!isFileType);
		dbInstallationType.setTechnology(DbTechnology.loadByCode(m_technologyCode, true));
		dbInstallationType.addOrUpdate();
	}

	private void insertProductInstallationType() throws PssInternalException
	{
		DbInstallationType installationType = DbInstallationType.loadByCode(new InstallationCodeSdk(SdkUtilities.getSdkInstallationCode(m_technologyCode)),
				true);
		// Links the Insight product to the SDK installation type, with IVP use enabled.
		DbProductInstallationType type = new DbProductInstallationType(DbProduct.loadByCode(RegisteredProductInsight.PRODUCT_CODE, true),
				installationType,
				true);
		type.setUseIvp(true);
		type.addOrUpdate();
	}

	private void createSdkRegistry() throws PssInternalException
	{
		Element root = new Element("settings");
		root.addContent(new Element("apptier-name").setText(m_apptierName));
		// The path is registry/external/<technology code>/ with a trailing separator; any failure
		// while setting the tree becomes an InfraException about the apptier-name.
		String settingPath = "registry" + File.separatorChar + "external" + File.separatorChar + m_technologyCode + File.separatorChar;
		try
		{
			QuickRegistry.setTree(settingPath, root);
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error in setting apptier-name in registry");
		}
	}

	/**
	 * Runs the IsAppTierNameExists query from in_sdk_queries.xml with the chosen name; one or more
	 * matching rows means the name is taken, and error number 17502 is set. Exceptions raised
	 * inside the try block, including the duplicate-name one, reach the caller wrapped in an
	 * InfraException with a database-read message.
	 */
	private void isAppTierNameExist() throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("technology_name", m_apptierName);
		I3DbQuery query;
		try
		{
			query = new I3DbQuery("IsAppTierNameExists", "in_sdk_queries.xml", queryParameters);
			if(query.getAffectedRows() > 0)
			{
				InfraException e = new InfraException(null, "the selected apptier name already exists");
				e.setErrorNumber(17502);
				throw e;
			}
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error in retrieving data from INFRA DB");
		}
	}
}
