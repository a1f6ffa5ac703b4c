/*
 * Reports twice the base file weight, so a 3 MiB file counts 2 × (1 + 3) = 8 progress units.
 */
package com.sydalia.infra.setup.core.files.transferred.progress;

public class TransferProgressCopyGuiFilePut extends TransferProgress
{
    @Override
    public int getProgress(long iSizeInBytes)
    {
        return 2 * getFileWeight(iSizeInBytes);
    }
}
