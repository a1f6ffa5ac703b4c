/*
 * Models one permission operation together with two sets of upper-cased names read from its XML
 * definition: the operations it depends on and the permission types it applies to. The sets start
 * empty and are filled only by the Element constructor, and copyAdditionalData can later merge
 * another operation's sets into them. Dependency names are turned into operation objects through
 * the PermissionOperations registry. FULL_CONTROL is treated as depending on, and containing,
 * every operation. loadToDb finds or creates the matching database row and returns its id as text.
 */
package com.sydalia.shared.util.roles.core.permissions.operations;

import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * @description
 * Represents permission operation component.
 *
 */
public class PermissionOperation extends PermissionAbstractComponent {    
    
    /**
     * Permission type names from the association element; an empty set means the operation applies
     * to every type.
     */
    protected HashSet<String> m_associatedPermissionTypes;
    /**
     * Names of the operations this one depends on, from the dependencies element; getDependencies
     * resolves them to objects only when asked.
     */
    protected HashSet<String> m_operationDependencies;
    
    public PermissionOperation(String operationValue) {
        super(operationValue);
        init();
    }
    
    public PermissionOperation(String operationValue, String permissionOperationUiResourceIdSuffix) {
        super(operationValue, permissionOperationUiResourceIdSuffix);
        init();
    }
    
    /**
     * Unlike the other two constructors, this one fills the dependency and association sets from
     * the given element.
     */
    public PermissionOperation(Element operationElement, String source) {
        super(operationElement, source);
        init(operationElement);
    }
    
    private void init() {
        init(null);
    }
    
    private void init(Element operationDefinitionsElement) {
        m_associatedPermissionTypes = new HashSet<String>();
        m_operationDependencies = new HashSet<String>();
        // The value-only constructors pass null here, so both of their sets stay empty.
        if (operationDefinitionsElement == null) {
            return;
        }
        
        this.init(operationDefinitionsElement, "dependencies", m_operationDependencies);
        this.init(operationDefinitionsElement, "association", m_associatedPermissionTypes);
    }
    
    /**
     * @description
     * collects the upper-cased "name" attributes of the children of the
     * given definition type element into the given set
     */
    private void init(Element operationDefinitionsElement, String definitionType, HashSet<String> operationDefinitions) {
        // Example: <dependencies><op name="view"/><op/></dependencies> adds one name, because the
        // child without a name attribute is skipped; a missing dependencies element leaves the set
        // empty.
        Element operationDefinition = operationDefinitionsElement.getChild(definitionType);
        if (operationDefinition == null) {
            return;
        }
        for (Object definition : operationDefinition.getChildren()) {
            String name = ((Element)definition).getAttributeValue("name");
            if (name != null) {
                name = EnhancedString.upper(name);
                operationDefinitions.add(name);
            }
        }
    }
    
    public boolean isAssociatedWith(PermissionType permType) {
        // No association element means no restriction, so an operation without associations
        // matches BASIC, MONITOR and any other type.
        if (m_associatedPermissionTypes.isEmpty()) {
            return true;
        }
        return m_associatedPermissionTypes.contains(permType.getValue());
    }
    
    public LinkedList<PermissionOperation> getDependencies() throws PssInternalException {
        LinkedList<PermissionOperation> dependencyList = new LinkedList<PermissionOperation>();
        for (String operationDependency : m_operationDependencies) {
            // This is a strict lookup, so a name that matches no loaded operation throws
            // InfraException instead of adding null. The list follows HashSet iteration, so its
            // order is unspecified.
            PermissionOperation operation = PermissionOperations.getOperationByValue(operationDependency);
            dependencyList.add(operation);
        }
        return dependencyList;
    }

    public boolean hasDependencies() {
        // FULL_CONTROL reports dependencies even when its set is empty, in line with isDependant
        // treating it as depending on every operation.
        if (!m_operationDependencies.isEmpty() || PermissionOperations.FULL_CONTROL.equals(this)) {
            return true;
        }
        return false;
    }
    
    @Override
    protected String getUiResourcesPrefix() {
        return "PERMISSION_OPERATION_";
    }
    
    @Override
    protected String loadToDb() throws PssInternalException {
        // Looks the row up by value first so that repeated syncs reuse one row; a row is inserted
        // only when none exists, and its id is returned as text.
        DbPermissionOperation dbPermissionOperation = DbPermissionOperation.loadByName(this.m_value, false);
        if (dbPermissionOperation == null) {
            dbPermissionOperation = new DbPermissionOperation(this.m_value);
            dbPermissionOperation.add();
        }
        return Integer.toString(dbPermissionOperation.getId());
    }

    public DbPermissionOperation getDbPermissionOperation() throws PssInternalException {
        // Syncing runs before the load because the load reads m_dbId.
        this.syncToDb();
        return DbPermissionOperation.loadById(this.m_dbId, true);
    }
    
    public boolean isDependant(PermissionOperation permissionOperation) {
        if (PermissionOperations.FULL_CONTROL.equals(this)) {
            return true;
        }
        for (String operation : m_operationDependencies) {
            // Compares the stored upper-cased name with the other operation's value, so a match
            // needs getValue to return that same upper-cased text.
            if (permissionOperation.getValue().equals(EnhancedString.upper(operation))) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    protected void copyAdditionalData(PermissionAbstractComponent component)
            throws PssInternalException {
        // The sets are merged as a union, so existing names stay and duplicates collapse; a
        // component of any other class copies nothing.
        if (component instanceof PermissionOperation) {
            this.m_associatedPermissionTypes.addAll(((PermissionOperation)component).m_associatedPermissionTypes);
            this.m_operationDependencies.addAll(((PermissionOperation)component).m_operationDependencies);
        }
    }

    public boolean contains(PermissionOperation operation) {
        // FULL_CONTROL contains every operation; any other operation contains only one that equals
        // itself.
        if (PermissionOperations.FULL_CONTROL.equals(this)) {
            return true;
        }
        if (operation.equals(this)) {
            return true;
        }
        return false;
    }
    
}
