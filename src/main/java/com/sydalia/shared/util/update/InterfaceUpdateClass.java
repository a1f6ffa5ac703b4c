/*
 * Declares the contract for an update step: it is configured from XML parameters and given a
 * utilities object to create pre-action items, install, roll back after a failure, and report the
 * disk space it needs. The constants expose package names of operating system flavors and types so
 * implementations can compare against them.
 */
package com.sydalia.shared.util.update;

import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public interface InterfaceUpdateClass
{
    /**
     * The values come from the factory enums when the interface is initialized.
     */
    public static final String FLAVOR_WIN = FactoryOsFlavor.WINDOWS.getPackageName();
	public static final String FLAVOR_UNIX = FactoryOsFlavor.UNIX.getPackageName();
    
    public static final String TYPE_WIN = FactoryOsType.WIN.getPackageName();
    public static final String TYPE_AIX = FactoryOsType.AIX.getPackageName();
    public static final String TYPE_HP = FactoryOsType.HP.getPackageName();
    public static final String TYPE_LINUX = FactoryOsType.LINUX.getPackageName();
    public static final String TYPE_S390 = FactoryOsType.S390.getPackageName();
    public static final String TYPE_SUNOS = FactoryOsType.SUNOS.getPackageName();
    public static final String TYPE_SUNOS_X86 = FactoryOsType.SUNOS_X86.getPackageName();
	
	public void initialize(Element xmlParameters) throws PssInternalException;
	public void createPreActionItems(InterfaceUpdateClassUtilities ministry) throws PssInternalException;
	public void install(InterfaceUpdateClassUtilities ministry) throws PssInternalException;
	/**
	 * Receives the Throwable that caused the rollback along with the same utilities object.
	 */
	public void rollback(Throwable exception, InterfaceUpdateClassUtilities ministry) throws PssInternalException;
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities ministry) throws PssInternalException;
}
