package com.sydalia.infra.setup.core.files.transferred.progress;

public abstract class TransferProgress
{
    public abstract int getProgress(long iSizeInBytes);

    // we use ceiling for all values (it's wrong for values < 1)
    protected int getFileWeight(long iSizeInBytes)
    {
        // Whole megabytes plus one: 0 bytes gives 1, 3 MiB gives 4.
        return 1 + (int) ((iSizeInBytes / 1024 / 1024));
    }
}
