/*
 * Keeps the loaded permission operations in a lazily built registry, with one instance for the
 * main thread and a separate instance shared by all other threads, chosen through
 * MainThread.isMainThread(). Every static lookup goes through getInstance, so the first lookup, or
 * a call to load, builds the registry. clearCache drops only the calling side's instance, and the
 * next access rebuilds it. The overrides give the base loader the component class, path suffix,
 * component name and a fresh any-component. Lookups by value or by db id either throw
 * InfraException or return null, depending on strictSearch.
 */
package com.sydalia.shared.util.roles.core.permissions.operations;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponentsLoader;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;

import java.util.LinkedList;

/**
 * @description
 * Holds a singleton of system permission operation list loaded from xml resources.
 *
 * @see com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponentsLoader
 * 
 *
 */
public class PermissionOperations extends PermissionAbstractComponentsLoader {

    /**
     * Shared any-operation constant; getAny returns a new instance on each call instead of this
     * one.
     */
    public static final PermissionOperation ANY = new PermissionOperationAny();
    
    /*
     * this is an internal constant list of needed operations
     */
    public static final PermissionOperation FULL_CONTROL = new PermissionOperation("FULL_CONTROL");
    public static final PermissionOperation INSTALL = new PermissionOperation("INSTALL");
    public static final PermissionOperation EXECUTE = new PermissionOperation("EXECUTE");
    public static final PermissionOperation VIEW = new PermissionOperation("VIEW");
    
    private volatile static PermissionOperations m_instanceMain = null;
    private volatile static PermissionOperations m_instanceProxy = null;
    
    protected PermissionOperations() throws PssInternalException {
        super();
    }

    /**
     * Synchronized on the class, so two threads on the same side cannot both build an instance;
     * the volatile fields make the assignment visible to clearCache.
     */
    public static synchronized PermissionOperations getInstance() throws PssInternalException {
        if (MainThread.isMainThread()) {
            if (m_instanceMain == null) {
                m_instanceMain = new PermissionOperations();
            }
            return m_instanceMain;   
        } else {
            if (m_instanceProxy == null) {
                m_instanceProxy = new PermissionOperations();
            }
            return m_instanceProxy;    
        }
    }
    
    public static PermissionOperation getOperationByValue(String operationValue) throws PssInternalException {
        return getOperationByValue(operationValue, true);
    }
    
    public static PermissionOperation getOperationByValue(String operationValue, boolean strictSearch) throws PssInternalException {
        PermissionOperations permissionOperations = getInstance();
        // For an unknown value, non-strict callers get null and strict callers get an
        // InfraException that carries the value as the permission-operation parameter.
        PermissionOperation operation = (PermissionOperation)permissionOperations.get(operationValue);
        
        if (operation == null && strictSearch) {
            InfraException ie = new InfraException(17855, 
                    "invalid permission operation '" + operationValue + "'");
            ie.setParameter("permission-operation", operationValue);
            throw ie;
        }
        return operation;
    }
    
    public static PermissionOperation getOperationByDbId(int operationDbId, boolean strictSearch) throws PssInternalException {
        // Scans the components in order, parsing each one's text db id with Integer.parseInt and
        // comparing it with the requested number; the first match is returned.
        for (PermissionAbstractComponent absComp : PermissionOperations.getInstance().getComponents()) {
            PermissionOperation operation = (PermissionOperation)absComp;
            if (Integer.parseInt(operation.getDbId()) == operationDbId) {
                return operation;
            }
        }
        // Example: id 42 with no matching component throws error 17883 when strict and returns
        // null otherwise.
        if (strictSearch) {
            InfraException ie = new InfraException(17883, 
                    "permission operation doesn't exist");
            ie.setParameter("permission-operation-id", operationDbId);
            throw ie;
        }
        return null;
    }

    @Override
    protected Class<?> getAbstractComponentClass() {
        return PermissionOperation.class;
    }

    @Override
    protected String getComponentsLoadPathSuffix() {
        return "operations";
    }

    @Override
    protected PermissionAbstractComponent getAny() {
        return new PermissionOperationAny();
    }

    @Override
    protected String getComponentName() {
        return "operation";
    }
    
    public LinkedList<PermissionOperation> getList() {
        return getListForPermissionType(null);
    }
    
    /**
     * A null type returns every component. For any other type, operations with an empty
     * association set also pass, because isAssociatedWith treats an empty set as unrestricted. The
     * order follows getComponents.
     */
    public LinkedList<PermissionOperation> getListForPermissionType(PermissionType permType) {
        LinkedList<PermissionOperation> operations = new LinkedList<PermissionOperation>();
        for (PermissionAbstractComponent absComponent : this.getComponents()) {
            PermissionOperation operation = (PermissionOperation)absComponent;
            if (permType == null || operation.isAssociatedWith(permType)) {
                operations.add((PermissionOperation)absComponent);
            }
        }
        return operations;
    }
    
    public static synchronized void clearCache() {
        if (MainThread.isMainThread()) {
            if (m_instanceMain != null) {
                // Takes the instance's monitor before clearing, so it waits for any thread that
                // holds it; the other side's instance stays cached.
                synchronized (m_instanceMain) {
                    m_instanceMain = null;
                }
            }
        } else if (m_instanceProxy != null) {
             synchronized (m_instanceProxy) {
                 m_instanceProxy = null;
             }
        }
    }

    public static void load() throws PssInternalException {
        // Builds the calling side's registry now; later calls add nothing until clearCache runs.
        PermissionOperations.getInstance();
    }

}
