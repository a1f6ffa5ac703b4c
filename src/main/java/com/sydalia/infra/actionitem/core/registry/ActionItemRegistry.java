/*
 * Holds a lazily built, process-wide map from resource id to ActionItemRegistryEntry, read from
 * the products subtree of the registry, plus direct reads of settings values. Each product's
 * resources children are expanded through that product's includes and built with that product's
 * defaults. An id that is asked for but never configured gets a fresh entry, which is cached from
 * then on. refresh discards the instance, so the next getInstance reloads everything.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.HashMap;

import org.jdom.Element;

public class ActionItemRegistry {
	public static final String REGISTRY_PATH =                                   "/registry/products/infrastructure/action-item/";
	public static final String PRODUCTS      =                       REGISTRY_PATH+"products/";
	public static final String SETTINGS      =                       REGISTRY_PATH+"settings/";
	public static final String RESOURCES     = "resources";

	/**
	 * Cleared by refresh; instances already handed out keep their old entries.
	 */
	private static ActionItemRegistry m_instance = null;
	private HashMap<Integer,ActionItemRegistryEntry> m_entries;

	public static synchronized ActionItemRegistry getInstance() throws PssInternalException {
		if (m_instance == null)
			m_instance = new ActionItemRegistry();
		return m_instance;
	}

	private ActionItemRegistry() throws PssInternalException {
		loadEntries();
	}
	
	private void loadEntries() throws PssInternalException {
		m_entries = readEntries();
	}

	private HashMap<Integer, ActionItemRegistryEntry> readEntries() throws PssInternalException {
		HashMap<Integer, ActionItemRegistryEntry> entries = new HashMap<Integer, ActionItemRegistryEntry>();
		Element root;
		try {
			// A missing or unreadable products tree is not treated as an error: it is logged at
			// fine level and the registry starts empty.
			root = QuickRegistry.getTree(PRODUCTS);
		}
		catch (Exception e) {
			ActionItemLogger.getLogger().fine("no special settings - ignoring error", e);
			return entries;
		}
		for (Object product : root.getChildren()) {
			Element productXml = (Element) product;
			loadEntriesProduct(entries, productXml);
		}
		
		return entries;
	}

	private void loadEntriesProduct(HashMap<Integer, ActionItemRegistryEntry> entries, Element product) throws PssInternalException {
		Element resources = product.getChild(RESOURCES);
		if (resources == null)
			return;
		
		ProductsRegistryDefaults defaults = new ProductsRegistryDefaults(product);
		ProductIncludes includes = new ProductIncludes(product);
		
		for (Object resource : resources.getChildren()) {
			Element resourceXml = (Element) resource;
			// Includes are resolved first, so the entry is built from the replaced element.
			resourceXml = includes.replace(resourceXml);
			ActionItemRegistryEntry entry = new ActionItemRegistryEntry(resourceXml, defaults);
			// Entries are keyed by resource id; when two resources share an id, within one product
			// or across products, the one read later replaces the earlier one.
			entries.put(entry.getResourceId(), entry);
		}
	}

	private synchronized void addEntry(ActionItemRegistryEntry entry) throws PssInternalException {
		m_entries.put(entry.getResourceId(), entry);
	}

	public synchronized ActionItemRegistryEntry getEntry(int resourceId) throws PssInternalException {
		ActionItemRegistryEntry entry = m_entries.get(resourceId);
		// On a miss, an entry is created from the id alone and stored, so later calls for that id
		// return the same object.
		if (entry == null) {
			entry = new ActionItemRegistryEntry(resourceId);
			addEntry(entry);
		}
		return entry;
	}

	public static synchronized void refresh() throws PssInternalException {
		m_instance = null;
	}
	
	/**
	 * Read through QuickRegistry on every call rather than taken from the loaded entries.
	 */
	public String getSetting(String name) throws PssInternalException {
		return QuickRegistry.getValue(SETTINGS+name);
	}
	
	public long getSettingLong(String name) throws PssInternalException {
		// Throws NumberFormatException when the value is not a whole number, e.g. 10s, or is null.
		return Long.parseLong(getSetting(name));
	}
	
	public boolean getSettingBoolean(String name) throws PssInternalException {
		// Only true, in any letter case, gives true; any other value, including null, gives false.
		return Boolean.parseBoolean(getSetting(name));
	}
}
