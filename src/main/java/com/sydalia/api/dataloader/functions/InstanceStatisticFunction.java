/*
 * Copies a record's value field into an output field only when the record's name field is one of a
 * configured set of counter names.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.HashMap;

public class InstanceStatisticFunction extends AbstractFunction {
    public String name;
    public String value;
    public String out;

    protected HashMap<String, String> counterNameHash;

    public void init(Conf conf) {
        super.init(conf);

        String[] counterNames = conf.getStringArray("counter-optional-names", "counter-name");
        // An empty list leaves the map null, so doFunc never writes anything.
        if (counterNames.length > 0) {
            counterNameHash = new HashMap<String, String>();

            for (int i = 0; i < counterNames.length; i++)
                counterNameHash.put(counterNames[i], counterNames[i]);
        }
        else
            counterNameHash = null;
    }

    public void doFunc(Record inputRec, Record outputRec) {
        String curName = inputRec.getStringValue(name);
        // A name absent from the map leaves outputRec unchanged; each name is stored as both key
        // and value, but only the keys are checked.
        if ((counterNameHash != null) && (counterNameHash.containsKey(curName)))
            outputRec.setDoubleValue(out, inputRec.getDoubleValue(value));
    }
}
