/*
 * Weighs a file at five times the base weight, so a 3 MiB file counts 5 × (1 + 3) = 20 units.
 */
package com.sydalia.infra.setup.core.files.transferred.progress;

public class TransferProgressExtract extends TransferProgress
{
    @Override
    public int getProgress(long iSizeInBytes)
    {
        return 5 * getFileWeight(iSizeInBytes);
    }
}
