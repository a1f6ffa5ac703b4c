/*
 * A GuiFilesAction over ActionUrlFilesSizes actions, without progress, falling back to error
 * resource 17606 and tracing skips as gui locate file.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionUrlFilesSizes;

/**
 * Represents the scenario for locating files on site in gui
 */
public class LocateFilesOnSiteWithGui extends GuiFilesAction
{
  public LocateFilesOnSiteWithGui(GuiApi guiApi, TransferredFiles files) throws PssInternalException
  {
    super(guiApi, files, ActionUrlFilesSizes.class, 17606, "gui locate file", false);
  }
}
