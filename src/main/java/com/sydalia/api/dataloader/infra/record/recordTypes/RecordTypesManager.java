package com.sydalia.api.dataloader.infra.record.recordTypes;

import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keep parameters for each record profile
 */

public class RecordTypesManager implements Configurable {

	/**
	 * Keyed by record type name. The first declaration of a name is kept, and later duplicates are
	 * only logged.
	 */
	protected HashMap<String, RecordTypeSettings> recordTypesSettingHash;

	protected RecordTypeSettings singleRecordTypeSetting;

	/**
	 * Counts the distinct record types stored. When it is exactly 1, lookups skip the map and use
	 * singleRecordTypeSetting.
	 */
	protected int recordTypesCounter;

	private static final String RECORD_MANAGER = "record-manager";

	/**
	 * the default constructor
	 */
	public RecordTypesManager() {
		this.recordTypesSettingHash = new HashMap<String, RecordTypeSettings>();
	}

	/**
	 * returns if the given name is a configured record type.
	 * 
	 * @param name
	 *            the record type name
	 * @return true if a record type with this name is configured.
	 */
	public boolean isRecord(String name) {
		// With a single type, the name is compared against that type instead of looked up in the
		// map.
		if (this.recordTypesCounter == 1) {
			return this.singleRecordTypeSetting.getRecordType().equals(name);
		}
		return recordTypesSettingHash.containsKey(name);
	}

	/**
	 * returns record settings
	 * 
	 * @param recordName
	 *            the record type name
	 * @return the settings, or null if none fits.
	 */
	public RecordTypeSettings getRecordTypeSetting(String recordName) {
		// With a single type, its settings are returned for any name, including null or a name
		// that does not match.
		if (recordTypesCounter == 1) {
			if (Logger.isLoggerLevelEnabled(Logger.FINEST))
				Logger.finest("One record type exists, using it", null);
			return this.singleRecordTypeSetting;
		}
		// Here the count is 0 or more than 1. With more than one type, a record with no type gets
		// null. Otherwise null is looked up as the empty key.
		if (recordName == null) {
			recordName = "";
			if (recordTypesCounter > 1) {
				if (Logger.isLoggerLevelEnabled(Logger.FINEST))
					Logger.finest("More then one record type defined but the concerete record has no type.", null);
				return null;
			}
		}
		return recordTypesSettingHash.get(recordName);
	}

	/**
	 * returns the settings of the single record type, if only one is configured.
	 * 
	 * @return the settings.
	 */
	public RecordTypeSettings getRecordTypeSetting() {
		return this.singleRecordTypeSetting;
	}

	/**
	 * initialization routine for all the record managers. Read from
	 * configuration files. the profiles are set and initialized.
	 * 
	 * @param configuration
	 *            conf object which constructed by the configuration parser.
	 */
	public void init(Conf configuration) {
		RecordTypeSettings currentRecordTypeSettings;

		this.recordTypesCounter = 0;
		Iterator<Conf> confIterator = configuration.getConfs(RECORD_MANAGER);

		currentRecordTypeSettings = null;

		while (confIterator.hasNext()) {
			Conf recordManagerConf = confIterator.next();

			currentRecordTypeSettings = (RecordTypeSettings) InstanceFactory.newInstance(recordManagerConf);
			if (recordTypesSettingHash.containsKey(currentRecordTypeSettings.getRecordType()) == false) {
				recordTypesSettingHash.put(currentRecordTypeSettings.getRecordType(), currentRecordTypeSettings);
				this.recordTypesCounter++;
			} else {
				if (Logger.isLoggerLevelEnabled(Logger.FINEST))
					Logger.finest("Record type " + currentRecordTypeSettings.getRecordType()
							+ " was declared more then once in configuration file", null);
			}
		}

		// Set only when exactly one distinct type was counted. Otherwise it stays as it was.
		if (this.recordTypesCounter == 1) {
			this.singleRecordTypeSetting = recordTypesSettingHash.get(currentRecordTypeSettings.getRecordType());
		}

	}

	/**
	 * subscribe all the record managers infra components.
	 * 
	 * @param tm
	 *            topic manager.
	 */
	public void subscribe(TopicMgr tm) {
		// With one type that has a step manager, only that one is subscribed. Otherwise every
		// stored type is walked, skipping those without a step manager.
		if (this.recordTypesCounter == 1 && this.singleRecordTypeSetting.getStepManager() != null) {
			this.singleRecordTypeSetting.getStepManager().subscribe(tm);
		} else {
			Collection<RecordTypeSettings> recordTypesSettingValues = this.recordTypesSettingHash.values();
			for (Iterator<RecordTypeSettings> iter = recordTypesSettingValues.iterator(); iter.hasNext();) {
				RecordTypeSettings recordTypeSettings = iter.next();
				if (recordTypeSettings.getStepManager() != null)
					recordTypeSettings.getStepManager().subscribe(tm);
			}

		}
	}

	/**
	 * initialization routine for all the record managers.
	 */
	public void initBeforeFileProcess() {
		// Always walks the map, even when only one type is configured.
		for (Iterator<RecordTypeSettings> iter = this.recordTypesSettingHash.values().iterator(); iter.hasNext();) {
			RecordTypeSettings recordTypeSettings = iter.next();
			recordTypeSettings.initBeforeFileProcess();
		}
	}

}
