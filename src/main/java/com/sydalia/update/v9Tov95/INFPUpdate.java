package com.sydalia.update.v9Tov95;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * A class that handles the upgrade from v9 to v9.5 for the i3fp and ini combinement.
 */
public class INFPUpdate implements InterfaceUpdateClass {

    /**
     * No pre-action items are created for this upgrade.
     */
    public void createPreActionItems(InterfaceUpdateClassUtilities iuu)
        throws PssInternalException {
        // does nothing
    }

    /**
     * Determines disk space requirements.
     * Delegates to the standard disk space calculation.
     *
     * @param iuu
     *            the object used to perform the install
     * @return the number of bytes required by this upgrade on the servers
     *         that are intended to receive updates as part of this instance
     *         of the upgrade
     * @throws PssInternalException
     *             if an error occurs during calculation
     */
    public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities iuu)
            throws PssInternalException {
        // Reports only the standard calculation, with no extra space of its own.
        return iuu.diskSpaceStandard();
    }

    /**
     * Rules properties are ignored, so settings in that element have no effect on this upgrade.
     */
    public void initialize(Element elemRulesProperties)
            throws PssInternalException {
        // NOP
    }

    /**
     * This method installs the update on the current server.
     * - deploy pspw_i3fp_ALL.zip
     * - deploy pspw_ini_ALL.zip
     *
     * @param iuu the object use to perform the install
     * @throws PssInternalException if there was a failure in deployment of the package.
     */
    public void install(InterfaceUpdateClassUtilities iuu)
        throws PssInternalException {
        
        // If the first extraction throws, the second is never attempted, and the no-op rollback
        // leaves the first package in place.
        iuu.packageExtractOnCurrentServer("pspw_i3fp_ALL.zip", true);
        iuu.packageExtractOnCurrentServer("pspw_ini_ALL.zip", true);
    }

    /**
     * this method is ignored 
     */
    public void rollback(Throwable arg0, InterfaceUpdateClassUtilities arg1)
        throws PssInternalException {
        // NOP
    }
}
