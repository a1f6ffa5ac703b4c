/*
 * Decides per record whether an average built from its own fields is below a per-instance
 * threshold. init reads a divisor and two optional field-name lists. isToBeFiltered fetches the
 * configuration record for the record's instance ID, sums the listed long and double fields, and
 * divides the sum by the counter field and the divisor. It returns true only when the counter is
 * non-zero and the result is under that configuration record's threshold.
 */
package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

public class AvgConfFilter extends AbstractConfFilter {

    public String[] longSumFieldArr;
    public String[] doubleSumFieldArr;
    double devider;

    public void init(Conf conf) {
        super.init(conf);

        devider = conf.getDouble("devider", 1000);

        try {
            longSumFieldArr = conf.getStringArray("long-sum-fields", "field-name");
        }
        catch (ConfigurationException ex) {}

        try {
            doubleSumFieldArr = conf.getStringArray("double-sum-fields", "field-name");
        }
        catch (ConfigurationException ex) {}
    }

    public boolean isToBeFiltered(Record record) {
        ReadOnlyRecord confRec = instanceConf.getRecord(new Long(record.getLongValue(fieldInstanceID)));

        double val = confRec.getDoubleValue(confFieldName);

        double counterVal = record.getDoubleValue(fieldName);
        double fieldVal = 0;

        if (longSumFieldArr != null)
            for (int i = 0;i < longSumFieldArr.length;i++)
                fieldVal += record.getLongValue(longSumFieldArr[i]);

        if (doubleSumFieldArr != null)
            for (int i = 0;i < doubleSumFieldArr.length;i++)
                fieldVal += record.getDoubleValue(doubleSumFieldArr[i]);


        if (counterVal == 0) //avoid divide by zero
            return false;

        // Example: sums of 5000, a counter of 2 and a divisor of 1000 give 2.5, so a threshold of
        // 3 returns true and a threshold of 2.5 returns false.
        if ((fieldVal / counterVal / devider) >= val)
            return false;

        return true;
    }
}
