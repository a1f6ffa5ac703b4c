/*
 * Gives read-only access to a Record by holding it and forwarding every ReadOnlyRecord call, and
 * toString, to it. Subclasses such as TimeStampRecordWrapper add their own state around the same
 * forwarding.
 */
package com.sydalia.api.dataloader.infra.record;

import java.util.Date;
import java.util.Enumeration;

/**
 * Read-only view over a record; every read goes to the wrapped record.
 */
public class ReadOnlyRecordImp implements ReadOnlyRecord {
	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference: later writes made through the record show up in every read here, and the
	 * record is serialized together with this view.
	 */
	protected Record m_record;

	public ReadOnlyRecordImp(Record record) {
		m_record = record;
	}

	public Enumeration<String> getFieldsName() {
		return m_record.getFieldsName();
	}

	public boolean containsField(String fieldName) {
		return m_record.containsField(fieldName);
	}

	public FieldIndex getFieldIndex(String fieldName) {
		return m_record.getFieldIndex(fieldName);
	}

	public String getRecordType() {
		return m_record.getRecordType();
	}

	public Object getFieldValue(String fieldName) {
		return m_record.getFieldValue(fieldName);
	}

	public long getLongValue(String fieldName) {
		return m_record.getLongValue(fieldName);
	}

	public double getDoubleValue(String fieldName) {
		return m_record.getDoubleValue(fieldName);
	}

	public String getStringValue(String fieldName) {
		return m_record.getStringValue(fieldName);
	}

	public Object getObjectValue(String fieldName) {
		return m_record.getObjectValue(fieldName);
	}

	public Date getDateValue(String fieldName) {
		return m_record.getDateValue(fieldName);
	}

	public long getDateValueAsLong(String fieldName) {
		return m_record.getDateValueAsLong(fieldName);
	}

	public String getStringValue(FieldIndex fieldIndex) {
		return m_record.getStringValue(fieldIndex);
	}

	public long getLongValue(FieldIndex fieldIndex) {
		return m_record.getLongValue(fieldIndex);
	}

	public double getDoubleValue(FieldIndex fieldIndex) {
		return m_record.getDoubleValue(fieldIndex);
	}

	public Date getDateValue(FieldIndex fieldIndex) {
		return m_record.getDateValue(fieldIndex);
	}

	public long getDateValueAsLong(FieldIndex fieldIndex) {
		return m_record.getDateValueAsLong(fieldIndex);
	}

	public Object getObjectValue(FieldIndex fieldIndex) {
		return m_record.getObjectValue(fieldIndex);
	}

	/**
	 * The wrapped record does the comparison; other and otherIndex are passed through unchanged.
	 */
	public int compareFieldTo(FieldIndex myIndex, ReadOnlyRecord other, FieldIndex otherIndex) {
		return m_record.compareFieldTo(myIndex, other, otherIndex);
	}

	/**
	 * A copy, so changes to it never reach the wrapped record.
	 */
	public Record getRecordCopy() {
		return m_record.getRecordCopy();
	}

	/**
	 * Prints the wrapped record's text, so a view and its record print alike.
	 */
	public String toString() {
		return m_record.toString();
	}
}
