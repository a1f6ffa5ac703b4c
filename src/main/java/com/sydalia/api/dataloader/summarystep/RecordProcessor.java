package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.functions.AbstractFunction;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds or updates an output record from an input record by applying the configured functions
 * in order; every child entry is a function.
 */
public class RecordProcessor implements Configurable {
    protected List<AbstractFunction> m_functions = new ArrayList<AbstractFunction>();

    public void init(Conf conf) {
        Iterator<Conf> iter = conf.getConfs();
        while (iter.hasNext()) {
            m_functions.add((AbstractFunction) InstanceFactory.newInstance(iter.next()));
        }
    }

    public void process(Record inputRec, Record outputRec) {
        for (int i = 0; i < m_functions.size(); i++) {
            m_functions.get(i).doFunc(inputRec, outputRec);
        }
    }
}
