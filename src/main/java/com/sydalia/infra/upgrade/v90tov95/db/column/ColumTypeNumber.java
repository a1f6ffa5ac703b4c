/*
 * Passes numeric text through unchanged as its SQL literal.
 */
package com.sydalia.infra.upgrade.v90tov95.db.column;

public class ColumTypeNumber extends AbstractColumType {
	

	@Override
	protected String getValueByType(String value) {
		return value;
	}

	

}
