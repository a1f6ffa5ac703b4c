package com.sydalia.infra.sts.core.collector;

public class StsSmartlinkDataInjector extends StsDataInjector
{

    public StsSmartlinkDataInjector(String tableName, String[] columns)
    {
        super(tableName, columns);
    }
    
    /**
     * @return the backup folder of this injector queue
     */
    @Override
    protected String getBackupFolder()
    {
        return "./infra/sts/backup/smartlink";
    }

    @Override
    protected StsQueueType getQueueType()
    {
         return StsQueueType.SMARTLINK;
    }
    
    /**
     * Returns the failure folder of this injector queue
     */
    @Override
    protected String getFailuresFolder()
    {
        return "./infra/sts/failures/smartlink";
    }
}
