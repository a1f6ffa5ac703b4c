package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.util.Collection;
import java.util.Date;

/**
 * A data record passed through the loader: typed fields set and read by name or FieldIndex.
 * setPersistent gives a deserialized record back its field definitions from a live one.
 */
public interface Record extends ReadOnlyRecord, Configurable, Persistentable, Cloneable {
	public void init(Conf conf);

	/**
	 * An empty record with the same fields.
	 */
	public Record createNew();

	public Object clone();

	public void setFieldValue(String fieldName, Object value);

	public void setLongValue(String fieldName, long value);

	public void setDoubleValue(String fieldName, double value);

	public void setStringValue(String fieldName, String value);

	public void setObjectValue(String fieldName, Object value);

	public void setDateValue(String fieldName, Date value);

	public void setStringValue(FieldIndex fieldIndex, String value);

	public void setLongValue(FieldIndex fieldIndex, long value);

	public void setDoubleValue(FieldIndex fieldIndex, double value);

	public void setDateValue(FieldIndex fieldIndex, Date value);

	public void setObjectValue(FieldIndex fieldIndex, Object value);

	/**
	 * Copies the named fields from source into this record.
	 */
	public void mergeTo(Collection<String> fields, Record source);

	public void mergeToDiffRecordWhenDefaultValue(Collection<String> fields, DefaultRecord source, boolean defaultValueOnly);

	public void addLock();

	public void addLocks(int num);

	public int getLockCount();

	public boolean isReleased();

	public void releaseLock();

	public void releaseLocks(int num);

	public void releaseAll();
}
