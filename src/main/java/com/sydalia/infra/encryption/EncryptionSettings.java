/*
 * Reads and appends encryption key entries in a settings XML file. Each child of the root element
 * is one entry: its element name is the key name and its text is the key. Every getter reloads the
 * whole file first, so entries written by createNewEntry are seen on the next call. The last child
 * counts as the current encryption, and since createNewEntry appends, the newest entry becomes
 * current.
 */
package com.sydalia.infra.encryption;

import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class EncryptionSettings
{

	//---------------------------------------------------------------------------
	//---------------------------------------------------- Constants & Data Members
	
	private static final String 				SETTINGS_FILE = CommunicationRootFolder.getFullPath("./infra/passwords/settings.xml");

	/**
	 * Key name to key text. loadSettings fills it and does not clear it between loads.
	 */
	private Hashtable<String, String> 			m_keys = new Hashtable<String, String>();
	private String 								m_currentEncryption;

	//---------------------------------------------------------------------------
	//--------------------------------------------------------- Ctor, Dtor & Init.

	public EncryptionSettings()
	{
		return;
	}

	//---------------------------------------------------------------------------
	//---------------------------------------------------------------- Settings file

/**
 * @throws   PssInternalException
 */
	private Element  loadSettingsXml
	(
	)
	throws PssInternalException
	{
		Element	 xmlElement;

		try
		{
			xmlElement = new XmlBuilder(SETTINGS_FILE).getRoot();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed getting encryption settings");
		}

		return xmlElement;
	}

/**
 * @throws   PssInternalException
 */
	private void  saveSettingsXml
	(
		Element		element
	)
	throws PssInternalException
	{
		try
		{
			new XmlPrinter(element).print(SETTINGS_FILE);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed updating encryption settings");
		}
	}
	
	
			
	/**
	 * @throws   PssInternalException
	 */
		private void  loadSettings
		(
		)
		throws PssInternalException
		{
			Element dataElem = loadSettingsXml();
			Element child = null;
			
			// A later child overwrites an earlier one with the same name, and the loop leaves
			// m_currentEncryption at the last child. With no children it keeps its previous value,
			// which is null on a fresh instance.
			for(Iterator<?> iter = dataElem.getChildren().iterator(); iter.hasNext();)
			{				
				child = (Element)iter.next();
				
				m_keys.put(child.getName(),child.getText());
									
				m_currentEncryption = child.getName();
			}
					
		}
	
/**
 * @throws   PssInternalException
 */
	public String  getCurrentEncryption
	(
	)
	throws PssInternalException
	{
		loadSettings();
		
		return m_currentEncryption;
		
	}
	
/**
 * @throws   PssInternalException
 */
	public String  getEncryptionKey
	(
		String	keyName
	)
	throws PssInternalException
	{
		loadSettings();
		
		// Returns null when no entry has this name; callers use that to detect a missing key or a
		// free name.
		return m_keys.get(keyName);
		
	}
	
/**
 * @throws   PssInternalException
 */
	public void  createNewEntry
	(
		EncryptionHandler	handler
	)
	throws PssInternalException
	{
		// For EncryptionHandlerAesKey this is the first unused numbered name with a random key;
		// the other handlers give a fixed name and an empty key.
		String keyName = handler.generateKeyName();
		String key = handler.generateKey();
		
		Element settings = loadSettingsXml();
		
		settings.addContent(new Element(keyName).setText(key));

		saveSettingsXml(settings);
	}

}
