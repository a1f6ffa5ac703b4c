package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * A filter whose threshold is read from the record's instance configuration: fieldInstanceID
 * names the record field holding the instance id, confFieldName the threshold field of the
 * instance record, fieldName the record field the filter weighs.
 */
public abstract class AbstractConfFilter implements Configurable {
    protected InstanceConf instanceConf;
    protected String fieldInstanceID;
    protected String confFieldName;
    protected String fieldName;

    public void init(Conf conf) {
        instanceConf = (InstanceConf) InstanceFactory.newInstance(conf.getConf("instance-conf"));
        fieldInstanceID = conf.getString("instance-id-field");
        confFieldName = conf.getString("conf-field-name");
        fieldName = conf.getString("field-name");
    }

    /**
     * @return true if the record is to be filtered out.
     */
    public abstract boolean isToBeFiltered(Record record);
}
