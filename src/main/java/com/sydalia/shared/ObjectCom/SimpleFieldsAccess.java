/*
 * Gives access to fields by name through reflection over the public fields of the runtime class,
 * so subclasses expose their public fields without extra code; attribute access is left empty.
 */
package com.sydalia.shared.ObjectCom;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Vector;

public class SimpleFieldsAccess implements FieldsAccess {

	/**
	 * Name list filled lazily on first use; transient keeps it out of Java serialization of the
	 * object.
	 */
	transient protected Vector<String> fields = null; 
	transient protected Vector<?> attributes = null;
	
	public Collection<?> getFieldNameList() {
		if( fields == null){
			Field[] myFields= this.getClass().getFields();
			fields = new Vector<String>(myFields.length);
			for (int idx = 0; idx < myFields.length; idx++){
				fields.add(myFields[idx].getName());
			}
		}
		return fields;
	}

	public Object getFieldValue(String fieldName) {
		try {
			Class<?> clazz = this.getClass();
			Field f = clazz.getField(fieldName);
			return f.get(this);
		} catch (Exception e) {
			// Any lookup or access failure, such as an unknown name, gives null.
			return null;
		}
	}

	public void setFieldValue(String fieldName, Object val) {
		// Any failure is caught and ignored, so a bad name or value leaves the field unchanged.
		try {
			Class<?> clazz = this.getClass();
			Field f = clazz.getField(fieldName);
			// Strings are parsed into the field's declared type by ClassUtils; other values are
			// assigned as they are.
			if (val instanceof String){
				setValue(f, (String)val);
			}
			else {
				setValue(f, val);
			}
		} catch (Exception e) {
		}
	}

	private final void setValue(Field f, String strVal)
			throws ClassNotFoundException, IllegalAccessException {
			f.set(this, ClassUtils.parsePrimitiveValue(f.getType()
					.getName(), strVal));
	}

	private final void setValue(Field f, Object val)
			throws IllegalAccessException {
			f.set(this, val);
	}

	public Collection<?> getAttributeNameList() {
		return attributes;
	}

	public Object getAttributeValue(String fieldName) {
		return null;
	}

	public void setAttributeValue(String fieldName, String val) {
	}
	
}
