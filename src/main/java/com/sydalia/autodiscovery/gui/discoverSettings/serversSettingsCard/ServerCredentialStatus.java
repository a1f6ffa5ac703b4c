/*
 * Converts the three integer credential-test status codes into display text.
 */
package com.sydalia.autodiscovery.gui.discoverSettings.serversSettingsCard;

public class ServerCredentialStatus {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_NOT_TESTED = 2;

    public static String getDescription(int aStatus) {
        String rc;
        switch (aStatus) {
            case STATUS_SUCCESS:
                rc = "Success";
                break;
            case STATUS_FAILED:
                rc = "Failed";
                break;
            case STATUS_NOT_TESTED:
                rc = "Not Tested";
                break;
            // Any code other than the three constants yields "Unknown status" instead of an error.
            default:
                rc = "Unknown status";
                break;
        }
        return rc;
    }
}
