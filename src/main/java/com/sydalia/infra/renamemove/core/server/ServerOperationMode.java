/*
 * Defines a fixed set of three server operation modes, each with two flags: whether parameter
 * changes are ignored and whether a rerun is allowed. produce reads the "server-operation" setup
 * parameter, falling back to NONE when it is absent, and resolves the code through a lookup table
 * that is built on the first call.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

public class ServerOperationMode extends Code {
    /**
     * RELOCATE allows a rerun and keeps parameter changes, RENAME allows a rerun and ignores
     * parameter changes, and NONE allows neither.
     */
    public static final ServerOperationMode RELOCATE = new ServerOperationMode("relocate", false, true);
    public static final ServerOperationMode RENAME = new ServerOperationMode("rename", true, true);
    public static final ServerOperationMode NONE = new ServerOperationMode("none", false, false);

    /**
     * Stays null until the first produce(String) call fills it with all three modes.
     */
    private static ObjectsTable<ServerOperationMode> m_types = null;
    private boolean m_ignoreParametersChange;
    private boolean m_allowRerun;

    private ServerOperationMode(String code, boolean ignoreParametersChange, boolean allowRerun) {
        super(code);
        m_ignoreParametersChange = ignoreParametersChange;
        m_allowRerun = allowRerun;
    }

    public boolean isIgnoreParametersChange() throws PssInternalException {
        return m_ignoreParametersChange;
    }

    public boolean isAllowRerun() throws PssInternalException {
        return m_allowRerun;
    }

    public static ServerOperationMode produce(SetupParameters parameters) throws PssInternalException {
        // A missing server-operation parameter resolves to NONE.
        String operationValue = parameters.getParameterValueWithDefault("server-operation", NONE);
        return produce(operationValue);
    }

    public static ServerOperationMode produce(String code) throws PssInternalException {
        if (m_types == null) {
            ObjectsTable<ServerOperationMode> types = new ObjectsTable<ServerOperationMode>();
            types.addType(RELOCATE);
            types.addType(RENAME);
            types.addType(NONE);
            m_types = types;
        }
        return m_types.get(code);
    }

}
