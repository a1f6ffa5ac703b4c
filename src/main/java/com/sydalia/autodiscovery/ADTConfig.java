/*
 * Loads the ADTConfiguration XML into static state: two maps between technology names and message
 * codes, plus session timeout, cache timeout and a persistence flag. getADTConfig lazily builds a
 * shared instance under a class lock, but every constructor call reloads into the same static maps
 * and fields, which all instances then read. translateMsgCodesToTechnology looks up the
 * code-to-name map for a single code or an array.
 */
package com.sydalia.autodiscovery;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADRuntimeException;
import com.sydalia.autodiscovery.shared.ConfigurationException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ConfigUtils;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ADTConfig
{
  private static ADTConfig m_adtConfig;
  /**
   * Static and filled by each load; entries are only added or overwritten, never cleared, so a
   * reload keeps technologies that have since left the file.
   */
  private static Map<String, String> m_technologiesMsgCodes = new HashMap<>();
  /**
   * Reverse of the map above; when two technologies share a msgCode, only the one listed last
   * remains here.
   */
  private static Map<String, String> m_msgCodesTechnologies = new HashMap<>();
  public static final String ENTRY_DISCOVERY = "discovery";
  public static final String ENTRY_TECHNOLOGIES = "technologies";
  public static final String ENTRY_TECHNOLOGY = "technology";
  public static final String ENTRY_SESSION_TIMEOUT = "sessionTimeout";
  public static final String ENTRY_CACHE_TIMEOUT = "cacheTimeout";
  public static final String PERSIST_SERVERS_SETTINGS = "persistServersSettings";
  public static final String CONFIG_FILENAME = "ADTConfiguration";
  public static final String NAME = "name";
  public static final String MSG_CODE = "msgCode";
  private static final int DEFAULT_SESSION_TIMEOUT = 300000;
  private static final int DEFAULT_CACHE_TIMEOUT = 0;
  private static final boolean DEFAULT_PERSIST_SERVERS_SETTINGS = true;
  /**
   * These defaults hold until a load assigns the fields; they repeat the DEFAULT_ constants as
   * literals.
   */
  private static long m_sessionTimeout = 300000L;
  private static boolean m_persistServersSettings = true;
  private static long m_cacheTimeout = 0L;
  
  public ADTConfig()
    throws ADException
  {
    loadConfiguration();
  }
  
  public static synchronized ADTConfig getADTConfig()
    throws ADRuntimeException
  {
    if (m_adtConfig == null) {
      try
      {
        m_adtConfig = new ADTConfig();
      }
      catch (ADException e)
      {
        throw new ADRuntimeException(1, "Unable to load file ADTConfiguration", e);
      }
    }
    return m_adtConfig;
  }
  
  private void loadConfiguration()
    throws ADException
  {
    try
    {
      Element adtConfigurationRootElement = I3Util.getConfigXMLRootElement("ADTConfiguration");
      
      // Statics are assigned while the file is read, so if a later lookup throws, earlier values
      // and map entries stay changed even though the constructor fails.
      m_persistServersSettings = ConfigUtils.getBooleanValue(adtConfigurationRootElement, "persistServersSettings", true);
      
      Element discoveryElement = adtConfigurationRootElement.getChild("discovery");
      Element technologiesElement = discoveryElement.getChild("technologies");
      List<Element> technologyList = XMLUtility.getChildren(technologiesElement, "technology");
      for (int i = 0; i < technologyList.size(); i++)
      {
        Element technologElement = technologyList.get(i);
        // JDOM's getAttributeValue gives null for a missing attribute, and HashMap accepts null,
        // so such an entry is stored under a null key or value.
        String technologyName = technologElement.getAttributeValue("name");
        String technologyMsgCode = technologElement.getAttributeValue("msgCode");
        
        m_technologiesMsgCodes.put(technologyName, technologyMsgCode);
        m_msgCodesTechnologies.put(technologyMsgCode, technologyName);
      }
      m_sessionTimeout = ConfigUtils.getLongValue(discoveryElement, "sessionTimeout", 300000L);
      m_cacheTimeout = ConfigUtils.getLongValue(discoveryElement, "cacheTimeout", 0L);
    }
    catch (ConfigurationException e)
    {
      Object[] params = { "ADTConfiguration", "Error loading the file from I3, or the FileSystem" };
      ADLogger.focalLogger.log(Level.SEVERE, "1005005", params, e);
      throw new ADException("1005005", params, 8, e);
    }
  }
  
  /**
   * Returns the shared static map itself, so a caller's changes affect every instance and later
   * translations.
   */
  public Map<String, String> getTechnologiesMsgCodes()
  {
    return m_technologiesMsgCodes;
  }
  
  public Map<String, String> getMsgCodesTechnologies()
  {
    return m_msgCodesTechnologies;
  }
  
  /**
   * msgCodes must not be null; the result has the same length, with null for any code not in the
   * map, so a known code followed by an unknown one gives its name and then null.
   */
  public String[] translateMsgCodesToTechnology(String[] msgCodes)
  {
    String[] technologies = new String[msgCodes.length];
    for (int i = 0; i < msgCodes.length; i++) {
      technologies[i] = m_msgCodesTechnologies.get(msgCodes[i]);
    }
    return technologies;
  }
  
  public String translateMsgCodesToTechnology(String msgCode)
  {
    return m_msgCodesTechnologies.get(msgCode);
  }
  
  public long getSessionTimeout()
  {
    return m_sessionTimeout;
  }
  
  public long getCacheTimeout()
  {
    return m_cacheTimeout;
  }
  
  public boolean getPersistServersSettings()
  {
    return m_persistServersSettings;
  }
}
