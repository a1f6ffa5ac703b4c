/*
 * Base for input managers that allow a run only while the configured output directories are under
 * their capacity limits. init reads the first limit-output section and builds one
 * OutputLimitParameters per output-manager entry, each limit falling back to the section default.
 * isToRun checks every directory's entry count and total byte size against those limits.
 * failedLastTime keeps a blocked state from logging the same warning on every call.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractInputManager implements InputManager {

	protected FileListBuilder dependentFileListBuilder = null;
	protected List<OutputLimitParameters> outputDirectoriesList = null;
	protected long defaultOutputMaxFiles = 0;
	protected long defaultOutputMaxDirSize = 0;
	protected boolean failedLastTime = false;

	public void init(Conf conf) {
		
		// Only the first limit-output section is read. The list starts empty, so without the
		// section isToRun always returns true.
		Iterator<Conf> outputConfs = conf.getConfs("limit-output");
		outputDirectoriesList = new LinkedList<OutputLimitParameters>();
			
		if (outputConfs.hasNext()) {
			//limit-output section exists 
			Conf outputConf = outputConfs.next();
			List<Conf> confsList = outputConf.getConfsList("output-manager");
			File outputPath = null;
			
			defaultOutputMaxFiles = outputConf.getLong("output-max-files", 0);
			defaultOutputMaxDirSize = outputConf.getLong("output-max-dir-size", 0);
			
			Iterator<Conf> confIter = confsList.iterator();
			Conf outputLimitConf = null;
			
			while (confIter.hasNext() ) {
				outputLimitConf = confIter.next();
				outputPath = new File(outputLimitConf.getString("output-directory"));
				long outputMaxFiles = outputLimitConf.getLong("output-max-files", defaultOutputMaxFiles);
				long outputMaxDirSize = outputLimitConf.getLong("output-max-dir-size", defaultOutputMaxDirSize);
				// A missing or non-directory path ends init at that entry: entries already added
				// stay, and later entries are not read.
				if (!outputPath.exists() || !outputPath.isDirectory()) {
					Logger.warning("9010038", outputPath.getAbsolutePath());
					return;
				}
				outputDirectoriesList.add(new OutputLimitParameters(outputPath, outputMaxFiles, outputMaxDirSize));
			}
		}
	}
	
	public boolean isToRun() {
		boolean	shouldRun = true;
		Iterator<OutputLimitParameters> outputDirectoriesIter = outputDirectoriesList.iterator();
		OutputLimitParameters outputLimitParameters = null;
		
		File curDirectory = null;
		long curMaxFiles = 0;
		long curMaxDirSize = 0;
		
		while (outputDirectoriesIter.hasNext() ) {
			outputLimitParameters = outputDirectoriesIter.next();
			curDirectory = outputLimitParameters.getDirectory();
			curMaxFiles = outputLimitParameters.getOutputMaxFiles();
			curMaxDirSize = outputLimitParameters.getOutputDirMaxSize();
			
			// Limits of 0 or below mean no limit for this directory, so it is never checked.
			if (curMaxFiles > 0 || curMaxDirSize > 0) {
				// Either limit exceeded blocks the run, and the first failing directory stops the
				// loop.
				if (!testDirMaxFiles(curDirectory, curMaxFiles) || !testDirMaxSize(curDirectory, curMaxDirSize)) {
					shouldRun = false;
					// The warning is logged once per run of consecutive blocked calls; an allowed
					// run clears the flag so the next block warns again.
					if (!failedLastTime) {
						Logger.warning("9010156", new Object[]{curDirectory.getAbsolutePath(), new Long(curMaxFiles)});
						failedLastTime = true;
					}
					break;
				}
			} else {
				failedLastTime = false;
			}
		}
		if (shouldRun) {
			failedLastTime = false;
		}
		return shouldRun;
	}
	
	protected boolean testDirMaxFiles(File directory, long maxFiles) {
		if (maxFiles > 0) {
			// Counts every entry in the directory, subdirectories included; a count equal to the
			// limit passes, for example 10 entries with a limit of 10.
			return (directory.list().length <= maxFiles ? true : false);
		}
		return true;
	}
	
	protected boolean testDirMaxSize(File directory, long maxSize) {
		if (maxSize > 0) {
			return (FileUtil.getDirectoryTotalSizeInBytes(directory.getPath()) <= maxSize ? true : false);
		}
		return true;
	}
	
}
