/*
 * Holds the working state of one generic detector run: global properties, instances detected per
 * server, and a cursor over the target host's instances. Commands feed their CommandOutput into
 * update, and getProperty reads through the cursor's instance first, then the globals.
 * updateDetectorParams must come first, because the target host name decides which instance array
 * the cursor, counts and per-index updates use. updateDetectorResponse then merges instances with
 * InstancesAggregator, strips temporary "_" properties, and emits the instances plus a server
 * built from the remaining globals.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Property;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context {
	/**
	 * Names starting with this prefix are working values only: updateDetectorResponse strips them
	 * from every instance and from the globals before anything is emitted.
	 */
	public final static String TEMP_PROPERTY_PREFIX = "_";

	/**
	 * Kept as a temporary global so commands can read the host name through getProperty, yet it
	 * never reaches the emitted server.
	 */
	public final static String TARGET_SERVER_NAME_PROPERTY = TEMP_PROPERTY_PREFIX + "targetServerName";

	/**
	 * Fallback for getProperty; whatever is left here after temporary names are removed becomes
	 * the server's properties.
	 */
	private Map <String, String> m_globalProperties = new HashMap<>();
	/**
	 * Index into the target host's instance array; -1 means no current instance, and then updates
	 * and removals apply to the globals instead.
	 */
	private int m_currInstanceIndex = -1;
	/**
	 * Held apart from the globals and stamped onto each instance added after it is set, so it must
	 * arrive before the instances it describes.
	 */
	private String m_currProductName = null;
	// server name -> instances
	private LinkedHashMap <String, Instance[]> m_serversInstances = new LinkedHashMap<>();

	/**
	 * Null when the flows define no primary keys; handed to InstancesAggregator when the response
	 * is built.
	 */
	private Map<String, String[]> m_instancesPrimaryKeys;
	private String m_targetHostName;

	public Context() {
	}

	/**
	 * The current instance's value wins; the global value is used only when the instance has none,
	 * and null means neither has it.
	 */
	public String getProperty(String propertyName) {
		String propertyValue = null;
		if (hasCurrentInstance()) {
			propertyValue = getCurrInstanceProperty(propertyName);
		}
		if (propertyValue == null) {
			propertyValue = getGlobalProperty(propertyName);
		}
		return propertyValue;
	}

	public boolean hasProperty(String propertyName) {
		return (getProperty(propertyName) != null);
	}

	/**
	 * Only the host name is kept; the input argument is not stored.
	 */
	public void updateDetectorParams(String targetHostName,String input){
		m_targetHostName = targetHostName;
		m_globalProperties.put(TARGET_SERVER_NAME_PROPERTY, targetHostName);
	}

	public int getNumOfInstances() {
		Instance[] targetHostInstances = getTargetHostInstances();
		return targetHostInstances.length;
	}

	/**
	 * A host with no detected instances yields an empty array, so counts are 0 and nextInstance
	 * returns false.
	 */
	private Instance[] getTargetHostInstances() {
		Instance[] targetHostInstances = m_serversInstances.get(m_targetHostName);
		if (targetHostInstances == null) {
			targetHostInstances = new Instance[]{};
		}
		return targetHostInstances;
	}

	/**
	 * With 2 instances the cursor moves -1 to 0 (true), 0 to 1 (true), then stays at 1 (false); it
	 * does not rewind by itself.
	 */
	public boolean nextInstance() {
		boolean hasNextInstance;
		Instance[] targetHostInstances = getTargetHostInstances();
		if (m_currInstanceIndex + 1 < targetHostInstances.length) {
			hasNextInstance = true;
			m_currInstanceIndex++;
		} else {
			hasNextInstance = false;
		}
		return hasNextInstance;
	}

	/**
	 * Needed before walking the instances again, and to send later updates back to the globals.
	 */
	public void resetInstanceCursor() {
		m_currInstanceIndex = -1;
	}

	/**
	 * Globals are applied first, so a productName in them is set before instances from the same
	 * output are stamped with it.
	 */
	public void update(CommandOutput commandOutput) {
		if (commandOutput == null) {
			return;
		}

		Map <String, String> globalProperties = commandOutput.getGlobalProperties();
		if (globalProperties != null) {
			addGlobalProperties(globalProperties);
		}

		Map <String, String> currInstanceProperties = commandOutput.getCurrInstanceProperties();
		if (currInstanceProperties != null) {
			// Without a cursor, per-instance output is folded into the globals under the same
			// override rules.
			if (!hasCurrentInstance()) {
				updateGlobalProperties(currInstanceProperties, commandOutput.getOutputPropertiesMetaData());
			} else {
				Instance currInstance = getCurrInstance();
				updateInstanceProperties(currInstance, currInstanceProperties, commandOutput.getOutputPropertiesMetaData());
			}
		}

		Map <String, String>[] instancesProperties = commandOutput.getInstancesProperties();
		if (instancesProperties != null) {
			updateInstancesProperties(instancesProperties, commandOutput.getOutputPropertiesMetaData());
		}

		Map <String, List<Instance>> detectedInstances = commandOutput.getInstances();
		if (detectedInstances != null) {
			addInstances(detectedInstances);
		}
	}

	/**
	 * Unlike addGlobalProperties, an existing value survives unless the metadata allows
	 * overriding; every property name is expected to have metadata.
	 */
	private void updateGlobalProperties(Map <String, String> properties, OutputPropertiesMetaData outputPropertiesMetaData) {
		Iterator <Map.Entry <String, String>> propertiesIterator = properties.entrySet().iterator();
		while (propertiesIterator.hasNext()) {
			Map.Entry <String, String> currEntry = propertiesIterator.next();
			String currPropertyName = currEntry.getKey();
			String currPropertyValue = currEntry.getValue();
			OutputPropertyMetaData currOutputPropertyMetaData = outputPropertiesMetaData.getMetaData(currPropertyName);
			boolean currOverrideExisting = currOutputPropertyMetaData.getOverrideExistingProperty();
			if (!currOverrideExisting) {
				if (m_globalProperties.containsKey(currPropertyName)) {
					continue;
				}
			}
			setGlobalProperty(currPropertyName, currPropertyValue);
		}
	}

	/**
	 * Same override rule as for globals, but checked against the instance's own properties.
	 */
	private void updateInstanceProperties(Instance instance, Map <String, String> newInstanceProperties, OutputPropertiesMetaData outputPropertiesMetaData) {
		Iterator <Map.Entry <String, String>> newPropertiesIterator = newInstanceProperties.entrySet().iterator();
		while (newPropertiesIterator.hasNext()) {
			Map.Entry <String, String> currEntry = newPropertiesIterator.next();
			String currPropertyName = currEntry.getKey();
			String currPropertyValue = currEntry.getValue();
			OutputPropertyMetaData currOutputPropertyMetaData = outputPropertiesMetaData.getMetaData(currPropertyName);
			boolean currOverrideExisting = currOutputPropertyMetaData.getOverrideExistingProperty();
			if (!currOverrideExisting) {
				if (instance.hasProperty(currPropertyName)) {
					continue;
				}
			}
			instance.setProperty(currPropertyName, currPropertyValue);
		}
	}

	/**
	 * The i-th map goes to the i-th instance of the target host, so the host must have at least as
	 * many instances as there are maps.
	 */
	private void updateInstancesProperties(Map <String, String>[] instancesProperties, OutputPropertiesMetaData outputPropertiesMetaData) {
		Instance[] targetHostInstances = getTargetHostInstances();
		for (int i = 0; i < instancesProperties.length; i++) {
			Instance currInstance = targetHostInstances[i];
			Map <String, String> currInstanceNewProperties = instancesProperties[i];
			updateInstanceProperties(currInstance, currInstanceNewProperties, outputPropertiesMetaData);
		}
	}

	/**
	 * @param instances	hostName -> list of instances
	 */
	private void addInstances(Map <String, List<Instance>> instances) {
		// Appends rather than replaces: 2 existing instances plus 3 new ones give an array of 5,
		// with the new ones at indices 2 to 4.
		Iterator <Map.Entry <String, List<Instance>>> instancesIterator = instances.entrySet().iterator();
		while (instancesIterator.hasNext()) {
			Map.Entry <String, List<Instance>> currEntry = instancesIterator.next();
			String currHostName = currEntry.getKey();
			List<Instance> currInstances = currEntry.getValue();

			Instance[] currExistingInstances = m_serversInstances.get(currHostName);
			if (currExistingInstances == null) {
				currExistingInstances = new Instance[]{};
			}
			int numOfNewInstances = currInstances.size();
			int numOfMergedInstances = numOfNewInstances + currExistingInstances.length;
			Instance[] currMergedInstances = new Instance[numOfMergedInstances];
			System.arraycopy(currExistingInstances, 0, currMergedInstances, 0, currExistingInstances.length);

			for (int i = 0; i < numOfNewInstances; i++) {
				Instance currNewInstance = currInstances.get(i);
				// Only newly added instances are stamped; earlier instances keep the product name
				// they got when added.
				setInstanceProductName(currNewInstance);
				currMergedInstances[currExistingInstances.length + i] = currNewInstance;
			}
			m_serversInstances.put(currHostName, currMergedInstances);
		}
	}

	private void setInstanceProductName(Instance instance) {
		instance.setProperty("productName", m_currProductName);
	}

	private String getGlobalProperty(String propertyName) {
		return m_globalProperties.get(propertyName);
	}

	private String getCurrInstanceProperty(String propertyName) {
		Instance currInstance = getCurrInstance();
		return currInstance.getProperty(propertyName);
	}

	/**
	 * productName is diverted to m_currProductName and never stored as a global.
	 */
	private void setGlobalProperty(String propertyName, String value) {
		if (propertyName.equals("productName")) {
			m_currProductName = value;
		} else {
			m_globalProperties.put(propertyName, value);
		}
	}

	/**
	 * Removes productName from the caller's map itself, then copies the rest in, overwriting
	 * existing globals unconditionally.
	 */
	private void addGlobalProperties(Map <String, String> globalProperties) {
		String productName = globalProperties.get("productName");
		if (productName != null){
			globalProperties.remove("productName");
			m_currProductName = productName;
		}
		m_globalProperties.putAll(globalProperties);
	}

	private void removeGlobalProperties(String[] globalProperties){
		for (int i = 0; i < globalProperties.length; i++) {
			m_globalProperties.remove(globalProperties[i]);
		}
	}

	/**
	 * Aggregation replaces the whole server-to-instances map before instances are emitted; this is
	 * skipped when nothing was detected.
	 */
	public void updateDetectorResponse(DetectorResponse detectorResponse) {
		if (m_serversInstances.size() > 0) {
			InstancesAggregator instancesAggregator = new InstancesAggregator(m_instancesPrimaryKeys);
			m_serversInstances = instancesAggregator.aggregateInstances(m_serversInstances);

			Iterator<Instance[]> instancesIterator = m_serversInstances.values().iterator();
			while (instancesIterator.hasNext()){
				Instance[] currServerInstances = instancesIterator.next();
				for (int i = 0; i < currServerInstances.length; i++) {
					Instance currInstance = currServerInstances[i];
					removeInstanceTempProperties(currInstance);
					detectorResponse.addInstance(currInstance);					
				}
			}
		}

		// add the server with the remaining global properties
		removeGlobalTempProperties();
		// A server is emitted only if some non-temporary global remains; its name is the target
		// host and its status is FULL.
		if (!m_globalProperties.isEmpty()) {
			Server server = new Server(m_targetHostName, TopologyEntity.DiscoveryStatus.FULL);
			Iterator<Map.Entry<String,String>> globalPropertiesIterator = m_globalProperties.entrySet().iterator();
			while (globalPropertiesIterator.hasNext()) {
				Map.Entry<String, String> currPropertyEntry = globalPropertiesIterator.next();	    
				server.setServerProperty(currPropertyEntry.getKey(), currPropertyEntry.getValue());
			}
			detectorResponse.addServer(server);
		}
	}

	/**
	 * An empty map is stored as null, so the aggregator gets null when the flows define no primary
	 * keys.
	 */
	public void setInstancesPrimaryKeys(
			Map<String, String[]> instancesPrimaryKeys) {
		if (instancesPrimaryKeys.size() > 0) {
			m_instancesPrimaryKeys = instancesPrimaryKeys;
		} else {
			m_instancesPrimaryKeys = null;
		}
	}

	private void removeInstanceTempProperties(Instance instance) {
		// Iterates over a copy so removing properties from the instance does not disturb the
		// iteration.
		for (Iterator<Property> iter = new HashSet<Property>(instance.getAdProperties()).iterator(); iter.hasNext();) {
			Property property = iter.next();
			if (property.getName().startsWith(TEMP_PROPERTY_PREFIX)) {
				instance.removeProperty(property);
			}
		}		
	}
	
	private void removeGlobalTempProperties() {
		Iterator<String> propertyNamesIterator = m_globalProperties.keySet().iterator();
		while (propertyNamesIterator.hasNext()) {
			String currPropertyName = propertyNamesIterator.next();
			if (currPropertyName.startsWith(TEMP_PROPERTY_PREFIX)) {
				// Removing through the iterator is what allows deleting from the map while walking
				// its keys.
				propertyNamesIterator.remove();
			}
		}
	}

	/**
	 * Targets the current instance when the cursor is set, otherwise the global properties.
	 */
	public void removeLocalProperties(String[] localProperties){
		if (hasCurrentInstance()) {
			Instance currInstance = getCurrInstance();
			for (int i = 0; i < localProperties.length; i++) {
				currInstance.removePropertyByName(localProperties[i]);
			}
		} else {
			removeGlobalProperties(localProperties);
		}
	}

	/**
	 * Throws when no cursor is set; callers either check hasCurrentInstance first or expect the
	 * exception.
	 */
	private Instance getCurrInstance(){
		if (m_currInstanceIndex == -1) {
			throw new GenericDetectorRuntimeException(3, "No current instance");
		} else {
			Instance[] targetHostInstances = getTargetHostInstances();
			return targetHostInstances[m_currInstanceIndex];
		}
	}

	private boolean hasCurrentInstance() {
		return (m_currInstanceIndex != -1);
	}

	public int getCurrInstanceIndex() {
		return m_currInstanceIndex;
	}
}
