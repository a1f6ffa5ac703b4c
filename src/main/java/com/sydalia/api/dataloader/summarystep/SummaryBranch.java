/*
 * Holds one summary table: a configured comparator matches input records, and each group is kept
 * as a single summary record into which a configured processor merges every match. calcCommit uses
 * the branch's start time, period, creation time and last update to decide whether the branch may
 * be written. doPrepare and doPostPrepare then write and finalise all summaries through the file
 * handler when isReadyToCommit holds. writeObject0 and readObject0 save state by hand; readObject0
 * leaves the records in a temporary map, and setPersistent copies configuration from a configured
 * branch and rebuilds the sorted table.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.outputmanager.AbstractBranch;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.time.I3Time;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The Branch is for collecting one or several summary records and
 * outputting summary records to one file. Sub-class of the branch
 * could define their own strategy to decide when to output.
 */
public class SummaryBranch extends AbstractBranch {

    private static final long serialVersionUID = 3984002930103415692L;
    /**
     * Every field is transient; writeObject0 saves only the table and the two timestamps, and
     * configuration comes back through setPersistent.
     */
    protected transient RecordProcessor recordProcessor;
    protected transient RecordComparator recordComparator;
    /**
     * Sorted by recordComparator, so records the comparator treats as equal share one entry; every
     * insertion maps a record to itself.
     */
    protected transient TreeMap<Record, Record> summaryHash;
    /**
     * Filled only by readObject0 and cleared by setPersistent.
     */
    protected transient Map<Object, Object> tempSummaryMap = null;
    protected transient String fieldBranchStartTime;
    protected transient long branchPeriod;
    protected transient long summaryExportDelay;
    protected transient long summaryBranchDelay;
    protected transient long summaryLastUTDelay;
    protected transient long createTime;

    /**
     * Used for deserialization.
     */
    public SummaryBranch() {
    }

    /**
     * Shares processor and comparator with the source but gets a new file handler from createNew
     * and an empty table; both timestamps restart at the current time.
     */
    protected SummaryBranch(SummaryBranch source) {
        this.recordProcessor = source.recordProcessor;
        this.recordComparator = source.recordComparator;
        if (source.m_fileHandler != null) {
            this.m_fileHandler = source.m_fileHandler.createNew();
        }
        this.fieldBranchStartTime = source.fieldBranchStartTime;
        this.summaryBranchDelay = source.summaryBranchDelay;
        this.summaryLastUTDelay = source.summaryLastUTDelay;
        this.branchPeriod = source.branchPeriod;
        this.lastUpdateTime = I3Time.getTime();
        this.createTime = this.lastUpdateTime;
        summaryHash = new TreeMap<Record, Record>(recordComparator);
    }

