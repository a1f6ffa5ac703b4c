/*
 * Maps a prerequisite scope code ("global", "node" or "server") to a shared type object whose
 * getServer picks the database server on which a prerequisite update is checked. The three
 * constants carry the codes, produce turns a code read elsewhere back into a type, and each
 * subclass implements its own server choice.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ClassesTable;

public abstract class UpdatePrerequisiteType extends Code {

    public final static UpdatePrerequisiteTypeGlobal GLOBAL = new UpdatePrerequisiteTypeGlobal();
    public final static UpdatePrerequisiteTypeNode NODE = new UpdatePrerequisiteTypeNode();
    public final static UpdatePrerequisiteTypeServer SERVER = new UpdatePrerequisiteTypeServer();
    private static ClassesTable<UpdatePrerequisiteType> m_types = null;

    public static UpdatePrerequisiteType produce(String value) throws PssInternalException {
        // The lookup table is built once, on first use, from the codes of the three constants;
        // later calls reuse it.
        if (m_types == null) {
            ClassesTable<UpdatePrerequisiteType> types = new ClassesTable<UpdatePrerequisiteType>();
            types.addClassHandler(GLOBAL.getCode(), UpdatePrerequisiteTypeGlobal.class);
            types.addClassHandler(NODE.getCode(), UpdatePrerequisiteTypeNode.class);
            types.addClassHandler(SERVER.getCode(), UpdatePrerequisiteTypeServer.class);
            m_types = types;
        }
        return m_types.getClassInstance(value, true, false);
    }

    public UpdatePrerequisiteType(String code) {
        super(code);
    }

    public abstract DbServer getServer(DbServer server, Update update) throws PssInternalException;

}
