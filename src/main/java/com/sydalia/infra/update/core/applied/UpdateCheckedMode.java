package com.sydalia.infra.update.core.applied;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * How an update takes part in an update session: chosen by the user (EXPLICIT), pulled in as a
 * prerequisite of a chosen one (IMPLICIT), or listed but left out (NOT_APPLIED).
 */
public class UpdateCheckedMode extends Code
{
	public static final UpdateCheckedMode EXPLICIT = new UpdateCheckedMode("EXPLICIT", true);

	public static final UpdateCheckedMode IMPLICIT = new UpdateCheckedMode("IMPLICIT", true);

	public static final UpdateCheckedMode NOT_APPLIED = new UpdateCheckedMode("NOT_APPLIED", false);

	private static ObjectsTable<UpdateCheckedMode> m_types = null;

	private boolean m_checked;

	private UpdateCheckedMode(String code, boolean checked)
	{
		super(code);
		m_checked = checked;
	}

	/**
	 * An update is applied in both EXPLICIT and IMPLICIT mode.
	 */
	public boolean isChecked()
	{
		return m_checked;
	}

	public static UpdateCheckedMode produce(String value) throws PssInternalException
	{
		if (m_types == null)
		{
			ObjectsTable<UpdateCheckedMode> types = new ObjectsTable<UpdateCheckedMode>();
			types.addType(EXPLICIT);
			types.addType(IMPLICIT);
			types.addType(NOT_APPLIED);
			m_types = types;
		}
		return m_types.get(value);
	}
}
