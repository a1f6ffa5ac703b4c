package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecordImp;
import com.sydalia.api.dataloader.infra.record.Record;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A read-only record stamped with the moment it was last used. The stamps come from one counter,
 * so they order uses strictly, and the natural order puts the least recently used first.
 */
public class TimeStampRecordWrapper extends ReadOnlyRecordImp implements Comparable<TimeStampRecordWrapper> {
    private static final long serialVersionUID = 1L;

    private static final AtomicLong STAMPS = new AtomicLong();

    protected long m_stamp;

    public TimeStampRecordWrapper(Record record) {
        super(record);
        restamp();
    }

    public void restamp() {
        m_stamp = STAMPS.incrementAndGet();
    }


    public int compareTo(TimeStampRecordWrapper other) {
        return Long.compare(m_stamp, other.m_stamp);
    }
}
