/*
 * Renders date text as a pss TO_DATE escape, seconds precision only.
 */
package com.sydalia.infra.upgrade.v90tov95.db.column;

public class ColumTypeDate extends AbstractColumType {
	

	@Override
	protected String getValueByType(String value) {
		//handling milliseconds if exists.
		int lastPointIndex = value.lastIndexOf(".");
		if (lastPointIndex != -1){
			// Everything from the last dot on is cut, e.g. "...:05.123" keeps "...:05".
			value = value.substring(0,lastPointIndex);
		}
		return "{pss TO_DATE('" + value + "','YYYY-MM-DD HH24:MI:SS')}";
	}

	

}
