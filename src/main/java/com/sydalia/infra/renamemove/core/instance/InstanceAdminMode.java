/*
 * Maps a mode code to one of four fixed modes, each with two flags saying whether the instance's
 * server changes and whether its name changes. Both produce methods resolve through one shared
 * lookup table that is built on first use. The parameter-based variant reads "instance-admin-mode"
 * and falls back to NONE when it is absent.
 */
package com.sydalia.infra.renamemove.core.instance;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

public class InstanceAdminMode extends Code {
	public static final InstanceAdminMode NONE = new InstanceAdminMode("none", false, false);
	public static final InstanceAdminMode MOVE = new InstanceAdminMode("move", true, false);
	public static final InstanceAdminMode RENAME = new InstanceAdminMode("rename", false, true);
	public static final InstanceAdminMode RENAME_MOVE = new InstanceAdminMode("rename_move", true, true);

	/**
	 * Stays null until the first produce call, then holds all four constants for lookup by their
	 * code.
	 */
	private static ObjectsTable<InstanceAdminMode> m_types = null;

	private boolean m_changeServer;
	private boolean m_changeName;

	private InstanceAdminMode(String code, boolean changeServer, boolean changeName) {
		super(code);

		m_changeName = changeName;
		m_changeServer = changeServer;
	}

	public boolean isChangeServer() {
		return m_changeServer;
	}

	public boolean isChangeName() {
		return m_changeName;
	}

	public static InstanceAdminMode produce(SetupParameters parameters) throws PssInternalException {
		String operationValue = parameters.getParameterValueWithDefault("instance-admin-mode", NONE);
		return produce(operationValue);
	}

	public static InstanceAdminMode produce(String code) throws PssInternalException {
		// The table is filled in a local variable and only then published, so m_types is never
		// seen half-populated by a later call in the same thread.
		if (m_types == null) {
			ObjectsTable<InstanceAdminMode> types = new ObjectsTable<InstanceAdminMode>();
			types.addType(MOVE);
			types.addType(RENAME);
			types.addType(RENAME_MOVE);
			types.addType(NONE);

			m_types = types;
		}

		return m_types.get(code);
	}
}
