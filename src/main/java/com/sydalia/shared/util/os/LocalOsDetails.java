/*
 * Chooses an OS flavor once, at construction, from the os.name system property. A lower-cased name
 * containing "window" gives the Windows flavor, and every other name gives the Unix flavor. The
 * extension, separator, newline and script-comment getters all delegate to that stored flavor.
 * getOsType instead builds a new OsType through FactoryOsType on every call.
 */
package com.sydalia.shared.util.os;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class LocalOsDetails {

	private OsFlavor m_flavor;
	
	public LocalOsDetails(){
		// For example, "Windows Server" lower-cases to a string containing "window", while "Linux"
		// does not, so it gets the Unix flavor.
		if (EnhancedString.lower(System.getProperty("os.name")).indexOf("window") == -1){
			m_flavor = new OsFlavorUnix();
		} else {
			m_flavor = new OsFlavorWindows();
		}
	}
	
	public boolean isWindowsMachine(){
		return ( m_flavor instanceof OsFlavorWindows );
	}

	public boolean isUnixMachine(){
		return ( m_flavor instanceof OsFlavorUnix );
	}

	public String getScriptExtension(){
		return m_flavor.getScriptExtension();
	}

	public String getBinaryExtension(){
		return m_flavor.getBinaryExtension();
	}

	public String getPathSeparator(){
		return m_flavor.getPathSeparator(); 
	}

	public OsFlavor getOsFlavor(){
		return m_flavor; 
	}

	public OsType getOsType() throws PssInternalException{
		return new FactoryOsType().produceByJavaProperty();
	}

	public String getNewLine(){
		return m_flavor.getNewLine();
	}

	public String getJarsSeparator(){
		return m_flavor.getJarsSeparator();
	}

	public String getScriptComment(){
		return m_flavor.getScriptComment();
	}
	
}
