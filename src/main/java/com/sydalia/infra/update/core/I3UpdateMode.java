package com.sydalia.infra.update.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * Possible update modes
 */
public class I3UpdateMode  extends Code {
	
	/** Typical update */
	public static final I3UpdateMode TYPICAL = new I3UpdateMode("TYPICAL");

	/** manual */
	public static final I3UpdateMode MANUAL = new I3UpdateMode("MANUAL");

	/** item types */
	private static ObjectsTable<I3UpdateMode> m_types = null;

	/**
	 * constructor
	 * 
	 * @param code           type code
	 */
	public I3UpdateMode(String code) {
		super(code);
	}
	
	/**
	 * Produce instance according to string representation
	 * 
	 * @param value string representation of constant
	 * @return constant
	 * @throws PssInternalException 
	 */
	public static I3UpdateMode produce(String value) throws PssInternalException {
		// The lookup table is built on the first produce call and reused afterwards. Only TYPICAL
		// and MANUAL are registered.
		if (m_types == null) {
			ObjectsTable<I3UpdateMode> result = new ObjectsTable<>();
			result.addType(TYPICAL);
			result.addType(MANUAL);
			// The field is assigned only after both entries are added.
			m_types = result;
		}
		return m_types.get(value);
	}
}
