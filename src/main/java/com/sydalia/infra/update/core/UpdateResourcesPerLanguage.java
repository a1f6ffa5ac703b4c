/*
 * Holds one language's view of an update: its release time, title, description, product, optional
 * installation and numbered text resources. It is built either from fresh values or by parsing a
 * resources file, and toXml writes it back in two forms: codes plus the added resources when
 * creating the file, localized names otherwise. save writes the file form under a language-based
 * name, and integrateToResources pushes each resource text to the local proxy and to the checked
 * servers' other proxies.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;

import org.jdom.CDATA;
import org.jdom.Element;

public class UpdateResourcesPerLanguage {

	//------------------------
	// fields
	//------------------------

	private UiLanguage m_language;
	/**
	 * Milliseconds; the value-based constructor stamps the current time.
	 */
	private long m_releaseTime;
	private String m_title;
	private String m_description;
	private ProductCode m_product;
	private InstallationCode m_installation; // may be null
	/**
	 * Resource id to text, written out as elements named "t" plus the id.
	 */
	private HashMap<Integer,String> m_resources;

	//------------------------
	// construction
	//------------------------

	public UpdateResourcesPerLanguage(UiLanguage language,
									   String title,
									   String description,
									   ProductCode productCode,
									   InstallationCode installationCode){
		m_language = language;
		m_releaseTime = System.currentTimeMillis();
		m_title = title;
		m_description = description;
		m_product = productCode;
		m_installation = installationCode;
		m_resources = new HashMap<Integer,String>();
	}

	public UpdateResourcesPerLanguage(File file) throws PssInternalException {
		int startPosition = UpdateResources.RESOURCE_FILE_PREFIX.length(); // resources_xx.xml
		// Takes exactly the two characters after the prefix, so "resources_fr.xml" gives "fr".
		String languageCode = file.getName().substring(startPosition, startPosition + 2);
		m_language = new UiLanguage(languageCode);

		Element xml = new XmlBuilder(file).getRoot();
		// Release time, title, description and product are mandatory children; installation alone
		// may be absent.
		m_releaseTime = EnhancedTime.parseGmtTime(XmlUtility.getChildTextMandatory(xml, RELEASE_TIME));
		m_title = XmlUtility.getChildTextMandatory(xml, TITLE);
		m_description = XmlUtility.getChildTextMandatory(xml, DESCRIPTION);

		RegisteredProducts products = RegisteredProducts.getInstance();
		String product = XmlUtility.getChildTextMandatory(xml, PRODUCT);
		m_product = products.produceProduct(product);

		String installation = xml.getChildText(INSTALLATION);
		if (installation == null){
			m_installation = null;
		}
		else{
			m_installation = products.produceInstallationDynamic(installation);
		}

		// resource id to text
		m_resources = new HashMap<Integer,String>();
		Element resources = xml.getChild(RESOURCES);
		if (resources == null){
			// A file without an added-resources section leaves the map empty rather than failing.
			return;
		}

		for(Object child: resources.getChildren()){
			Element resource = (Element)child;
			// Drops the first character of the element name, so "t111" gives id 111; a non-numeric
			// remainder throws NumberFormatException.
			int id = Integer.parseInt(resource.getName().substring(1)); // t111
			m_resources.put(id, resource.getText());
		}
	}

	//------------------------
	// constants
	//------------------------

	private static final String RELEASE_TIME = "release-time";
	private static final String TITLE = "title";
	private static final String PRODUCT = "product";
	private static final String INSTALLATION = "installation";
	private static final String DESCRIPTION = "description";
	private static final String RESOURCES = "added-resources";


	//------------------------
	// xml
	//------------------------

	public Element toXml(UiLanguage language, boolean isFileCreation, UpdateId id) throws PssInternalException{
		// Children are written in this order: id, release-time, title, installation when emitted,
		// product, description, then added-resources in file form.
		Element details = new Element("update");
		details.addContent(new Element("id").setText(id.toString()));
		details.addContent(new Element(RELEASE_TIME).setText(new EnhancedTime(m_releaseTime).getTimeForTextMessage()));
		details.addContent(new Element(TITLE).setText(m_title));

		String productText;
		String installationText = "";

		// product
		if (isFileCreation){
			productText = m_product.getCode();
			if (m_installation != null){
				installationText = m_installation.getCode();
				details.addContent(new Element(INSTALLATION).setText(installationText));
			}
		}
		else{
			productText = m_product.getResourceTextSafe(language);
			if (m_installation != null){
				installationText = m_installation.getResourceTextSafe(language);
			}
			details.addContent(new Element(INSTALLATION).setText(installationText));
		}
		details.addContent(new Element(PRODUCT).setText(productText));

		// description
		details.addContent(new Element(DESCRIPTION).setContent(new CDATA(m_description)));

		// Only the file form carries the resource texts, matching what the file constructor reads
		// back.
		if (isFileCreation){
			Element resources = new Element(RESOURCES);
			details.addContent(resources);

			for(Integer resourceId: m_resources.keySet()){
				String text = m_resources.get(resourceId);
				resources.addContent(new Element("t" + resourceId).setText(text));
			}
		}

		return details;
	}

	//------------------------
	// getters
	//------------------------

	public UiLanguage getLanguage() {
		return m_language;
	}

	public void addResource(int id, String text) {
		m_resources.put(id, text);
	}

	//------------------------
	// save
	//------------------------

	public void save(String folder, UpdateId id) throws PssInternalException {
		// The name comes from the language's string form; the file constructor recovers the
		// language only when that form is the two-character code.
		String resourcesFile = UpdateResources.RESOURCE_FILE_PREFIX + m_language + ".xml";
		new XmlPrinter(toXml(m_language,true,id)).print(folder + "/" + resourcesFile);
	}

	//------------------------
	// integrate
	//------------------------

	public void integrateToResources(ServersWithUpdates servers) throws PssInternalException {
		DbProxies proxies = servers.getCheckedServers().getProxies();
		// The main infrastructure proxy is taken out of the set before the loop, so the loop below
		// does not write to it.
		proxies.remove(RegisteredProductInfrastructure.TYPE_MAIN.getProxy());

		UiMessageConstants constants = new UiMessageConstants(m_language);
		// Each text is stored under the product code with the resource id as its key, first
		// locally and then on every remaining proxy.
		for(Integer resource: m_resources.keySet()){
			// set the constant on local
			constants.setConstantOnLocalProxy(m_product.getCode(), resource.toString(), m_resources.get(resource));

			for(DbProxy dbProxy: proxies){
				constants.setConstantOnProxy(dbProxy,m_product.getCode(), resource.toString(), m_resources.get(resource));
			}
		}
	}

	public String getTitle() {
		return m_title;
	}

	public ProductCode getProduct(){
		return m_product;
	}
}
