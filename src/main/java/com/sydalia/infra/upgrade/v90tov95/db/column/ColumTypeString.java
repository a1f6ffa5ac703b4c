package com.sydalia.infra.upgrade.v90tov95.db.column;

public class ColumTypeString extends AbstractColumType {
	

	@Override
	protected String getValueByType(String value) {
		// A quoted literal; quotes inside the value are doubled, so "it's" becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	

}
