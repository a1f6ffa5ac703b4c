package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.MaintenanceTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the records of the input files the file list builder finds, one file after the other,
 * each through its own copy of the file state wrapper. A transaction ends after
 * maxRecordsPerTran records or maxFilesPerTran files; on commit every file read in it is disposed
 * of (or, when partly read, its position is saved), on rollback the files are read again from
 * their saved positions.
 * <pre>
 * &lt;input-manager class="...FileInputManager"&gt;
 *   &lt;file-list-builder class="...FileListBuilder"&gt;...&lt;/file-list-builder&gt;
 *   &lt;file-state-wrapper class="...FileStateWrapper"&gt;...&lt;/file-state-wrapper&gt;
 *   &lt;max-files-per-transaction&gt;10&lt;/max-files-per-transaction&gt;
 *   &lt;max-records-per-transaction&gt;10000&lt;/max-records-per-transaction&gt;
 *   &lt;records-before-timestamp&gt;1000&lt;/records-before-timestamp&gt;
 * &lt;/input-manager&gt;
 * </pre>
 */
public class FileInputManager extends AbstractInputManager implements TwoPhaseCommitTopicInterface, MaintenanceTopicInterface {
	protected FileListBuilder fileListBuilder;
	protected AbstractFileStateWrapper fileStateWrapper;
	protected long maxFilesPerTran = Long.MAX_VALUE;
	protected long maxRecordsPerTran = Long.MAX_VALUE;
	protected long recordsBeforeTS = Long.MAX_VALUE;

	protected LinkedList<File> pendingFiles = new LinkedList<File>();
	protected List<AbstractFileStateWrapper> tranFiles = new ArrayList<AbstractFileStateWrapper>();
	protected AbstractFileStateWrapper currentFile = null;
	protected long tranRecords = 0;
	protected long recordsSinceTS = 0;

	public FileInputManager() {
		super();
	}

	public FileInputManager(FileListBuilder fileListBuilderIn, AbstractFileStateWrapper fileStateWrapperIn, long maxFilesPerTran,
			long maxRecordsPerTran, long recordsBeforeTS) {
		super();
		this.fileListBuilder = fileListBuilderIn;
		this.fileStateWrapper = fileStateWrapperIn;
		this.maxFilesPerTran = maxFilesPerTran;
		this.maxRecordsPerTran = maxRecordsPerTran;
		this.recordsBeforeTS = recordsBeforeTS;
		this.outputDirectoriesList = new LinkedList<OutputLimitParameters>();
	}

	public void init(Conf conf) {
		super.init(conf);
		fileListBuilder = (FileListBuilder) InstanceFactory.newInstance(conf.getConf("file-list-builder"));
		fileStateWrapper = (AbstractFileStateWrapper) InstanceFactory.newInstance(conf.getConf("file-state-wrapper"));
		maxFilesPerTran = conf.getLong("max-files-per-transaction", Long.MAX_VALUE);
		maxRecordsPerTran = conf.getLong("max-records-per-transaction", Long.MAX_VALUE);
		recordsBeforeTS = conf.getLong("records-before-timestamp", Long.MAX_VALUE);
	}

	/**
	 * @return the next input record, or null when the transaction is full or no input is left.
	 */
	public Record next() throws Exception {
		while (true) {
			if (currentFile != null && tranRecords < maxRecordsPerTran && currentFile.hasNext()) {
				Record record = currentFile.process();
				tranRecords++;
				recordsSinceTS++;
				return record;
			}
			if (currentFile != null) {
				if (tranRecords >= maxRecordsPerTran)
					return null;
				currentFile.markLoaded();
				currentFile.close();
				currentFile = null;
			}
			if (tranFiles.size() >= maxFilesPerTran)
				return null;
			File file = nextFile();
			if (file == null)
				return null;
			currentFile = fileStateWrapper.createNew();
			tranFiles.add(currentFile);
			currentFile.manage(file);
		}
	}

	public void doPrepare() throws TopicException {
	}

	public void doCommit() throws TopicException {
		try {
			if (currentFile != null && !currentFile.hasNext()) {
				currentFile.markLoaded();
				currentFile.close();
				currentFile = null;
			}
			Iterator<AbstractFileStateWrapper> iter = tranFiles.iterator();
			while (iter.hasNext()) {
				AbstractFileStateWrapper wrapper = iter.next();
				wrapper.doCommit();
				if (wrapper != currentFile)
					iter.remove();
			}
		}
		catch (Exception ex) {
			throw new TopicException(ex);
		}
		tranRecords = 0;
	}

	/**
	 * Drops what was read; the files are listed again and resume from their saved positions.
	 */
	public void doRollback() throws TopicException {
		Iterator<AbstractFileStateWrapper> iter = tranFiles.iterator();
		while (iter.hasNext()) {
			iter.next().close();
		}
		tranFiles.clear();
		pendingFiles.clear();
		currentFile = null;
		tranRecords = 0;
	}

	public void doMaintenance(Object obj) throws TopicException {
		fileStateWrapper.doMaintenance(obj);
	}

	protected File nextFile() {
		if (pendingFiles.isEmpty()) {
			Iterator<File> iter = fileListBuilder.getFiles().iterator();
			while (iter.hasNext()) {
				File file = iter.next();
				if (!isManaged(file))
					pendingFiles.add(file);
			}
		}
		while (!pendingFiles.isEmpty()) {
			File file = pendingFiles.removeFirst();
			if (file.exists())
				return file;
		}
		return null;
	}

	protected boolean isManaged(File file) {
		Iterator<AbstractFileStateWrapper> iter = tranFiles.iterator();
		while (iter.hasNext()) {
			if (iter.next().getFileName().equals(file.getName()))
				return true;
		}
		return false;
	}
}