    public void init(Conf conf) {
        this.recordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("record-processor"));
        this.recordComparator = (RecordComparator) InstanceFactory.newInstance(conf.getConf("comparator"));
        Conf outputManagerConf = null;
        try {
            outputManagerConf = conf.getConf("output-manager");
        } catch (ConfigurationException x) {
        }
        if (outputManagerConf != null) {
            this.m_fileHandler = (FileHandler) InstanceFactory.newInstance(outputManagerConf);
        }
        summaryHash = new TreeMap<Record, Record>(recordComparator);
        this.fieldBranchStartTime = conf.getString("branch-start-time");
        // The default export delay is 90 * 1000 = 90000, in the same units as the times it is
        // added to; the branch and update-time delays default to it.
        this.summaryExportDelay = conf.getLong("summary-export-delay", 90 * 1000);
        this.summaryBranchDelay = conf.getLong("summary-branch-delay", summaryExportDelay);
        this.summaryLastUTDelay = conf.getLong("summary-update-time-delay", summaryExportDelay);
        this.branchPeriod = conf.getLong("branch-period");
        this.lastUpdateTime = I3Time.getTime();
        this.createTime = lastUpdateTime;
    }

    public Branch createNew() {
        return new SummaryBranch(this);
    }

    /* A branch rebuilt by reloading has no summaryHash until setPersistent is called. */
    public boolean isPersistent() {
        return summaryHash != null;
    }

    /* Rebuild this non-persistent branch from persistent branch. */
    public void setPersistent(Object obj) {
        // Must follow readObject0: it iterates tempSummaryMap, which is null on a branch built by
        // init or createNew.
        PersistentObject spo = (PersistentObject) obj;
        Record record = spo.getRecord();
        SummaryBranch persistentBranch = (SummaryBranch) spo.getBranch();
        this.recordProcessor = persistentBranch.recordProcessor;
        this.recordComparator = persistentBranch.recordComparator;

        if (persistentBranch.m_fileHandler != null) {
            this.m_fileHandler = persistentBranch.m_fileHandler.createNew();
        }
        this.fieldBranchStartTime = persistentBranch.fieldBranchStartTime;
        this.summaryExportDelay = persistentBranch.summaryExportDelay;
        this.summaryBranchDelay = persistentBranch.summaryBranchDelay;
        this.summaryLastUTDelay = persistentBranch.summaryLastUTDelay;
        this.branchPeriod = persistentBranch.branchPeriod;

        summaryHash = new TreeMap<Record, Record>(recordComparator);
        // Only the keys are re-inserted, each mapped to itself as addRecord does.
        Iterator<?> valIter = tempSummaryMap.keySet().iterator();
        Record curRecord = null;
        while (valIter.hasNext()) {
            curRecord = (Record) valIter.next();
            // Each record is given the persistent object's default record before it goes back into
            // the table.
            curRecord.setPersistent(record);
            summaryHash.put(curRecord, curRecord);
        }
        tempSummaryMap = null;
    }

    /**
     * readObject0 reads the same three items in the same order (map, lastUpdateTime, createTime),
     * so a change to one side needs the same change on the other.
     */
    protected void writeObject0(ObjectOutputStream out) throws IOException {
        UnsharedObjectsSerializor.writeMap(summaryHash, out);
        out.writeLong(lastUpdateTime);
        out.writeLong(createTime);
    }

    protected void readObject0(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // A plain HashMap is used because the comparator is transient and not yet restored;
        // setPersistent sorts the records later.
        tempSummaryMap = new HashMap<Object, Object>();
        UnsharedObjectsSerializor.readMap(tempSummaryMap, in);
        lastUpdateTime = in.readLong();
        createTime = in.readLong();
    }

    protected Record getRecord(Record record) {
        return summaryHash.get(record);
    }

    /**
     * Returns all summary records of this branch.
     */
    public Collection<Record>  getAllRecords() {
        return summaryHash.values();
    }
    
    /**
     * Overwrite this method for customizing input record processing.
     * @param record the input record
     */
    public void addRecord(Record record) {
        // The first record of a group becomes the summary itself and is processed into itself;
        // later matches are merged into it. Three records with equal keys leave one entry after
        // three process calls.
        Record rec = getRecord(record);
        if (rec == null) {
            summaryHash.put(record, record);
            rec = record;
        }
        recordProcessor.process(record, rec);
        lastUpdateTime = I3Time.getTime();
    }

    /**
     * Like addRecord(Record), but outputRec is the key and summary, and inputRec is what gets
     * merged in.
     */
    public void addRecord(Record inputRec, Record outputRec) {
        Record rec = getRecord(outputRec);
        if (rec == null) {
            summaryHash.put(outputRec, outputRec);
            rec = outputRec;
        }
        recordProcessor.process(inputRec, rec);
        lastUpdateTime = I3Time.getTime();
    }

    public int getRecordCount() {
        return summaryHash.size();
    }

    public long getBranchPeriod() {
        return branchPeriod;
    }

    public long getBranchStartTime() {
        // Reads the start time from the first record in comparator order; on an empty table
        // firstKey throws NoSuchElementException, so calcCommit needs at least one record.
        Record keyRecord = summaryHash.get(summaryHash.firstKey());
        return keyRecord.getLongValue(fieldBranchStartTime);
    }

    /**
     * obj must be a Long holding the commit request time.
     */
    public void calcCommit(Object obj) {
        readyToCommit = false;
        long commitRequestTime = ((Long) obj).longValue();
        // With start 1000 and period 500 the period ends at 1500; a branch created at 1200 uses
        // the branch delay, and one created at 1600 uses the update-time delay.
        if (createTime < getBranchStartTime() + getBranchPeriod()) {
            readyToCommit = calcCommitForBranchDelay(commitRequestTime);
        } else {
            // branch created after its period ended: commit once it has
            // not been updated for the configured delay
            readyToCommit = calcCommitForUpdateTime(commitRequestTime);
        }
    }

    protected boolean calcCommitForBranchDelay(long commitRequestTime) {
        // With start 1000, period 500 and delay 100, the branch is ready only for request times
        // above 1600.
        return getBranchStartTime() + getBranchPeriod() + summaryBranchDelay < commitRequestTime;
    }

    protected boolean calcCommitForUpdateTime(long commitRequestTime) {
        // With last update 1750 and delay 100, the branch is ready only for request times above
        // 1850; each addRecord moves this point later.
        return getLastUpdateTime() + summaryLastUTDelay < commitRequestTime;
    }

    public void doPrepare() throws TopicException {
        if (isReadyToCommit()) {
            try {
                m_fileHandler.writeRecord(summaryHash.values());
            } catch (OutputterException ex) {
                throw new TopicException(ex);
            }
        }
    }

    public void doPostPrepare() throws TopicException {
        if (isReadyToCommit()) {
            try {
                m_fileHandler.finalizeWriting();
            } catch (OutputterException ex) {
                throw new TopicException(ex);
            }
        }
    }

    /**
     * Writes a text dump: each entry becomes a RecordEntry holding Key and Value from the records'
     * toString, which are the same object in this table, followed by both timestamps.
     */
    @Override
    public void write(FileOutputStream fileOutputStream) throws IOException {
        Iterator<Map.Entry<Record, Record>> entryIter = summaryHash.entrySet().iterator();
        Map.Entry<Record, Record> entry;
        Record key = null;
        Record value = null;
        fileOutputStream.write("<Records>\n".getBytes());
        while (entryIter.hasNext()) {
            entry = entryIter.next();
            key = entry.getKey();
            value = entry.getValue();

            fileOutputStream.write("<RecordEntry>\n".getBytes());
            fileOutputStream.write("<Key>\n".getBytes());
            // getBytes uses the platform default charset.
            fileOutputStream.write((key + "\n").getBytes());
            fileOutputStream.write("</Key>\n".getBytes());
            fileOutputStream.write("<Value>\n".getBytes());
            fileOutputStream.write((value + "\n").getBytes());
            fileOutputStream.write("</Value>\n".getBytes());
            fileOutputStream.write("</RecordEntry>\n".getBytes());
        }
        fileOutputStream.write("</Records>\n".getBytes());
        //format the last update time and create time
        DateFormat dateFormate = new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz");
        // Timestamps are printed in GMT whatever the local time zone.
        dateFormate.setTimeZone(TimeZone.getTimeZone("GMT"));
        fileOutputStream.write(("<lastUpdateTime>" + dateFormate.format(new Date(lastUpdateTime)) + "</lastUpdateTime>\n").getBytes());
        fileOutputStream.write(("<createTime>" + dateFormate.format(new Date(createTime)) + "</createTime>\n").getBytes());
    }
}
