/*
 * Keeps the loaded permission types in the same two-instance registry the operations use: one
 * lazily built instance for the main thread and one for all other threads. Static lookups by value
 * or by numeric db id go through getInstance and either throw InfraException or return null,
 * depending on strictSearch. clearCache forgets only the calling side's instance, and the next
 * getInstance or load rebuilds it from the types resources.
 */
package com.sydalia.shared.util.roles.core.permissions.types;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponentsLoader;

import java.util.LinkedList;

/**
 * @description
 * Holds a singleton of system permission types list loaded from xml resources.
 *
 * @see com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponentsLoader
 * 
 *
 */
public class PermissionTypes extends PermissionAbstractComponentsLoader {
    
    /**
     * getAny returns a new PermissionTypeAny on each call rather than this constant.
     */
    public static final PermissionType ANY = new PermissionTypeAny();
    
    /*
     * this is an internal constant list of needed permission types
     */
    public static final PermissionType BASIC = new PermissionType("BASIC");
    public static final PermissionType MONITOR = new PermissionType("MONITOR");
    public static final PermissionType ADMINISTRATE = new PermissionType("ADMINISTRATE");
    
    private volatile static PermissionTypes m_instanceMain = null;
    private volatile static PermissionTypes m_instanceProxy = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private PermissionTypes() throws PssInternalException {
        super();
    }

    public static synchronized PermissionTypes getInstance() throws PssInternalException {
        // Main-thread callers and other threads get separate instances, and each is created once
        // and kept until clearCache clears it.
        if (MainThread.isMainThread()) {
            if (m_instanceMain == null) {
                m_instanceMain = new PermissionTypes();
            }
            return m_instanceMain;
        } else {
            if (m_instanceProxy == null) {
                m_instanceProxy = new PermissionTypes();
            }
            return m_instanceProxy;
        }
    }
    
    public static PermissionType getPermissionByValue(String operationValue) throws PssInternalException {
        return getPermissionByValue(operationValue, true);
    }
    
    public static PermissionType getPermissionByValue(String operationValue, boolean strictSearch) throws PssInternalException {
        PermissionTypes permissionTypes = getInstance();
        // An unknown value gives null when not strict; otherwise it throws InfraException 17854
        // with the value as the permission-type parameter.
        PermissionType permission = (PermissionType)permissionTypes.get(operationValue);
        
        if (permission == null && strictSearch) {
            InfraException ie = new InfraException(17854, 
                    "invalid permission type '" + operationValue + "'");
            ie.setParameter("permission-type", operationValue);
            throw ie;
        }
        return permission;
    }
    
    public static PermissionType getPermissionByDbId(int permTypeDbId, boolean strictSearch) throws PssInternalException {
        for (PermissionAbstractComponent absComp : PermissionTypes.getInstance().getComponents()) {
            PermissionType permType = (PermissionType)absComp;
            // Stored db ids are text, so each one is parsed before comparing. The first match is
            // returned, and error 17893 is thrown only when strict and nothing matched.
            if (Integer.parseInt(permType.getDbId()) == permTypeDbId) {
                return permType;
            }
        }
        if (strictSearch) {
            InfraException ie = new InfraException(17893, 
                    "permission type doesn't exist");
            ie.setParameter("permission-type-id", permTypeDbId);
            throw ie;
        }
        return null;
    }

    @Override
    protected Class<?> getAbstractComponentClass() {
        return PermissionType.class;
    }

    @Override
    protected String getComponentsLoadPathSuffix() {
        return "types";
    }

    @Override
    protected PermissionAbstractComponent getAny() {
        return new PermissionTypeAny();
    }

    @Override
    protected String getComponentName() {
        return "permission-type";
    }
    
    public LinkedList<PermissionType> getList() {
        // Builds a new list on each call, so adding to or removing from it leaves the registry
        // unchanged, though the elements are shared.
        LinkedList<PermissionType> permissionTypes = new LinkedList<PermissionType>();
        for (PermissionAbstractComponent absComponent : this.getComponents()) {
            permissionTypes.add((PermissionType)absComponent);
        }
        return permissionTypes;
    }
    
    public static synchronized void clearCache() {
        if (MainThread.isMainThread()) {
            if (m_instanceMain != null) {
                // Waits for the instance's monitor before clearing; the other side's instance
                // stays cached.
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
        // Forces the calling side's registry to load now instead of at the first lookup.
        PermissionTypes.getInstance();
    }

}
