/*
 * Holds a map of instance records keyed by instance, which a subclass's intrnalInit builds from a
 * configuration, and mirrors it to an optional backup file using Java serialization. init creates
 * the prototype record, keeps the backup file name and stores a copy of the configuration in
 * tempConf. tempConf stays non-null until intrnalInit succeeds, so each accessor calls
 * initIfNeeded and retries the build. If the build fails while no map is held yet, the map is read
 * back from the backup file. setInstanceRecords installs a new map and rewrites that file.
 */
package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractInstanceConf implements InstanceConf {

	/**
	 * Data Structure: Map
	 */
	private HashMap<Object, Record> instanceRecordMap = null;

	/**
	 * Type of record
	 */
	protected Record instanceRec;

	protected Conf tempConf;

	protected String backupFileName;


	/**
	 * @see com.sydalia.api.dataloader.utilities.InstanceConf#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public final void init(Conf configuration) throws Exception 
	{
		instanceRec = (Record) InstanceFactory.newInstance(configuration.getConf("record"));
		backupFileName = configuration.getString("backup-file", null);
		// This pending copy is what initIfNeeded retries against, and it is cleared only after a
		// successful intrnalInit.
		tempConf = new Conf(configuration);
		// This fails only when intrnalInit threw and the backup file could not be loaded either.
		if (!initIfNeeded())
		{
			Logger.severe("9010180");
			throw new ConfigurationException("Failed to read instances configuration from settings and from backup file.");
		}			
	}

	/**
	 * @return true if the conf was (re)initialized, false - otherwise.
	 */
	protected boolean initIfNeeded() 
	{
		boolean isInit = false;
		if (tempConf != null)
		{
			try
			{
				intrnalInit(tempConf);
				tempConf = null;
				isInit = true;
			}
			catch(Throwable t)
			{
				// The backup is read only when no map exists yet. After an earlier success, a
				// failed retry keeps the current map and returns false.
				if (instanceRecordMap == null)
					isInit = loadState();
			}
		}
		return isInit;
	}
	
	/**
	 * @see com.sydalia.api.dataloader.utilities.InstanceConf#getAllRecords()
	 */
	public Collection<Record> getAllRecords() 
	{
		initIfNeeded();
		return instanceRecordMap.values();
	}

	/**
	 * @see com.sydalia.api.dataloader.utilities.InstanceConf#getRecord(java.lang.Long)
	 */
	public ReadOnlyRecord getRecord(Long instance) 
	{
		Record instRec = null;
		initIfNeeded();
		if (instanceRecordMap != null)
		{
			instRec = instanceRecordMap.get(instance);
			if (instRec == null)
			{
				// On a miss, this retries the pending build, so the second lookup can succeed only
				// if that retry replaced the map.
				if (isForcedChangedConf())
					instRec = instanceRecordMap.get(instance);
				if (instRec == null)
					Logger.warning("9010178", instance);
			}
		}
		return instRec;
	}

	/**
	 * @see com.sydalia.api.dataloader.utilities.Changeable#isChangedConf()
	 */
	public boolean isChangedConf() 
	{
		// Returns true only on the call that actually rebuilt the map, from the configuration or
		// from the backup.
		return initIfNeeded();
	}

	/**
	 * @see com.sydalia.api.dataloader.utilities.Changeable#isForcedChangedConf()
	 */
	public boolean isForcedChangedConf() 
	{
		return initIfNeeded();
	}

	protected void setInstanceRecords(HashMap<Object, Record> newRecordMap)
	{
		instanceRecordMap = newRecordMap;
		storeState();
	}
	
	protected void storeState()
	{
		if (backupFileName != null)
		{
			ObjectOutputStream oos = null;
			try
			{
				oos = new ObjectOutputStream(new FileOutputStream(backupFileName));
				// Write failures are logged rather than thrown, so the in-memory map stays in use
				// even when the backup is stale.
				UnsharedObjectsSerializor.writeMap(instanceRecordMap, oos);
			}
			catch(Exception e)
			{
				Logger.warning("9010181", new Object[]{e.getMessage()}, new Object[]{e});
			}
			finally
			{
				if (oos != null)
					try
					{
						oos.close();
					}
					catch(IOException ioe)
					{
						;
					}
			}
		}
	}

	/**
	 * @return true if loaded successfully, false otherwise
	 */
	protected boolean loadState()
	{
		boolean loaded = false;
		if (backupFileName != null)
		{
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try
			{
				Map<Object, Object> tempMap = new HashMap<Object, Object>();
				fis = new FileInputStream(backupFileName);
				ois = new ObjectInputStream(fis);
				UnsharedObjectsSerializor.readMap(tempMap, ois);
				
				// The map is replaced only after readMap returns, so a failed read leaves the
				// previous value untouched.
				instanceRecordMap = new HashMap<Object, Record>();
				Iterator<Map.Entry<Object, Object>> entryIter = tempMap.entrySet().iterator();
				Map.Entry<Object, Object> entry;
				Object curKey;
				Record curRecord;
				while (entryIter.hasNext())
				{
					entry = entryIter.next();
					curRecord = (Record)entry.getValue();
					curKey = entry.getKey();
					// Each restored record is given the configured prototype record through
					// setPersistent before it is stored.
					curRecord.setPersistent(instanceRec);
					instanceRecordMap.put(curKey, curRecord);
				}
				loaded = true;
			}
			catch(Exception e)
			{
				Logger.severe("9010182", new Object[]{e.getMessage()}, new Object[]{e});
			}
			finally
			{
				// Closing the ObjectInputStream also closes the file stream, so fis is closed
				// directly only when the ObjectInputStream constructor failed.
				if (ois != null)
					try
					{
						ois.close();
					}
					catch(IOException ioe)
					{
						;
					}
				else if (fis != null)
					try
					{
						fis.close();
					}
					catch(IOException ioe)
					{
						;
					}
			}
		}
		return loaded;
	}

	/**
	 * Reads the instances configuration; implemented by subclasses.
	 */
	protected abstract void intrnalInit(Conf configuration) throws Exception;
}
