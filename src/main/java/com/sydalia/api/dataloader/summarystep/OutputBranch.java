package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.BranchAdapter;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * A branch that write records to FileHandler;
 */
public class OutputBranch extends BranchAdapter {
    /**
     * Constructor
     */
    public OutputBranch() {

    }

    /**
     * Implicit constructor used for cloning
     *
     * @param aBranch the input branch
     */
    private OutputBranch(OutputBranch aBranch) {

        // A copy gets its own handler made by createNew rather than sharing the source's handler.
        // With no handler, it stays null.
        if (aBranch.m_fileHandler != null) {
            this.m_fileHandler = aBranch.m_fileHandler.createNew();
        }

    }

    /**
     * Initializes the branch
     *
     * @param conf - the input conf
     */
    @Override
    public void init(Conf conf) {
        // "output-manager" is optional. A missing entry leaves m_fileHandler null.
        Conf outputConf = null;
        try {
            outputConf = conf.getConf("output-manager");
        } catch (ConfigurationException e) {
            //no output manager configured
        }

        if (outputConf != null) {
            m_fileHandler = (FileHandler) InstanceFactory.newInstance(outputConf);
        }

    }

    /**
     * Creates a new branch of the same type.
     */
    @Override
    public Branch createNew() {
        return new OutputBranch(this);
    }

    @Override
    public void addRecord(Record record) {
        // addRecord cannot throw checked exceptions, so any write failure is wrapped in the
        // unchecked DataLoaderRTException.
        try {
            if (m_fileHandler != null) {
                m_fileHandler.writeRecord(record);
            }
        } catch (Exception ex) {
            throw new DataLoaderRTException(ex);
        }
    }
    /**
     * For the persistace part of the branch
     */
    @Override
    public void setPersistent(Object obj) {
        // A fresh handler is derived from the persisted branch's handler.
        OutputBranch persistentBranch = (OutputBranch) ((PersistentObject) obj).getBranch();
        if (persistentBranch.m_fileHandler != null)
            this.m_fileHandler = persistentBranch.m_fileHandler.createNew();
    }

    /**
     * Every call marks this branch ready to commit, whatever obj is.
     */
    @Override
    public void calcCommit(Object obj) {
        this.readyToCommit = true;
    }
}
