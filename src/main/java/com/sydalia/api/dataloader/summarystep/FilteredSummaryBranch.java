/*
 * Writes the summary records in two groups at prepare time. Records that the filter manager does
 * not select are written one at a time. Selected records are rewritten by the identifiers
 * processor and added to a fresh branch of the same type, which uses the aggregators processor;
 * that branch's collected records are then written as one batch. The two processors and the filter
 * manager come from init or setPersistent, and clones share those same instances.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.filters.FilterManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Function :
 * <p/>
 * 1. Setting snapshot specific filtered information into the summary branch
 * 2. Creating new branch in order to keep only specific aggregation in the business specific data
 */
public class FilteredSummaryBranch extends SummaryBranch {
    /**
     * These are transient, so they are not serialized; setPersistent restores them from the
     * persisted branch.
     */
    protected transient RecordProcessor filterIdentRecordProcessor;
    protected transient RecordProcessor filterAggRecordProcessor;
    protected transient FilterManager filterManager;

    public FilteredSummaryBranch() {
        super();
    }

    /**
     * Implicit constructor used for cloning
     *
     * @param aBranch the input branch
     */
    protected FilteredSummaryBranch(FilteredSummaryBranch aBranch) {
        super(aBranch);
        // Only the references are copied, so a clone shares its processors and filter manager with
        // the branch it came from.
        filterIdentRecordProcessor = aBranch.filterIdentRecordProcessor;
        filterAggRecordProcessor = aBranch.filterAggRecordProcessor;
        filterManager = aBranch.filterManager;
    }

    /**
     * Initializes the branch
     *
     * @param conf - the input conf
     */
    @Override
    public void init(Conf conf) {

        super.init(conf);
        // Each collaborator is built from its own sub-configuration under these keys.
        filterIdentRecordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("filter-identifiers-record-processor"));
        filterAggRecordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("filter-aggregators-record-processor"));
        filterManager = (FilterManager) InstanceFactory.newInstance(conf.getConf("filter-manager"));

    }

    /**
     * Creates a new branch of the same type.
     */
    @Override
    public Branch createNew() {
        return new FilteredSummaryBranch(this);
    }

    /**
     * For the persistace part of the branch
     */
    @Override
    public void setPersistent(Object obj) {
        PersistentObject spo = (PersistentObject) obj;
        FilteredSummaryBranch persistentBranch = (FilteredSummaryBranch) spo.getBranch();
        // The transient collaborators are taken from the persisted branch before the superclass
        // restores the rest of its state.
        filterIdentRecordProcessor = persistentBranch.filterIdentRecordProcessor;
        filterAggRecordProcessor = persistentBranch.filterAggRecordProcessor;
        filterManager = persistentBranch.filterManager;

        super.setPersistent(obj);

    }

    /**
     * Prepare
     */
    @Override
    public void doPrepare() throws TopicException {

        // Nothing is written or cleared unless the branch is ready to commit.
        if (isReadyToCommit()) {
            try {
                FilteredSummaryBranch filteredBranch;
                filteredBranch = (FilteredSummaryBranch) this.createNew();


                // The new branch adds records through the aggregators processor instead of the one
                // this branch uses.
                filteredBranch.recordProcessor = filterAggRecordProcessor;

                Collection<Record> filteredOutRecordsCollection = new LinkedList<Record>();
                Record curRec;
                Iterator<Record> recIter = summaryHash.values().iterator();
                //iterating over the filtered records
                while (recIter.hasNext()) {
                    curRec = recIter.next();
                    // Selected records are held back for re-aggregation rather than written now.
                    if (filterManager.isToBeFiltered(curRec)) {
                        filteredOutRecordsCollection.add(curRec);
                    } else {
                        m_fileHandler.writeRecord(curRec);
                    }
                }
                // The map is cleared only after the loop, because the iterator is still reading
                // its values view.
                summaryHash.clear();

                //change the records to aggregators filter and add them to a new hashtable
                recIter = filteredOutRecordsCollection.iterator();
                while (recIter.hasNext()) {
                    curRec = recIter.next();
                    // The record is both input and output, so its identifiers are rewritten in
                    // place before it is re-added.
                    filterIdentRecordProcessor.process(curRec, curRec);
                    filteredBranch.addRecord(curRec);
                }
                m_fileHandler.writeRecord(filteredBranch.summaryHash.values());
            } catch (OutputterException ex) {
                // The checked output error is wrapped in the exception type this method declares.
                throw new TopicException(ex);
            }
        }
    }
}
