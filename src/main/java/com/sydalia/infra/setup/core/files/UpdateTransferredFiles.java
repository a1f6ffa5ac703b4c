/*
 * Downloads update files into the distribution cache by one of two routes chosen from the update
 * registry settings. One route fetches each file and its signature file from the update URL; the
 * other asks the user, through the GUI, to locate and transfer the files. prepareCacheCopy runs
 * first: it sizes each required unique file and registers its progress. copyToCache then does the
 * transfer and moves each file into its cache folder. The URL route is used only when it is
 * enabled and a probe of the first required file returns plausible content, and any failure in
 * either phase reaches the caller as error 21306.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.actions.CopyToCache;
import com.sydalia.infra.setup.core.files.actions.CopyToCacheFromSiteInGui;
import com.sydalia.infra.setup.core.files.actions.LocateFilesOnSiteWithGui;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.files.transferred.progress.TransferProgressCopySelf;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.url.UrlHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileTransfer;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;

public class UpdateTransferredFiles extends TransferredFiles
{
	private static final	String			RSA_EXTENSION		= ".rsa";
	private static final	String			XML_EXTENSION		= ".xml";
	private static final	String			EXE_EXTENSION		= "";
	private static final	String			ZIP_EXTENSION		= ".zip";
	/**
	 * Set before the probe runs, so every later call returns the stored m_infraDownloadValid
	 * without another network request, even when the first probe failed with an exception and left
	 * it false.
	 */
	private					boolean			m_infraDownloadCheckDone	= false;
	private					boolean			m_infraDownloadValid		= false;

	@Override
	protected void prepareCacheCopy(SetupProcess setupProcess) throws PssInternalException
	{
		// The duplicate handling and the free-space check run after handlePrepareCacheCopy, so
		// they work on the per-file sizes it has just set.
		prepareCacheCopyInitialize(setupProcess.getProxy());
		handlePrepareCacheCopy(setupProcess);
		prepareCacheCopyDuplicate();
		checkCacheRequiredSpace(setupProcess.getGuiApi());
	}
	
	protected void handlePrepareCacheCopy(SetupProcess setupProcess) throws PssInternalException
	{
		try
		{
			// An empty required set returns before the probe, so no network request is made and
			// neither route is chosen or checked.
			if (m_requiredUniqueFiles.size() == 0)
				return; //no files to copy

			m_infraDownloadValid	= isInfraDownloadValid();
			// The URL route wins whenever it is both enabled and probed as valid; the GUI route is
			// used only as the alternative, and 21305 is thrown when neither applies.
			if (UpdateRegistrySettings.getInstance().getIsI3fpDownload() && m_infraDownloadValid)
				prepareCacheCopyViaInfra(setupProcess);
			else if (UpdateRegistrySettings.getInstance().getIsGuiDownload())
				prepareCacheCopyViaGui(setupProcess);
			else
				throw new PssInternalException(21305,"Non of the update download methods is valid and enabled.");
		}
		catch(PssInternalException e)
		{
			// Any PssInternalException from either route, including 21305 above, is replaced by
			// 21306 without keeping the original as its cause.
			throw new PssInternalException(21306,"Unable to download update files.");
		}
	}
	
	/**
	 * After the first call it returns the stored result. Otherwise it probes only the first file
	 * in the map's iteration order: it reads the file's size, downloads its first line and checks
	 * that line against the file's extension. Any exception is logged and counts as invalid. An
	 * empty map skips the loop and reports true.
	 */
	private boolean isInfraDownloadValid() throws PssInternalException
	{
		try
		{
			if (m_infraDownloadCheckDone)
				return m_infraDownloadValid;
			
			m_infraDownloadCheckDone	= true;
			// only the first file is probed
			for(TransferredFile file : m_requiredUniqueFiles.values())
			{
				UrlHandler urlHandler	= new UrlHandler(UpdateRegistrySettings.getInstance().getUpdateUrl() + "\\" + file.getFileName());
				// The size itself is unused here; an exception thrown while reading it fails the
				// probe through the catch below.
				urlHandler.getSize();
				String content	= urlHandler.downloadFirstLine();
				if (!isContentValid(content, file.getFileName()))
					return false;
				
				break;
			}
		}
		catch(Exception e)
		{
			SetupLogger.getLogger().config("", "Unable to download i3 Updates through the i3 FocalPoint.", null, e);
			return false;
		}

		m_infraDownloadValid	= true;
		return m_infraDownloadValid;
	}
	
	/**
	 * Null or empty text, or text containing "html" anywhere, is rejected before the extension
	 * checks. Otherwise the first line must match the marker tied to the file's extension. For
	 * example, a line starting with "<" for a name ending in ".xml" returns true, while the same
	 * line for a name ending in ".rsa" falls through the XML branch.
	 */
	private boolean isContentValid(String content, String fileName)
	{
		if (content == null || content.equals("") || content.indexOf("html") != -1)
			return false;

		if ((content.startsWith("") && fileName.endsWith(ZIP_EXTENSION)) ||
		    (content.startsWith("") && fileName.endsWith(EXE_EXTENSION)) ||
		    (content.indexOf("") != -1 && fileName.indexOf(".") == -1) ||
		    (content.startsWith(new String(new char[] {})) && fileName.endsWith(RSA_EXTENSION)) ||
		    (content.startsWith("<") && fileName.endsWith(XML_EXTENSION)))
			return true;
		
		return false;
	}
	
	/**
	 * For each file, it stores the size reported by the update URL and registers that file's cache
	 * copy as required progress work. The work is weighted by the file's required cache space and
	 * is attributed to the main infrastructure's installed DB server.
	 */
	private void prepareCacheCopyViaInfra(SetupProcess setupProcess) throws PssInternalException
	{
		for(TransferredFile file : m_requiredUniqueFiles.values())
		{
			UrlHandler urlHandler	= new UrlHandler(UpdateRegistrySettings.getInstance().getUpdateUrl() + "/" + file.getFileName());
			int fileSize	= urlHandler.getSize();
			file.setSize(fileSize);
			setupProcess.progressAddRequired(new TransferProgressCopySelf().getProgress(file.getRequiredSpaceCache()), "cache of " + file.getFileName(), RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), file.getRequiredSpaceCache());
		}
	}
	
	/**
	 * The required files are wrapped in a fresh TransferredFiles model for the GUI locate action.
	 * Each file then receives the result found under its own file name.
	 */
	private void prepareCacheCopyViaGui(SetupProcess setupProcess) throws PssInternalException
	{
		TransferredFiles filesModel	= new TransferredFiles();
		filesModel.addFiles(m_requiredUniqueFiles.values());

		LocateFilesOnSiteWithGui locateFile	= new LocateFilesOnSiteWithGui(setupProcess.getGuiApi(), filesModel);
		locateFile.handleAll();
		
		for(TransferredFile file : m_requiredUniqueFiles.values())
		{
			// The cast relies on the locate action reporting ActionFileSize entries keyed by file
			// name.
			ActionFileSize fileModel	= (ActionFileSize)locateFile.getResults().getFile(file.getFileName());
			file.prepareCacheGuiCopy(setupProcess, fileModel);
		}
	}
	
	//***** copy to cache *******************************************************
	@Override
	protected void copyToCache(SetupProcess setupProcess) throws PssInternalException
	{
		// Only the files that getRequiredCacheFilesForGui reports as still needing the cache
		// count. With none, it returns before any probe. Otherwise the route is chosen as in
		// handlePrepareCacheCopy, reusing the stored probe result, and errors are again folded
		// into 21306.
		try
		{
			TransferredFiles cacheRequiredFiles	= getRequiredCacheFilesForGui();
			if (cacheRequiredFiles.m_files.size() == 0)
				return;
	
			if (UpdateRegistrySettings.getInstance().getIsI3fpDownload() && isInfraDownloadValid())
				copyToCacheViaInfra(setupProcess);
			else if (UpdateRegistrySettings.getInstance().getIsGuiDownload())
				copyToCacheViaGui(setupProcess, cacheRequiredFiles);
			else
				throw new PssInternalException(21305,"Non of the update download methods is valid and enabled.");
		}
		catch(PssInternalException e)
		{
			throw new PssInternalException(21306,"Unable to download update files.");
		}
	}
	
	/**
	 * This runs in two passes. The first downloads every file in m_files, plus its ".rsa"
	 * companion, into "distribution". The second moves each file that still needs caching into the
	 * installer or update folder given by DistributionSource, one CopyToCache step per file.
	 */
	private void copyToCacheViaInfra(SetupProcess setupProcess) throws PssInternalException
	{
		for(TransferredFile file : m_files)
		{
			UrlHandler urlHandler	= new UrlHandler(UpdateRegistrySettings.getInstance().getUpdateUrl() + "/" + file.getFileName());
			urlHandler.download("distribution");
			urlHandler	= new UrlHandler(UpdateRegistrySettings.getInstance().getUpdateUrl() + "/" + file.getFileName() + RSA_EXTENSION);
			urlHandler.download("distribution");
		}
		for(TransferredFile file : m_files)
		{
			if (!file.doCacheRequired())
				continue;
			
			CopyToCache copyToCache	= new CopyToCache(setupProcess.getGuiApi(), file.getFileName(), DistributionSource.getInstance().getFolderInstallerOrUpdate(file.getUpdateForCacheFolder()));
			DistributionSource.clearCache();
			copyToCache.invoke();
			// The amount reported equals the amount registered for this file in
			// prepareCacheCopyViaInfra, since both pass getRequiredSpaceCache through
			// TransferProgressCopySelf.
			setupProcess.progressReportCompleted(new TransferProgressCopySelf().getProgress(file.getRequiredSpaceCache()), "cache move of " + file.getFileName());
		}
	}

	/**
	 * A single GUI transfer action handles all cache-required files. Each file in m_files then
	 * gets its result by name in two full passes, so stage 1 finishes for every file before any
	 * stage 2 starts.
	 */
	private void copyToCacheViaGui(SetupProcess setupProcess, TransferredFiles cacheRequiredFiles) throws PssInternalException
	{
		CopyToCacheFromSiteInGui	gui	= new CopyToCacheFromSiteInGui(setupProcess.getGuiApi(), cacheRequiredFiles);
		gui.handleAll();
		
		ActionsFiles results	= gui.getResults();
		for(TransferredFile file : m_files)
		{
			ActionFileTransfer result	= (ActionFileTransfer)results.getFile(file.getFileName());
			file.doCacheGuiCopyStage1(setupProcess, result);
		}

		for(TransferredFile file : m_files)
		{
			ActionFileTransfer result	= (ActionFileTransfer)results.getFile(file.getFileName());
			file.doCacheGuiCopyStage2(setupProcess, result);
		}
	}
}
