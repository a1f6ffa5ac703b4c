package com.sydalia.api.dataloader.infra.record;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

/**
 * Read access to the fields of a record, by name or by a FieldIndex taken from the same record.
 */
public interface ReadOnlyRecord extends Serializable {
	public Enumeration<String> getFieldsName();

	public boolean containsField(String fieldName);

	public FieldIndex getFieldIndex(String fieldName);

	public String getRecordType();

	public Object getFieldValue(String fieldName);

	public long getLongValue(String fieldName);

	public double getDoubleValue(String fieldName);

	public String getStringValue(String fieldName);

	public Object getObjectValue(String fieldName);

	public Date getDateValue(String fieldName);

	public long getDateValueAsLong(String fieldName);

	public String getStringValue(FieldIndex fieldIndex);

	public long getLongValue(FieldIndex fieldIndex);

	public double getDoubleValue(FieldIndex fieldIndex);

	public Date getDateValue(FieldIndex fieldIndex);

	public long getDateValueAsLong(FieldIndex fieldIndex);

	public Object getObjectValue(FieldIndex fieldIndex);

	/**
	 * Compares this record's field at myIndex with the other record's field at otherIndex.
	 */
	public int compareFieldTo(FieldIndex myIndex, ReadOnlyRecord other, FieldIndex otherIndex);

	/**
	 * A writable copy of this record.
	 */
	public Record getRecordCopy();
}
