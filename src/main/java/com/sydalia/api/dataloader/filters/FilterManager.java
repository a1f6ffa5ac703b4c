/*
 * Holds the filters built from the configuration's child entries and asks each in turn. The first
 * one that filters out the record ends the check, and with no filters nothing is filtered out.
 */
package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Filters a record out when any of its filters does; every child entry is a filter.
 */
public class FilterManager implements Configurable {
    protected List<AbstractConfFilter> m_filters = new ArrayList<AbstractConfFilter>();

    public void init(Conf conf) {
        Iterator<Conf> iter = conf.getConfs();
        while (iter.hasNext()) {
            // A child whose class is not an AbstractConfFilter fails here with ClassCastException.
            m_filters.add((AbstractConfFilter) InstanceFactory.newInstance(iter.next()));
        }
    }

    public boolean isToBeFiltered(Record record) {
        for (int i = 0; i < m_filters.size(); i++) {
            if (m_filters.get(i).isToBeFiltered(record))
                return true;
        }
        return false;
    }
}
