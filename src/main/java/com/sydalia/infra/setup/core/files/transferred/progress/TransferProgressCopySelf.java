/*
 * Weighs a file at twice the base weight, so a 500 KiB file counts 2 × 1 = 2 units.
 */
package com.sydalia.infra.setup.core.files.transferred.progress;

public class TransferProgressCopySelf extends TransferProgress
{
    @Override
    public int getProgress(long iSizeInBytes)
    {
        return 2 * getFileWeight(iSizeInBytes);
    }
}
