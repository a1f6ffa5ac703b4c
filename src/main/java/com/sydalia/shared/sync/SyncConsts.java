package com.sydalia.shared.sync;

/**
 * This class should not have members variable.
 * Only primitives static constants should be declared in this class.
 */

public class SyncConsts
{
    /**
     * Child tag names of the "run-proxy-sync" request that SyncProxy sends. Sender and handler
     * must use the same names.
     */
    public final static String PROXY_ID_TAG = "proxy-id";
    public final static String FULL_SYNC_TAG = "full-sync";
    public final static String SUPPRESS_ERROR_TAG = "suppress-error";
    public final static String FULL_POSTFIX = "_full";

}
