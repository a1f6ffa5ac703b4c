package com.sydalia.update.v9Tov95;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * 
 * A class that handles the upgrade from v9 to v9.5 for the BA product. 
 * This class removes the psai* jars from the system.
 *
 */
public class BAUpdate implements InterfaceUpdateClass {
	
	/**
	 * Ignore this method.
	 * 
	 * @param iuu
	 *            the object use to perform the install
	 */
	public void createPreActionItems(InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {
		// does nothing
	}

	/**
	 * Determines disk space requirements using the standard calculation.
	 */
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {
		// Deleting the two jars adds no disk-space need of its own; only the standard package
		// calculation is reported.
		return iuu.diskSpaceStandard();
	}

	/**
	 * this method is ignored.
	 */
	public void initialize(Element elemRulesProperties)
			throws PssInternalException {
		// NOP
	}

	/**
	 * This method installs the update on the current server.
	 * * delete java\lib\psaiPWDataload.jar
	 * * delete java\lib\psaiRetriever.jar
	 * * deploy pspw_ba_ALL.zip
	 * * deploy pspw_ba_<OSTYPE>.zip
	 * * deploy pspw_shared_db_<OSTYPE>.zip.
	 * 
	 * @param iuu the object use to perform the install
	 * @throws PssInternalException 	if there was a failure in
	 * 		deployment of the package.
	 */
	public void install(InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {

		// Remove System psai from the system
		iuu.fileDeleteOnCurrentServerIfExists("java/lib/psaiPWDataload.jar");
		// Both deletes tolerate a missing jar and run before any extraction, so they still take
		// effect if an extraction below throws; rollback does nothing to restore them.
		iuu.fileDeleteOnCurrentServerIfExists("java/lib/psaiRetriever.jar");

		iuu.packageExtractOnCurrentServer("pspw_ba_ALL.zip", true);
		// The package name is the OS flavor string placed between "pspw_ba_" and ".zip", so the
		// flavor must match a shipped file name exactly.
		iuu.packageExtractOnCurrentServer("pspw_ba_" + iuu.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
		iuu.packageExtractOnCurrentServer("pspw_shared_db_" + iuu.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
	}

	/**
	 * This method is ignored.
	 * @param cause	the Throwable caught  causing the "rollback" to trigger
	 * @param iuu	the object use to perform any necessary actions
	 */
	public void rollback(Throwable cause, InterfaceUpdateClassUtilities iuu)
			throws PssInternalException {
		// NOP
	}
}
