package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * How much a support collection gathers: "express" or "full". The code also names the settings
 * section read under each support configuration, and full collects the express data as well.
 */
public class Mode extends Code
{

	public static final Mode EXPRESS = new Mode("express");
	public static final Mode FULL = new Mode("full");

	private static ObjectsTable<Mode> m_modes = null;

	/**
	 * An unknown code throws.
	 */
	public static Mode produce(String code) throws PssInternalException
	{
		if (m_modes == null)
		{
			ObjectsTable<Mode> modes = new ObjectsTable<Mode>();
			modes.addType(EXPRESS);
			modes.addType(FULL);
			m_modes = modes;
		}
		return m_modes.get(code);
	}

	private Mode(String code)
	{
		super(code);
	}
}
