/*
 * Extends the file input manager's run check: a run is held back while the dependent file list
 * builder reports any file.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.File;
import java.util.Iterator;

public class DependentFileInputManager extends FileInputManager {

	
	public DependentFileInputManager() {
		super();
	}

	public DependentFileInputManager(
			FileListBuilder fileListBuilderIn,
			AbstractFileStateWrapper fileStateWrapperIn,
			long maxFilesPerTran,
			long maxRecordsPerTran,
			long recordsBeforeTS
			) {
		super(
				fileListBuilderIn,
				fileStateWrapperIn,
				maxFilesPerTran,
				maxRecordsPerTran,
				recordsBeforeTS
				);
	}

	public void init(Conf conf) {
		super.init(conf);
		Conf dependentConf = conf.getConf("dependent-file-list-builder");
		// The builder is created only when the section has child entries; otherwise it stays null
		// and isToRun skips the dependent check.
		if (dependentConf.getConfsList().size() > 0)
			dependentFileListBuilder = (FileListBuilder) InstanceFactory.newInstance(conf.getConf("dependent-file-list-builder"));
	}

	public boolean isToRun() {
		boolean shouldRun = super.isToRun();
		// The dependent list is consulted only after the output capacity check has passed; one
		// listed file is enough to block the run.
		if (shouldRun && dependentFileListBuilder != null) {
			Iterator<File> files = dependentFileListBuilder.getFiles().iterator();
			if (files.hasNext()) shouldRun = false;
		}
		return shouldRun;
	}
}
