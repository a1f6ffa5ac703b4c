/*
 * Resolves harvester settings by name in three steps: a process-wide cache, then the registry
 * under a fixed settings path with an XML backup file, then built-in defaults when the registry
 * read fails. Whatever is resolved is cached, so later lookups of the same name never go back to
 * the registry.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.Hashtable;

public class Config 
{
  
  public static final String TOTAL_DAYS_OF_OLD_ZIP_FILES = "old-zip-files-ttl-days";
  public static final String COMMUNICATION_DIRECT_TO_SEVER = "communication-direct-to-server";
  
  private static final String SETTINGS_PATH = "/registry/products/infrastructure/harvester/settings/";
  
  /**
   * Static, so every Config instance shares this cache. RequestDeleteOldZipFiles creates a new
   * Config on each call and still gets cached values.
   */
  private static Hashtable settings = new Hashtable();
  
  private final int UNABLE_TO_READ_HARVESTER_SETTINGS = 1001350;
  
  public String getSetting( String name ) throws PssInternalException
  {
    
    String ret;
    String regName;
    String backupFileName;
    
    ret = (String)settings.get( name );
    if( ret != null)
      return ret;
    
    regName = SETTINGS_PATH + name;
    // The backup path is relative to the working directory. For example, name
    // "old-zip-files-ttl-days" gives ./infra/harvester/settings/old-zip-files-ttl-days.xml.
    backupFileName = "./infra/harvester/settings/" + name + ".xml";
    
    try
    {
      ret = QuickRegistry.getValue( regName, backupFileName );
    }
    catch( InfraException e )
    {
      HarvesterLogger.logWarning( this.UNABLE_TO_READ_HARVESTER_SETTINGS, "error getting settings (" + regName + ") from registry", null, e );
      // A registry failure is logged as a warning, not rethrown. If the name has no default,
      // getDefaultResult throws and nothing is cached.
      ret = getDefaultResult( name );
    }
    
    settings.put( name, ret );
    
    return ret;
  }
  
  /**
   * built-in fallback values for settings that cannot be read from the registry
   */
  String getDefaultResult( String name ) throws PssInternalException
  { 
     if( name.equals( Config.TOTAL_DAYS_OF_OLD_ZIP_FILES ))
       return "1";
     
     if( name.equals( Config.COMMUNICATION_DIRECT_TO_SEVER ))
       return "false";
     
      
    // Every name other than the two above reaches this line. A new setting needs a matching
    // default here, or a registry failure for it surfaces as this error.
    throw new InfraException( null, "Error in setting internal default value for " + name + " setting. This setting attribute is Unknown." );
  }

}
