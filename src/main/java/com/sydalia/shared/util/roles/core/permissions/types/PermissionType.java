package com.sydalia.shared.util.roles.core.permissions.types;

import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;

import org.jdom.Element;

/**
 * A permission type component (BASIC, MONITOR, ADMINISTRATE, ...), defined in the registry under
 * roles/permissions/definitions/types and kept in the database.
 */
public class PermissionType extends PermissionAbstractComponent {
    public PermissionType(String typeValue) {
        super(typeValue);
    }

    public PermissionType(Element typeElement, String source) {
        super(typeElement, source);
    }

    @Override
    protected String getUiResourcesPrefix() {
        return "PERMISSION_TYPE_";
    }

    /**
     * An existing row with the same name is reused; otherwise one is added.
     */
    @Override
    protected String loadToDb() throws PssInternalException {
        DbPermissionType dbPermissionType = DbPermissionType.loadByName(m_value, false);
        if (dbPermissionType == null) {
            dbPermissionType = new DbPermissionType(m_value);
            dbPermissionType.add();
        }
        return Integer.toString(dbPermissionType.getId());
    }

    public DbPermissionType getDbPermissionType() throws PssInternalException {
        syncToDb();
        return DbPermissionType.loadById(m_dbId, true);
    }

    /**
     * A type carries no data beyond its sources, which the loader merges itself.
     */
    @Override
    protected void copyAdditionalData(PermissionAbstractComponent other) throws PssInternalException {
    }
}
