/*
 * Reports the base file weight unchanged, so a 3 MiB file counts 1 + 3 = 4 progress units.
 */
package com.sydalia.infra.setup.core.files.transferred.progress;

public class TransferProgressCopyGuiMove extends TransferProgress
{
    @Override
    public int getProgress(long iSizeInBytes)
    {
        return getFileWeight(iSizeInBytes);
    }
}
