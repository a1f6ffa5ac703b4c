/*
 * Loads UI message texts from XML resource files into a static cache that all instances share,
 * keyed by language, and answers lookups with #name# references expanded. The first lookup for a
 * language builds its table from the ServerError_ and resSDK files, and later lookups and writes
 * use that table. An update can go to memory only, to the updates section of a local ServerError_
 * file, or to a DbProxy through ResourceUpdater.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.Files;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class UiMessageConstants
{
	/**
	 * Picks both the cached table and the language directories that are read; it is fixed at
	 * construction.
	 */
	private UiLanguage m_userLanguage;
	
    public static final String GUI_I3_PATH = "./products/gui/website/webapps/i3/";
	/**
	 * These paths are relative, so they resolve against the working directory of the process.
	 */
	private static final String GUI_SHARED_FILES_PATH = GUI_I3_PATH + "Shared/resource/";
	public static final String GUI_ADMIN_SDK_FILES_PATH = GUI_I3_PATH + "Admin/language/";
	
	/**
	 * A product file name is this prefix plus a two-character product code, so ServerError_AB.xml
	 * gives product "AB".
	 */
	private static final String PRODUCT_FILE_PREFIX = "ServerError_";
	public static final String SDK_FILE_PREFIX = "resSDK";
	
	// languages contains hashtables per language
	// each hashtable has tXXX keys which have the value of the message
	private static volatile Hashtable<String, Hashtable<String, String>> m_languages = new Hashtable<String, Hashtable<String, String>>();
	
	// this hashtable gets codes and tells what products they belong to
	private static volatile Hashtable<String, String> m_productResources = new Hashtable<String, String>();
	
	public static final String RESOURCE_INCLUDE_PREFIX = "##RESOURCE";
	public static final String RESOURCE_INCLUDE_SUFFIX = "##";
	
	/**
	 * This child of a product file root holds the entries that setConstantOnLocalProxy writes;
	 * ordinary loading also reaches its leaves, so updates load like any other resource.
	 */
	public static final String UPDATES_SECTION = "added-updates-resources";
		
	public UiMessageConstants(UiLanguage userLanguage)
	{
		this.m_userLanguage  = userLanguage;
	}

	public UiMessageConstants()
	{
		this.m_userLanguage  = UiLanguage.DEFAULT;
	}
	
	/**
	 * The code is looked up exactly as given, with no "t" prefix and no lowercasing, so the caller
	 * must pass the stored key form such as "t123"; resSDK files record no product, so their keys
	 * give null.
	 */
	public String getProduct(String code) throws PssInternalException
	{
		// if hashtable for current language does not exist yet
		if (m_languages.get(m_userLanguage.toString()) == null)
		{
			loadConstants();
		}
		
		return m_productResources.get(code);
	}
	
	public String getConstant(String code) throws PssInternalException
	{
		return getConstant(code, new UiTranslations());
	}
	
	/**
	 * The key is "t" plus the lowercased code, so "ABC" reads entry "tabc"; a missing entry gives
	 * null, which expandConsts returns unchanged.
	 */
	private String getConstant(String code, UiTranslations uiTranslations) throws PssInternalException
	{
		// if hashtable for current language does not exist yet
		if (m_languages.get(m_userLanguage.toString()) == null)
		{
			loadConstants();
		}
		
		Hashtable<String, String> messageConstants = m_languages.get(m_userLanguage.toString());
			
		String text = messageConstants.get("t" + EnhancedString.lower(code));
		
		text = expandConsts(text, uiTranslations);

		return text;
	}
	
	public void setConstantInMemory(String code, String text) throws PssInternalException
	{
		// if hashtable for current language does not exist yet
		if (m_languages.get(m_userLanguage.toString()) == null)
		{
			loadConstants();
		}
		
		Hashtable<String, String> messageConstants = m_languages.get(m_userLanguage.toString());
			
		// This changes the shared cached table, so every instance with the same language sees the
		// value until clearCache; nothing is written to disk.
		messageConstants.put("t" + EnhancedString.lower(code), text);
	}
	
	public void setConstantOnProxy(DbProxy dbProxy, String productCode, String code, String text) throws PssInternalException
	{
		new ResourceUpdater(code, text, m_userLanguage.getCode(), productCode).sendToProxy(dbProxy);
	}
	
	public void setConstantOnLocalProxy(String productCode, String code, String text) throws PssInternalException
	{
		// The product code is uppercased for the file name, while the element name written below
		// keeps the case of code.
		String path = GUI_SHARED_FILES_PATH + m_userLanguage.toString() + "/server/" + PRODUCT_FILE_PREFIX + EnhancedString.upper(productCode) + ".xml";
		if (!new File(path).canWrite())
		{
			new EnhancedFile(path).makeWritableDefault();
		}
		Element main = new XmlBuilder(path).getRoot();
		Element updates = main.getChild(UPDATES_SECTION);
		if (updates == null)
		{
			updates = new Element(UPDATES_SECTION);
			main.addContent(updates);
		}
		
		// Removing any entry of the same name first keeps one value per code in the updates
		// section.
		updates.removeChildren("t" + code);
		updates.addContent(new Element("t" + code).setText(text));
		
		new XmlPrinter(main).print(path);
		
		// cache it in memory
		setConstantInMemory(code, text);
		// The product is recorded under the lowercased key, matching the way loading stores keys.
		m_productResources.put("t" + EnhancedString.lower(code), productCode);
	}
	
	public ProductsResources getUpdatesResources() throws PssInternalException
	{
		ProductsResources productsResources = new ProductsResources();
		
		// Every file in the language's server directory is read, not only ServerError_ ones.
		for (File productFile : new File(GUI_SHARED_FILES_PATH + "/" + m_userLanguage.getCode() + "/server/").listFiles())
		{
			addUpdatesResources(productsResources, productFile);
		}
		
		return productsResources;
	}
	
	private void addUpdatesResources(ProductsResources productsResources, File productFile) throws PssInternalException
	{
		Element updates = new XmlBuilder(productFile).getRoot().getChild(UPDATES_SECTION);
		if (updates == null)
		{
			return;
		}
		
		for (Object child : updates.getChildren())
		{
			Element childXml = (Element)child;
			// The product code is the two characters after the prefix, so ServerError_AB.xml
			// yields "AB"; a name shorter than that throws.
			String productCode = productFile.getName().substring(PRODUCT_FILE_PREFIX.length(), PRODUCT_FILE_PREFIX.length() + 2);
			productsResources.add(productCode, childXml.getName(), childXml.getText());
		}
	}
	
	/**
	 * Never throws: a missing constant or any failure in loading or expansion returns "_" plus the
	 * code, for example "_123".
	 */
	public String getConstantSafe(String code) 
	{
		try
		{
			String constant = this.getConstant(code);
			if (constant != null)
				return constant;
			else
				return "_" + code;
		}
		catch (Exception e)
		{
			return "_" + code;
		}
	}
	
	/**
	 * The whole table is built before it is published, so readers never see a half-filled table;
	 * two threads can still both load, and the later put wins.
	 */
	private void loadConstants() throws PssInternalException
	{
		Hashtable<String, String> languageConstants = new Hashtable<String, String>();
		// first, load from product error files
		this.loadProductFiles(languageConstants);
		// put current language constants in languages 
		m_languages.put(m_userLanguage.toString(), languageConstants);
	}
	
	/**
	 * A mandatory file that is not valid XML throws; any other is logged and skipped.
	 */
	static void loadFile(String fileName, Hashtable<String, String> languageConstants, String product, boolean mandatory) throws PssInternalException
	{
		// Only a failure to parse the XML is handled here; the stream is closed in finally on
		// every path, and close errors are ignored.
		FilesHandler filesHandler = new FilesHandler();
		InputStream inputStream = filesHandler.getFileInputStream(fileName);
		Element root;
		try
		{
			// load product file
			root = new XmlBuilder(inputStream).getRoot();
		}
		catch (PssInternalException e)
		{
			if (mandatory)
			{
				throw e;
			}
			UiLogger.getLogger().warning("1001311", "file not valid", new Object[] { fileName }, e);
			return;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		// add file contents to constants
		addFileContentsToConstants(root, languageConstants, product);

	}

	private void loadProductFiles(Hashtable<String, String> languageConstants) throws PssInternalException
	{
		String filesPath = GUI_SHARED_FILES_PATH + this.m_userLanguage.toString() + "/server/";
		loadFiles(filesPath, PRODUCT_FILE_PREFIX, languageConstants);
		
		filesPath = GUI_ADMIN_SDK_FILES_PATH + this.m_userLanguage.toString() + "/";
		loadFiles(filesPath, SDK_FILE_PREFIX, languageConstants);
	}
	
	private void loadFiles(String filesPath, String filePrefix, Hashtable<String, String> languageConstants) throws PssInternalException
	{
		FilesHandler filesHandler = new FilesHandler();
		Files files = filesHandler.listFiles(filesPath);
		Iterator<String> iterator = files.getFiles().keySet().iterator();
		while (iterator.hasNext())
		{
			String fileName = iterator.next();
			// Files are visited in the iteration order of the key set, and a key that appears in
			// two files keeps the value of the one loaded last.
			if (fileName.startsWith(filePrefix) && fileName.endsWith(".xml"))
			{
				String product = null;
				
				// check if msg files and product was defined
				if (fileName.startsWith(PRODUCT_FILE_PREFIX))
				{
					// Only ServerError_ files get a product; resSDK files keep null, so they add
					// no product mapping.
					product = fileName.substring(PRODUCT_FILE_PREFIX.length());
					product = product.substring(0, 2);
				}
				loadFile(filesPath + fileName, languageConstants, product, false);
			}
		}
	}
	
	/**
	 * Recurses down the tree and stores only leaf elements, mapping the lowercased element name to
	 * its text; a root with no children is stored itself.
	 */
	private static void addFileContentsToConstants(Element fileContents, Hashtable<String, String> languageConstants, String product)
	{
		if (fileContents.getChildren().size() > 0)
		{
			Iterator<?> resourcesIterator = fileContents.getChildren().iterator();
			while (resourcesIterator.hasNext())
			{
				Element child = (Element) resourcesIterator.next();
				addFileContentsToConstants(child, languageConstants, product);
			}
		}
		else
		{
			String id = fileContents.getName();
			String text = fileContents.getText();
			languageConstants.put(EnhancedString.lower(id), text);
			if (product != null)
				m_productResources.put(EnhancedString.lower(id), product);
		}
	}
	
	/**
	 * Only the language tables are dropped; m_productResources keeps its entries, and the next
	 * lookup for each language reloads from disk.
	 */
	public static void clearCache()
	{
		// clear languages
		m_languages = new Hashtable<String, Hashtable<String, String>>();
	}

	public String expandConsts(String text) throws PssInternalException
	{
		return expandConsts(text, new UiTranslations());
	}
	
	private String expandConsts(String text, UiTranslations uiTranslations) throws PssInternalException
	{
		if (text == null)
		{
			return text;
		}
		
		// Each '#' starts a substitution, and the scan continues over the new text; for example
		// "Error #abc#!" becomes "Error " plus the value of "tabc" plus "!".
		for (int position = 0; position<text.length(); position++)
		{
			if (text.charAt(position) == '#')
			{
				text = this.translateConst(text, position, uiTranslations);
			}
		}
		
		String result = text;
		
		return result;
	}

	private String translateConst(String text, int startPosition, UiTranslations uiTranslations) throws PssInternalException
	{
		// The same UiTranslations object passes through the nested getConstant calls, so this
		// check governs the whole expansion, including recursion.
		if (!uiTranslations.anotherTranslation())
		{
			return text;
		}
		
		int endPosition = text.indexOf("#", startPosition+1);
		if (endPosition == -1)
		{
			return text;
		}
		
		String constName = text.substring(startPosition + 1, endPosition);
		
		UiMessageConstants messageConstants = new UiMessageConstants(this.m_userLanguage);
		// The value comes through the private getConstant, so its own references are expanded
		// before it is inserted.
		String constValue = messageConstants.getConstant(constName, uiTranslations);
		if (constValue == null)
		{
			// An unknown name leaves the text unchanged; the outer loop later reaches its closing
			// '#' and treats it as an opening one.
			return text;
		}
		
		String prefix = text.substring(0, startPosition);
		String suffix = text.substring(endPosition + 1);
		
		String result = prefix + constValue + suffix;
		
		return result;
	}
}
