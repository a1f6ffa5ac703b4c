/*
 * Holds the auto-discovery tool's settings as one lazily created, process-wide object that can be
 * persisted with Java serialization. getInstance loads that object from the serialized file when
 * the file exists and persisting is enabled in ADTConfig. Otherwise it builds defaults from the
 * configured technologies and the support matrix's I3 versions. It then fills in I3 versions if
 * the object lacks them and copies the sudo choice into ADConfig. Callers read and change fields
 * through the accessors, server credentials pass through a ServersSettings object, and save writes
 * the whole object back to the same file.
 */
package com.sydalia.autodiscovery.gui;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.ADTConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.engine.ServersSettings;
import com.sydalia.autodiscovery.gui.settings.I3VersionSetting;
import com.sydalia.autodiscovery.gui.settings.Technology;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.shared.logger.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ADTSettings implements Serializable {
	public static enum InstanceConnectionType {SUDO, ROOT, EXISTING_LSOF};

	private static final String NONE = "None";
	/**
	 * Fixed so that saved files keep loading after the class changes; if this value changes,
	 * existing files fail to deserialize and getInstance falls back to defaults.
	 */
	private static final long serialVersionUID = -8757706734554814506L; 
	/**
	 * Static, so it is not serialized; it is assigned only by getInstance.
	 */
	private static ADTSettings m_adtSettings;	
	private static final String DISCOVERY_SETTINGS_SER_FILE_DIR = "./products/auto-discovery/data";
	private static final String DISCOVERY_SETTINGS_SER_FILE_NAME = "./products/auto-discovery/data/ADTSettings.sr";
	/**
	 * The stored range is returned only when m_useAllIPAddresses is false; the strings are never
	 * parsed or validated here.
	 */
	private static final String DEFAULT_START_IP_RANGE = "000.000.000.000";
	private static final String DEFAULT_END_IP_RANGE = "255.255.255.255";	;

	private boolean m_useInstanceConnections;
	private boolean m_checkNetwork;
	private boolean m_useAllIPAddresses;	
	private String m_startIPRange;
	private String m_endIPRange;
	private InstanceConnectionType m_instanceConnectionType;
	/**
	 * The lsof path and flag are set only through setUseExistingLsofPermissions or their own
	 * setters, and switching to SUDO or ROOT leaves them unchanged.
	 */
	private String m_lsofLocation = null;
	private boolean m_isLsofInPath = false;
	/**
	 * Keyed by message code, not by technology name.
	 */
	private Map<String, Technology> m_technologies;
	private ServersSettings m_serversSettings;
	/**
	 * Sorted by version string and, once initialised, includes the NONE entry.
	 */
	private Map<String, I3VersionSetting> m_i3Versions;
	TreeRootType m_rootType;
	
	public static enum TreeRootType  {SERVERS, TECHNOLOGIES};
	
	/**
	 * Synchronized so that only one object is created. The steps run in a fixed order: create or
	 * load, fill in missing fields, then push the sudo choice to ADConfig. Later calls return the
	 * same object without rereading the file or reapplying the sudo choice.
	 */
	public static synchronized ADTSettings getInstance() {
		if (m_adtSettings == null) {
			m_adtSettings = createADTSettings();
			m_adtSettings.initNewObjects();
			m_adtSettings.overrideDefaultADSettings();
		}
		
		return m_adtSettings;
	}
	
	/**
	 * Runs only from the first getInstance call, so a later setUseSudoPermissions does not change
	 * ADConfig through this class.
	 */
	private void overrideDefaultADSettings() {
		ADConfig config = ADConfig.getADConfig();
		if (m_instanceConnectionType == InstanceConnectionType.SUDO) {
			config.setUseSudo(true);
		} else {
			config.setUseSudo(false);
		}
	}
	
	/**
	 * Runs only when no saved object is loaded; a deserialized object keeps its saved fields, so
	 * technologies added to the config later do not appear in it.
	 */
	private ADTSettings() {
		m_checkNetwork = true;
		m_useInstanceConnections = false;
		m_instanceConnectionType = InstanceConnectionType.ROOT;
		m_useAllIPAddresses = true;
		m_startIPRange = DEFAULT_START_IP_RANGE;
		m_endIPRange = DEFAULT_END_IP_RANGE;
	
		m_technologies = new HashMap<String, Technology>();
		Map<String, String> technologiesMap = ADTConfig.getADTConfig().getTechnologiesMsgCodes();	
		// The TreeMap copy visits technology names in sorted order. Each name becomes a selected
		// Technology keyed by its message code, so if two names share a code, the later name wins.
		TreeMap<String, String> technologies = new TreeMap<String, String>(technologiesMap);
		Iterator<Map.Entry<String, String>> iter = technologies.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String technologyName = entry.getKey();
			String msgCode = entry.getValue();
			Technology technology = new Technology(msgCode, technologyName, true);
			m_technologies.put(msgCode, technology);
		}
	
		initI3Versions();							
		m_rootType = TreeRootType.SERVERS;
		// Uses the object returned by ServersSettings.getInstance() rather than building its own.
		m_serversSettings = ServersSettings.getInstance();		
	}
	
	/**
	 * Selection follows the order of the DAO's list, not the TreeMap order. For example, versions
	 * [B, A] give B selected and A and NONE unselected, while an empty list gives only NONE,
	 * selected. If getI3Versions throws, the error is logged and the map stays empty.
	 */
	private void initI3Versions(){
		m_i3Versions = new TreeMap<String, I3VersionSetting>();
		SupportMatrixDAO smd = AbstractADDAOFactory.getInstance().getSupportMatrixDAO();		
		try {
			// only the first version is selected; "None" is selected if there are no versions
			boolean isSelected = true;
			List<String> versions = smd.getI3Versions();			
			Iterator<String> iter = versions.iterator();
			while (iter.hasNext()) {
				String version = iter.next();			
				I3VersionSetting versionSetting = new I3VersionSetting(version, isSelected);
				m_i3Versions.put(version, versionSetting);
				if (isSelected) {
					isSelected = false;
				}
			}
			String noneSelected =  NONE;
			I3VersionSetting versionSetting = new I3VersionSetting(noneSelected, isSelected);			
			m_i3Versions.put(noneSelected, versionSetting);
		} catch (ADException e) {
			ADLogger.ADTLogger.log(Level.SEVERE, "1006533", e);
		}
	}
	
	
	private static ADTSettings createADTSettings() {
		ADTSettings rcADTSettings = null;
		
		// Both conditions must hold. If reading fails with ClassNotFoundException or IOException,
		// the error is logged and a new default object is built instead.
		if (new File(DISCOVERY_SETTINGS_SER_FILE_NAME).exists() &&  ADTConfig.getADTConfig().getPersistServersSettings() ) {
			FileInputStream fileIn = null;
			ObjectInputStream objIn = null;
			try {
				fileIn = new FileInputStream(DISCOVERY_SETTINGS_SER_FILE_NAME);
				objIn = new ObjectInputStream(fileIn);
				rcADTSettings = (ADTSettings)objIn.readObject();
			} catch (ClassNotFoundException cnfex) {
				ADLogger.ADTLogger.log(Level.SEVERE, "1005159", new Object[]{DISCOVERY_SETTINGS_SER_FILE_NAME, cnfex.getCause()}, cnfex);
			} catch (IOException ioex) {
				ADLogger.ADTLogger.log(Level.SEVERE, "1005159", new Object[]{DISCOVERY_SETTINGS_SER_FILE_NAME, ioex.getCause()}, ioex);
			} finally {
				if (objIn != null) { 
					try {
						objIn.close();
					} catch (IOException ioex) {}
				}
				
				if (fileIn != null) { 
					try {
						fileIn.close();
					} catch (IOException ioex) {}
				}  
			}		 			
		}
		
		if (rcADTSettings == null) {
			rcADTSettings = new ADTSettings();
		}
		
		return rcADTSettings;	
	}
	
	/**
	 * Only a deserialized object can reach this with a null map; a newly constructed object
	 * already has one.
	 */
	private void initNewObjects() {
		if (m_i3Versions == null) {			
			initI3Versions();
		}
	}
	
	/**
	 * Returns the message codes of the selected technologies in HashMap iteration order, which is
	 * unspecified, or an empty array when none are selected.
	 */
	public String[] getSelectedTechnologies() {
		List<Technology> clonedTechnologies = new ArrayList<Technology>(m_technologies.values());
		
		List<String> rcList = new ArrayList<String>();
		Iterator<Technology> iter = clonedTechnologies.iterator();
		while (iter.hasNext()) {
			Technology technology = iter.next();
			if (technology.isSelected()) {
				rcList.add(technology.getMsgCode());				
			}			
		}
		
		String[] rcTechnologies = new String[rcList.size()];
		rcTechnologies = rcList.toArray(rcTechnologies);	
		return rcTechnologies;
	}
	
	public Map<String, I3VersionSetting> getI3Versions() {
		return m_i3Versions;
	}
	
	/**
	 * Unknown names are ignored, and other versions are not deselected, so a caller must clear the
	 * previous choice itself to keep a single version selected.
	 */
	public void setSelectedI3Version(String versionName, boolean isSelected) {
		I3VersionSetting setting = m_i3Versions.get(versionName);
		if (setting != null) {
			setting.setSelected(isSelected);
		}
	}
	
	/**
	 * Returns the display name of the first selected entry in key order and maps the NONE entry to
	 * null. For example, if A is unselected and NONE is selected, the result is null; if nothing
	 * is selected, it is also null.
	 */
	public String getSelectedI3Version() {
		String rc = null;
		
		Collection<I3VersionSetting> c = m_i3Versions.values();
		if (c != null) {
			Iterator<I3VersionSetting> iter = c.iterator();
			while (iter.hasNext()) {
				I3VersionSetting versionSetting = iter.next();
				if (versionSetting.isSelected()) {
					rc = versionSetting.getDisplayName();
					break;
				}
			}
			
			if (NONE.equals(rc)) {
				rc = null;
			}
			
			return rc;
		}
		
		return rc;		
	}
	
	public boolean isCheckNetwork() {
		return m_checkNetwork;
	}

	
	public void setCheckNetwork(boolean checkNetwork) {
		m_checkNetwork = checkNetwork;
	}

	
	/**
	 * Returns null while all addresses are used. The stored value is kept, so it comes back when
	 * that flag is cleared.
	 */
	public String getEndIPRange() {
		String rc = null;
		if (!isUseAllIPAddresses()) {
			rc = m_endIPRange;
		}
		
		return rc;
	}

	
	public void setEndIPRange(String endIPRange) {
		m_endIPRange = endIPRange;
	}

	
	public String getStartIPRange() {
		String rc = null;
		if (!isUseAllIPAddresses()) {
			rc = m_startIPRange;
		}
		
		return rc;		
	}

	public void setStartIPRange(String startIPRange) {
		m_startIPRange = startIPRange;
	}


	public Map<String, Technology> getTechnologies() {
		return m_technologies;
	}
	
	/**
	 * Looks the technology up by message code; an unknown code is ignored.
	 */
	public void setSelectedTechnolog(String msgCode, boolean isSelected) {
		Technology technology = m_technologies.get(msgCode);
		if (technology != null) {
			technology.setSelected(isSelected);
		}
	}

	
	public boolean isUseInstanceConnections() {
		return m_useInstanceConnections;
	}


	public void setUseInstanceConnections(boolean useInstanceConnections) {
		m_useInstanceConnections = useInstanceConnections;
	}


	public boolean isUseAllIPAddresses() {
		return m_useAllIPAddresses;
	}

	
	public void setUseAllIPAddresses(boolean useAllIPAddresses) {
		m_useAllIPAddresses = useAllIPAddresses;
	}

	public boolean isUseSudoPermissions() {
		return (m_instanceConnectionType == InstanceConnectionType.SUDO);
	}
	
	public boolean isUseRootPermissions() {
		return (m_instanceConnectionType == InstanceConnectionType.ROOT);
	}
	
	public boolean isUseExistingLsofPermissions() {
		return (m_instanceConnectionType == InstanceConnectionType.EXISTING_LSOF);
	}
	
	public void setUseSudoPermissions() {
		m_instanceConnectionType = InstanceConnectionType.SUDO;	
	}
	
	public void setUseRootPermissions() {
		m_instanceConnectionType = InstanceConnectionType.ROOT;	
	}
	
	/**
	 * Sets the connection type together with how lsof is found, whether on the path or at a given
	 * location.
	 */
	public void setUseExistingLsofPermissions(boolean runFromPath, String lsofLocation) {
		m_instanceConnectionType = InstanceConnectionType.EXISTING_LSOF;
		setIsLsofinPath(runFromPath);
		m_lsofLocation = lsofLocation;
	}
	
	public void setIsLsofinPath(boolean isLsofInPath) {
		m_isLsofInPath = isLsofInPath;
	}
	
	public void setLsofLocation(String location) {
		m_lsofLocation = location;
	}
	
	public boolean isLsofInPath() {
		return m_isLsofInPath;
	}
	
	public String getLsofLocation() {
		return m_lsofLocation;
	}
	
	/**
	 * Each ServerSettings is cloned, so changes the caller makes do not reach the stored objects.
	 * An entry whose clone fails is logged and left out, so the result can be shorter than the
	 * source list.
	 */
	public List<ServerSettings> getClonedServersSettingsList() {
		List<ServerSettings> serversSettingsList = m_serversSettings.getClonedServersCredentials();
		List<ServerSettings> iterList = new ArrayList<ServerSettings>(serversSettingsList);
		
		List<ServerSettings> rcList = new ArrayList<ServerSettings>();
		Iterator<ServerSettings> iter = iterList.iterator();
		while (iter.hasNext()) {
			ServerSettings serverSettings = iter.next();
			try {
				rcList.add((ServerSettings)serverSettings.clone());
			} catch (CloneNotSupportedException e) {
				ADLogger.ADTLogger.log(Level.SEVERE, "1006522", new Object[] {serverSettings.getHostName() }, e);
			}
		}
		
		return rcList;
	}
	
	
	/**
	 * Passes the list on to ServersSettings.updateServersSettings.
	 */
	public void setServersSettingsList(List<ServerSettings> serversSettingsList) {
		m_serversSettings.updateServersSettings(serversSettingsList);		
	}
	
	/**
	 * Does nothing when persistence is disabled, which matches createADTSettings, since it loads
	 * only when the same flag is set.
	 */
	public void save() {
		if (ADTConfig.getADTConfig().getPersistServersSettings() ) {
			writeToFile();
		} 		
	}
	
	/**
	 * Creates the directory first; createNewFile does nothing if the file already exists, and
	 * FileOutputStream then truncates it. Write errors are logged and not thrown, and errors while
	 * closing are ignored.
	 */
	private void writeToFile() {
		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;		
		try {
			createSerFolder();
			File newFile = new File(DISCOVERY_SETTINGS_SER_FILE_NAME);
			newFile.createNewFile();
			fileOut = new FileOutputStream(newFile);
			objOut = new ObjectOutputStream(fileOut);
			objOut.writeObject(this);
		} catch (FileNotFoundException e) {
			ADLogger.ADTLogger.log(Level.SEVERE, "1005160", new Object[]{DISCOVERY_SETTINGS_SER_FILE_NAME, e.getCause()}, e);
		} catch (IOException e) {
			ADLogger.ADTLogger.log(Level.SEVERE, "1005160", new Object[]{DISCOVERY_SETTINGS_SER_FILE_NAME, e.getCause()}, e);
		} finally {
			try {
				if (objOut != null) {
					objOut.close();
				}
				
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e2) { }
		}
	}
	

	/**
	 * The relative path is resolved against the process's working directory.
	 */
	private void createSerFolder() {
		if (!new File(DISCOVERY_SETTINGS_SER_FILE_DIR).exists()) {
			FileUtils.createFolder(DISCOVERY_SETTINGS_SER_FILE_DIR);
		}
	}
	

	/**
	 * Defaults to SERVERS for a newly built object; a loaded object keeps its saved value.
	 */
	public TreeRootType getRootType() {
		return m_rootType;
	}


	public void setRootType(TreeRootType rootType) {
		m_rootType = rootType;
	}
}
