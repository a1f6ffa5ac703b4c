/*
 * Gives access to an object's fields and attributes by string name rather than through typed
 * getters and setters.
 */
package com.sydalia.shared.ObjectCom;

import java.util.Collection;

public interface FieldsAccess {
	
	Collection<?> getFieldNameList();
	Object getFieldValue(String fieldName);
	void setFieldValue(String fieldName, Object val);
	
	Collection<?> getAttributeNameList();
	Object getAttributeValue(String fieldName);
	void setAttributeValue(String fieldName, String val);
	
}
