package com.sydalia.api.sharedutil.configuration;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Creates Conf objects from XML files, elements or registry paths.
 */
public class ConfFactory {
	private static final String REGISTRY_ROOT = "registry-conf";

	/**
	 * The file's root element becomes the configuration. The element stays in its document, so
	 * "ref" paths inside it resolve from that root.
	 */
	public static Conf createXMLConf(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			throw new ConfigurationException("Configuration file \"" + file.getAbsolutePath() + "\" was not found");
		}
		try {
			Document doc = new SAXBuilder().build(file);
			return new Conf(doc.getRootElement());
		}
		catch (ConfigurationException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ConfigurationException("Cannot read configuration file \"" + file.getAbsolutePath() + "\"", e);
		}
	}

	/**
	 * An element without a document is placed in one, so that "ref" paths can resolve.
	 */
	public static Conf createXMLConf(Element element) {
		if (element.getDocument() == null) {
			if (element.getParent() != null) {
				element.detach();
			}
			new Document(element);
		}
		return new Conf(element);
	}

	/**
	 * The configuration is read from the I3 registry at the given path. It keeps the path, so
	 * getRefreshableConf can read it again later.
	 */
	public static Conf createI3RegistryConf(String registryPath) {
		Element signature = new Element(REGISTRY_ROOT);
		signature.setAttribute(Conf.ATT_REGISTRY, registryPath);
		return new Conf(signature);
	}
}
