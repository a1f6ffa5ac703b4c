package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.AbstractBranch;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * A branch that semi-transactionally writes records to a file
 * <p/>
 * addRecord(aRecord) - adds a record to the file. The first record written to a closed file opens it
 * and starts the <code>summaryBranchDelay</code> counter.
 * <p/>
 * Once the <code>summaryBranchDelay</code> has passed since the file was opened, the records are signed
 * and the file is marked as closed. This is checked when a record is added, in isReadyToCommit(obj)
 * and in doPrepare().
 */
public class SemiTranBranch extends AbstractBranch {
    /**
     * These fields are transient and writeObject0 writes nothing. After a reload, setPersistent
     * restores the delay and the closed state; fileCreateTime is not restored.
     */
    protected transient long summaryBranchDelay;
    protected transient long fileCreateTime;
    protected transient boolean m_fileClosed;


    /**
     * Constructor
     */
    public SemiTranBranch() {
    }

    /**
     * Implicit constructor used for cloning
     *
     * @param aBranch the input SemiTranBranch
     */
    private SemiTranBranch(SemiTranBranch aBranch) {
        // A copy gets its own handler and starts closed, so its first record opens a new file and
        // restarts the timer.
        if (aBranch.m_fileHandler != null)
            this.m_fileHandler = aBranch.m_fileHandler.createNew();
        this.summaryBranchDelay = aBranch.summaryBranchDelay;
        this.fileCreateTime = System.currentTimeMillis();
        this.m_fileClosed = true;
    }

    /**
     * Initializes the branch
     *
     * @param conf - the input conf
     */
    @Override
    public void init(Conf conf) {
        Conf fileHandlerConf = null;
        try {
            fileHandlerConf = conf.getConf("output-manager");
        } catch (ConfigurationException e) {
            //no output manager configured
        }

        if (fileHandlerConf != null) {
            m_fileHandler = (FileHandler) InstanceFactory.newInstance(fileHandlerConf);
        }

        // The delay is in milliseconds and defaults to 60000 when unset.
        summaryBranchDelay = conf.getLong("summary-branch-delay", 60000);
        fileCreateTime = System.currentTimeMillis();
    }

    @Override
    public Branch createNew() {
        return new SemiTranBranch(this);
    }

    @Override
    public void addRecord(Record aRecord) {
        try {
            // The record is written before the state check, so the first record after a close
            // lands in the new file. Later records can trigger signing, and the triggering record
            // is included. Example: delay 60000, file opened at 1000, record added at 61001: the
            // record is written, then the file is signed.
            if (m_fileHandler == null) {
                return;
            }
            m_fileHandler.writeRecord(aRecord);
            if (this.isFileClosed()) {
                fileCreateTime = System.currentTimeMillis();
                this.setFileClosed(false);
            } else {
                doSemiCommit();
            }
        } catch (OutputterException ex) {
            throw new DataLoaderRTException(ex);
        }
    }

    /**
     * Paired records are ignored by this branch.
     */
    @Override
    public void addRecord(Record inputRec, Record outputRec) {
//		Nothing to do
    }


    protected void setFileClosed(boolean fileClosed) {
        m_fileClosed = fileClosed;
    }


    protected boolean isFileClosed() {
        return m_fileClosed;
    }

    /**
     * The flag is cleared regardless of obj; this class never assigns it true.
     */
    @Override
    public void calcCommit(Object obj) {
        this.readyToCommit = false;
    }

    /**
     * The interface that checks and return true if the Branch is ready to be commited
     *
     * @return true if ready to be commited
     */
    @Override
    public boolean isReadyToCommit() {
        return readyToCommit;
    }

    /**
     * Signs the open file if its delay has passed, then returns whether the Branch is ready to be commited
     *
     * @return true if ready to be commited
     */
    @Override
    public boolean isReadyToCommit(Object obj) {

        // This check has a side effect: an open file past its delay is signed and closed here.
        if (!isFileClosed()) {
            doSemiCommit();
        }

        return readyToCommit;
    }


    protected void doSemiCommit() {
        // The comparison is strict. Opened at 1000 with a 60000 delay, the file is signed only
        // after 61000, not at 61000 exactly.
        if (System.currentTimeMillis() > fileCreateTime + summaryBranchDelay) {
            try {
                m_fileHandler.signRecords();
            } catch (OutputterException ex) {
                try {
                    // Deletion is best effort, and its failure is dropped so the signing error is
                    // the one thrown.
                    m_fileHandler.deleteRecords();
                } catch (Exception e) {
                }
                throw new DataLoaderRTException(ex);
            } finally {
                // The file is closed whether or not signing succeeds, so the next record opens a
                // new one.
                setFileClosed(true);
            }
        }
    }

    @Override
    public boolean isPersistent() {
        // The branch is persistent only when a file handler exists.
        if (m_fileHandler != null)
            return true;
        else
            return false;
    }

    @Override
    public void setPersistent(Object obj) {
        PersistentObject spo = (PersistentObject) obj;
        SemiTranBranch persistentBranch = (SemiTranBranch) spo.getBranch();
        if (persistentBranch.m_fileHandler != null)
            this.m_fileHandler = persistentBranch.m_fileHandler.createNew();
        this.summaryBranchDelay = persistentBranch.summaryBranchDelay;
        // A reloaded branch starts closed, so its first record reopens a file and restarts the
        // timer.
        this.m_fileClosed = true;

    }

    /**
     * Nothing is written to the stream by this branch
     *
     * @param out - the stream to write
     * @throws IOException - uf unable to write
     */
    @Override
    protected void writeObject0(ObjectOutputStream out) throws IOException {

    }


    /**
     * Nothing is read from the stream by this branch
     *
     * @param in - the stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    protected void readObject0(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
    }

    @Override
    public void doPrepare() throws TopicException {
//        only prepare if File Is Not Closed (cause otherwise - there is no new file)
        if (!isFileClosed()) {
            doSemiCommit();
        }

    }

    @Override
    public void doCommit() throws TopicException {

//	Nothing to do

    }

    /**
     * Records go straight to the file and none are kept in memory. The lookups return null and the
     * count is 0.
     */
    public Record getRecord(Record aRecord) {
        return null;
    }

    @Override
    public Collection<Record> getAllRecords() {
        return null;
    }

    @Override
    public int getRecordCount() {
        return 0;
    }


}
