/*
 * Routes the records of one summary branch to a single output handler, chosen on the first write.
 * That handler is the configured transactional file handler while the branch's time window plus
 * the branch delay has not yet passed, and the empty-file handler after that. init reads the
 * configuration, and createNew copies it with fresh handler instances for each new branch.
 * calcCommit uses the first record's start time and the creation time to decide readiness, and
 * doPrepare then closes the file. Serialization saves the transactional handler's inner status,
 * the first record and both times; setPersistent uses these to rebuild the handlers.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.AbstractBranch;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.outputmanager.TransFileHandler;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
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
import java.util.TimeZone;

public class TacBranch  extends AbstractBranch
{
	private static final long serialVersionUID = 3048392305518932401L;
	
	/**
	 * Fallback target for records that arrive after the open-file window has closed.
	 */
	protected transient OutputHandler emptyFileHandler;
	/**
	 * Handler actually written to; null until the first record picks one, and reset to null by
	 * setFileHandler so the choice is made again.
	 */
	protected transient OutputHandler actualFileHandler = null;
	protected transient long createTime;
	
	protected transient RecordProcessor recordProcessor;
	protected transient String fieldBranchStartTime;
	protected transient long branchPeriod;
	protected transient long summaryBranchDelay;
	protected transient long summaryCreateDelay;
	/**
	 * Inner status of the transactional handler as read back by readObject0; a value above zero
	 * marks the file as still open.
	 */
	protected transient long fileHandlerPointer;
	
	/**
	 * First record seen by the branch; its start-time field drives every timing decision, so it
	 * must be set before getBranchStartTime is called.
	 */
	protected transient Record record;
	
	public TacBranch()
	{
		super();
		createTime = I3Time.getTime();
	}
	
	/**
	 * Copy constructor used by createNew: shares the record processor, builds new handler
	 * instances so branches do not share open files, and restarts the creation clock.
	 */
	private TacBranch(TacBranch branch)
	{
		super();
		this.recordProcessor = branch.recordProcessor;
		if (branch.m_fileHandler != null)
			this.m_fileHandler = branch.m_fileHandler.createNew();
        // Relies on init having set emptyFileHandler, which both of its configuration paths do.
        this.emptyFileHandler = ((FileHandler)branch.emptyFileHandler).createNew();
        this.fieldBranchStartTime = branch.fieldBranchStartTime;
        this.branchPeriod = branch.branchPeriod;
        this.summaryBranchDelay = branch.summaryBranchDelay;
        this.summaryCreateDelay = branch.summaryCreateDelay;
        this.createTime = I3Time.getTime();
	}
	
	public void init(final Conf conf)
	{
		recordProcessor = (RecordProcessor)InstanceFactory.newInstance(conf.getConf("record-processor"));
		Conf outputManagerConf = null;
		// The output-manager section is optional; when it is missing the exception is swallowed
		// and m_fileHandler stays unset.
		try{
			outputManagerConf = conf.getConf("output-manager");
		}catch(ConfigurationException x){}
		if (outputManagerConf != null)
		{
			m_fileHandler = (FileHandler)InstanceFactory.newInstance(outputManagerConf);
			validateFileHandler(m_fileHandler);
			emptyFileHandler = (FileHandler)InstanceFactory.newInstance(outputManagerConf.getConf("empty-file-handler"));
		}
		else
			emptyFileHandler = (FileHandler)InstanceFactory.newInstance(conf.getConf("empty-file-handler"));
		fieldBranchStartTime = conf.getString("branch-start-time");
		// Defaults are 15 minutes (900,000 ms) for the branch delay and 5 minutes (300,000 ms) for
		// the create delay.
		summaryBranchDelay = conf.getLong("summary-branch-delay", 15*60*1000);
		summaryCreateDelay = conf.getLong("summary-create-time-delay", 5*60*1000);
		branchPeriod = conf.getLong("branch-period");
	}
	
	public Branch createNew()
	{	
		return new TacBranch(this);
	}
	
	public void addRecord(Record aRecord) 
	{
        // Only the first record is kept, so the branch start time comes from it.
        if (record == null)
        	record = aRecord;
        if (actualFileHandler == null)
        {
        	// Decided once per branch, so later records go to the same handler even if the window
        	// closes while the branch is being written.
        	if (isInOpenFileRange())
        		actualFileHandler = m_fileHandler;
        	else
        		actualFileHandler = emptyFileHandler;
        }
        try {
        	actualFileHandler.writeRecord(aRecord);
		} catch (Exception ex) {
			// Checked write failures are rethrown unchecked so the caller's signature stays free
			// of them.
			throw new DataLoaderRTException(ex);
		}
    }
	
	public void addRecord(Record inputRec, Record outputRec) 
	{
        if (record == null)
            record = outputRec;
        // The processor fills the output record from the input before it is written.
        recordProcessor.process(inputRec, outputRec);
        if (actualFileHandler == null)
        {
        	if (isInOpenFileRange())
        		actualFileHandler = m_fileHandler;
        	else
        		actualFileHandler = emptyFileHandler;
        }
        try {
        	actualFileHandler.writeRecord(outputRec);
		} catch (Exception ex) {
			throw new DataLoaderRTException(ex);
		}
    }
	
	protected boolean isInOpenFileRange()
	{
		// Open while start + period + branch delay is not before now; for example, start
		// 1,000,000, period 3,600,000 and delay 900,000 stay open until 5,500,000 ms.
		return (this.getBranchStartTime() + this.getBranchPeriod() + summaryBranchDelay) >= I3Time.getTime();
	}

	public long getBranchPeriod()
    {
        return branchPeriod;
    }

    public long getBranchStartTime()
    {
        return record.getLongValue(fieldBranchStartTime);
    }
	
    public void calcCommit(final Object requestTime)
    {
    	// The commit is ready only when the window plus delay has passed and the branch is older
    	// than the create delay. With start 1,000,000, period 3,600,000, creation time 4,000,000
    	// and default delays, a request at 5,600,000 is ready because 5,500,000 and 4,300,000 are
    	// both below it.
    	readyToCommit = false;
        long commitRequestTime = ((Long)requestTime).longValue();
        readyToCommit = (getBranchStartTime() + getBranchPeriod() + summaryBranchDelay < commitRequestTime)
        		&& (createTime + summaryCreateDelay < commitRequestTime);
    }

    public boolean isPersistent()
    {
    	return true;
    }
    
    public void setPersistent(Object obj)
    {
    	PersistentObject spo = (PersistentObject) obj;
    	Record perRecord = spo.getRecord();
    	record.setPersistent(perRecord);
    	TacBranch persistentBranch = (TacBranch)spo.getBranch();
    	recordProcessor = persistentBranch.recordProcessor;
    	fieldBranchStartTime = persistentBranch.fieldBranchStartTime;
        summaryBranchDelay = persistentBranch.summaryBranchDelay;
        summaryCreateDelay = persistentBranch.summaryCreateDelay;
        branchPeriod = persistentBranch.branchPeriod;
        emptyFileHandler = ((FileHandler)persistentBranch.emptyFileHandler).createNew();
        if(persistentBranch.m_fileHandler != null)
           	m_fileHandler = persistentBranch.m_fileHandler.createNew();
        // If the saved branch had already chosen a handler, a fresh instance of that handler type
        // is used.
        actualFileHandler = persistentBranch.actualFileHandler;
        if (actualFileHandler != null)
        	actualFileHandler = ((FileHandler)actualFileHandler).createNew();
        else if(m_fileHandler != null)
        {
            ((TransFileHandler)m_fileHandler).setInnerStatus(new Long(fileHandlerPointer));
            if (isFileHandlerOpen())
            	actualFileHandler = m_fileHandler;
            else
            	actualFileHandler = emptyFileHandler;
            fileHandlerPointer = 0;
        }
    }
    
	protected void writeObject0(final ObjectOutputStream out) throws IOException
    {
        // Field order here must match readObject0 exactly; the cast requires a transactional
        // handler.
        out.writeUnshared(((TransFileHandler)m_fileHandler).getInnerStatus());
        out.writeUnshared(record);
        out.writeLong(lastUpdateTime);
        out.writeLong(createTime);
    }

    protected void readObject0(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        fileHandlerPointer = ((Long)in.readObject()).longValue();
        record = (Record)in.readObject();
        lastUpdateTime = in.readLong();
        createTime = in.readLong(); 
    }
	
    protected boolean isFileHandlerOpen()
    {
    	if(fileHandlerPointer > 0)
    		return true;
    	return false; 
    }
	
    public void doPrepare() throws TopicException
    {
        // Only an actual FileHandler has a file to close; nothing happens before calcCommit marks
        // the branch ready.
        if(isReadyToCommit())
            try {
            	if (actualFileHandler instanceof FileHandler)
            		((FileHandler)(actualFileHandler)).closeFile();
            } catch(IOException ioe) {
                throw new TopicException(ioe);
            }
    }

    public Record getRecord(Record aRecord)
    {
    	
        // Only refreshes the last-update time; no record is returned.
        lastUpdateTime = I3Time.getTime();
        return null;
    }

	public Collection<Record> getAllRecords() {
		return null;
	}

	public int getRecordCount() {
		return 0;
	}
    
    public void write(FileOutputStream fileOutputStream) throws IOException {
    	fileOutputStream.write(("<Record>" + record + "</Record>").getBytes());
    	
    	// Times are printed in GMT in a human-readable form, with the record wrapped in tags.
    	DateFormat dateFormate = new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz");
	    dateFormate.setTimeZone(TimeZone.getTimeZone("GMT"));	    
	    fileOutputStream.write(("<lastUpdateTime>" + dateFormate.format(new Date(lastUpdateTime)) + "</lastUpdateTime>\n").getBytes());	    
	    fileOutputStream.write(("<createTime>" + dateFormate.format(new Date(createTime)) + "</createTime>\n").getBytes());	 
	}
    
    public void setFileHandler(FileHandler fileHandler)
    {
    	validateFileHandler(fileHandler);
        super.setFileHandler(fileHandler);
        ((TransFileHandler)fileHandler).setInnerStatus(new Long(fileHandlerPointer));
        actualFileHandler = null;
    }
    
    private void validateFileHandler(OutputHandler fileHandler)
    {
        // Rejects any handler that is not a TransFileHandler, because its inner status is needed
        // for persistence.
        if (!(fileHandler instanceof TransFileHandler))
            throw new ConfigurationException("TacBranch: TacBranch's FileHandler (" + fileHandler.getClass().getName() + ") is not Transactive");
    } 
}
