/*
 * Turns raw column text into an SQL literal; empty text becomes "null".
 */
package com.sydalia.infra.upgrade.v90tov95.db.column;

public abstract class AbstractColumType {
	

	
	protected abstract String getValueByType(String value);

	public String getValue(String value){
		if (value.length() == 0){
			return "null";
		}
		return getValueByType(value);
	}

	
}
