/*
 * Checks the free space of the current working directory against a per-product minimum read from
 * the registry, and reacts when space is short. Subclasses supply the product code. run reads both
 * numbers, logs them, and calls performUponOutOfDiskSpace when free space is below the minimum.
 * The default reaction logs a severe message and exits the JVM with status 1. A failure while
 * getting either number is logged as a warning and the check is skipped.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;

public abstract class BasicCheckDiskSpace implements Runnable {

    // logger constants
    private static Logger m_logger = LogService
            .loadLogger(
                    "com.sydalia.shared.util.files.AbstractCheckDiskSpace",
                    null, "IN", "INBA", null, null, false);

    /**
     * Specify the product code
     */
    protected abstract String getProductCode();

    /**
     * Perform when out of space
     * 
     * @param freeKBytes
     * @param minimumRequiredKBytes
     */
    protected void performUponOutOfDiskSpace(long freeKBytes, long minimumRequiredKBytes) {

        m_logger
                .severe(
                        "1001941",
                        "out of disk space",
                        new Object[] {
                                freeKBytes,
                                minimumRequiredKBytes});
        // System.exit stops the whole JVM, not just the thread running this check; a subclass
        // overrides this method to react otherwise.
        System.exit(1);

    }

    /**
     * return the minimum required value
     */
    public static long getMinimumRequiredKBytes(String productCode)
            throws PssInternalException {

        // For product code "XY" this reads
        // /registry/products/infrastructure/disk_space/products/XY/minimum-required-free-space-kb.
        long minimumRequiredKBytes = QuickRegistry
                .getValueLong("/"
                        + "registry"
                        + "/products/infrastructure/disk_space/products/"
                        + productCode
                        + "/minimum-required-free-space-kb");

        return minimumRequiredKBytes;

    }

    /**
     * Run the checkup
     */
    public void run() {

        long freeKBytes;
        long minimumRequiredKBytes;

        try {
            // handler for the local machine
            FilesHandler handler = new FilesHandler("127.0.0.1");

            freeKBytes = handler.freeSpaceKilobytes(".");
            minimumRequiredKBytes = getMinimumRequiredKBytes(this
                    .getProductCode()); // minimum num of K - bytes

        } catch (Exception e) {
            // Returning here means a failed lookup never triggers the out-of-space action.
            m_logger.warning("1001940", "failed getting free space", null, e);
            return;
        }

        String message = "Check free space for i3fp. Required("
                + minimumRequiredKBytes
                + "KB) free("
                + freeKBytes
                + "KB)";

        m_logger
                .fine(message);

        // check requirements... if we lack disk space - act upon it
        if (freeKBytes < minimumRequiredKBytes) {

            // The comparison is strict: free 500 KB against a minimum of 500 KB counts as enough
            // space.
            this
                    .performUponOutOfDiskSpace(freeKBytes, minimumRequiredKBytes);

        }

    } // end run

}
