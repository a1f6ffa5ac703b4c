package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.OSPlatform;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

public class PackagesMgr {

    /**
     * Relative paths, resolved against the process's current directory.
     */
    private static final String I3_DISTRIBUTION_SOURCE = "./products/i3fp/distribution_source";
    private static final String ADT_UNIX_DISTRIBUTION_FOLDER = "./products/auto-discovery/deploy/packages";
    private static final String ADT_WINDOWS_DISTRIBUTION_FOLDER = "products\\auto-discovery\\deploy\\packages";

    private static final String AD_COMMON_WIN_BA_FILE = "psad_ba_WIN.zip";
    private static final String AD_COMMON_UNIX_BA_FILE = "psad_ba_UNIX.zip";

    public static String getCommonBAZipFile(String osType) {
        String zipFileName;
        String adZipsDir = getADZipFolder(osType);
        // Any osType other than "unix" is treated as Windows. The path is built with "/" and then
        // converted for the OS.
        if (osType.equals("unix"))
            zipFileName = adZipsDir + "/" + AD_COMMON_UNIX_BA_FILE;
        else
            zipFileName = adZipsDir + "/" + AD_COMMON_WIN_BA_FILE;

        return FileUtils.convertPathByOsType(osType, zipFileName);
    }

    // when embedded in i3 the ADT zip files are in a different folder
    public static String getADZipFolder(String osType) {
        String rc;
        // When embedded, one folder serves both Unix and Windows.
        if (I3Util.isI3Embedded()) {
            rc = I3_DISTRIBUTION_SOURCE;
        } else {
            if (osType.equals("unix")) {
                rc = ADT_UNIX_DISTRIBUTION_FOLDER;
            } else {
                rc = ADT_WINDOWS_DISTRIBUTION_FOLDER;
            }
        }
        return rc;
    }

    // get the file name of the os flavor's unzip command.
    public static String getUnzipFileName(OSPlatform osPlatform) {
        // For example "./products/auto-discovery/deploy/packages/<flavor>/unzip" on Unix, or
        // ending in "unzip.exe" on Windows.
        StringBuilder result = getSpecificOSFlavorDir(osPlatform.getOSType(), osPlatform.getOSFlavorDescription());

        result.append(FileUtils.getPathSeperatorByOs(osPlatform.getOSType()));
        if (osPlatform.getOSType().equals("windows")) {
            result.append("unzip.exe");
        } else {
            result.append("unzip");
        }
        return result.toString();
    }

    public static String getSpecificBAFileName(OSPlatform osPlatform) throws ADException {
        StringBuilder result = getSpecificOSFlavorDir(osPlatform.getOSType(), osPlatform.getOSFlavorDescription());

        // list the version folders of the os flavor
        File dir = new File(result.toString());
        // The listing is null when the flavor folder does not exist. That case is handled as no
        // match and raises an ADException with code 6.
        String[] filesForFlavor = dir.list();

        // find the folder name
        String matchingFileName = filesForFlavor == null ? null : findMatchingFolderName(filesForFlavor, osPlatform);  // returns the longest version folder
        if (matchingFileName == null) {
            throw new ADException("1005207", new Object[]{osPlatform}, 6);
        }

        // "/" is used here whatever the OS type.
        result.append("/");
        result.append(matchingFileName);
        result.append("/lsof");

        return result.toString();
    }

    // returns a string builder with the ADT zip folder followed by the os flavor description
    private static StringBuilder getSpecificOSFlavorDir(String osType, String osFlavorDesc) {
        StringBuilder result = new StringBuilder();
        String adZipFolder = PackagesMgr.getADZipFolder(osType);
        result.append(adZipFolder);
        result.append(FileUtils.getPathSeperatorByOs(osType));

        result.append(osFlavorDesc);

        return result;
    }

    // looks for a folder named <bits>_<version with dots as underscores>, dropping trailing
    // version parts one by one until a match is found; falls back to 32 bit for 64 bit platforms
    private static String findMatchingFolderName(String[] foldersForFlavor, OSPlatform osPlatform) {
        String matchingFolderName = null;
        String fullOSVersion = osPlatform.getVersion();
        String osBits = Integer.toString(osPlatform.getNumOfBits());
        boolean folderFound = false;

        // For example, 64 bits with version "5.10.1" searches "64_5_10_1", then "64_5_10", "64_5"
        // and finally "64". The comparison ignores case, but the folder's own spelling is
        // returned.
        String folderNameToSearch = EnhancedString.lower(osBits + "_" + fullOSVersion.replaceAll("\\.", "_"));

        int lastIndexOfUnderscore = 0;
        while (!folderFound) {
            for (int i = 0; i < foldersForFlavor.length; i++) {
                if (folderNameToSearch.equals(EnhancedString.lower(foldersForFlavor[i]))) {
                    folderFound = true;
                    matchingFolderName = foldersForFlavor[i];
                    break;
                }
            }  // for

            // drop the last version part and try again
            lastIndexOfUnderscore = folderNameToSearch.lastIndexOf("_");
            if (lastIndexOfUnderscore <= 0)   // only the bits part is left, no matching version
            {
                break;
            }
            // The bits-only name is compared once more before the loop ends.
            folderNameToSearch = folderNameToSearch.substring(0, lastIndexOfUnderscore);
        } // while

        // The 32 bit retry cannot recurse again because its bit count is no longer 64.
        if ((matchingFolderName == null) && (osPlatform.getNumOfBits() == 64)) {
            // Try again in case of 32 bit binaries
            OSPlatform newPlatform = new OSPlatform(osPlatform);
            newPlatform.setNumOfBits(32);
            matchingFolderName = findMatchingFolderName(foldersForFlavor, newPlatform);
        }

        return matchingFolderName;
    }

}
