/*
 * Runs a GuiFilesAction over a set of files, using ActionUrlFilesTransfers as its action type,
 * resource 17607 and a true flag. It differs from CopyToCacheInGui only in that action class.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionUrlFilesTransfers;

public class CopyToCacheFromSiteInGui extends GuiFilesAction
{
	public CopyToCacheFromSiteInGui(GuiApi guiApi, TransferredFiles files) throws PssInternalException
	{
		super(guiApi, files, ActionUrlFilesTransfers.class, 17607, "transfer file to i3fp", true);
	}
}
