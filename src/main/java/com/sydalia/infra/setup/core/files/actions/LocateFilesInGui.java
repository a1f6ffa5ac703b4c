/*
 * A GuiFilesAction over ActionFilesSizes actions, without progress, falling back to error resource
 * 17606 and tracing skips as gui locate file.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesSizes;

/**
 * @iiComment:Represents the scenario for gui file locating
 */
public class LocateFilesInGui extends GuiFilesAction
{
  public LocateFilesInGui(GuiApi guiApi, TransferredFiles files) throws PssInternalException
  {
    super(guiApi, files, ActionFilesSizes.class, 17606, "gui locate file", false);

  }

}
