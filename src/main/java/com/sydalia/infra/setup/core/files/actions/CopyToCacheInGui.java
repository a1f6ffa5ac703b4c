/*
 * Runs a GuiFilesAction over a set of files, using ActionFilesTransfers as its action type,
 * resource 17607 and a true flag. It differs from CopyToCacheFromSiteInGui only in that action
 * class.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesTransfers;

public class CopyToCacheInGui extends GuiFilesAction
{
	public CopyToCacheInGui(GuiApi guiApi, TransferredFiles files) throws PssInternalException
	{
		super(guiApi, files, ActionFilesTransfers.class, 17607, "transfer file to i3fp", true);
	}
}
