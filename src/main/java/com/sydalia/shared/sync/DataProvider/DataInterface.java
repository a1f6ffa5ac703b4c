/*
 * Describes a row of named field values: loaders clone a prototype and set fields by name, and
 * access classes read values back, optionally ordered by a list or iterator of names.
 */
package com.sydalia.shared.sync.DataProvider;

import java.util.Collection;
import java.util.Iterator;

public interface DataInterface {
	public Collection<String> getFieldsNames(); 
	public Collection<?> getFieldsValues(); 
	public Collection<?> getFieldsValues(Collection<?> fieldsNames);
	public Collection<?> getFieldsValues(Iterator<?> fieldsNames);
	public Object getFieldValue(String fieldName);	
	public boolean setFieldValue(String fieldName, Object value);	
	public Object clone();
}
