/*
 * Extracts one named file into the distribution source's installer folder through FilesHandler. A
 * failure may be ignored when the general ignore setting allows it, and handleSkipIgnore then only
 * writes a trace line naming the file.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * @iiComment:Move a file to the distribution source
 */
public class MoveToDistributionSource extends GuiInteractiveWrapperStandardLog
{
  private String m_fileName;

  public MoveToDistributionSource(GuiApi guiApi, String fileName) throws PssInternalException
  {
    super(guiApi, SetupLogger.getLogger());

    // allow ignoring the extraction according to the general ignore setting
    setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());

    m_fileName = fileName;

  }

  @Override
  protected void doUnsafeProcess() throws PssInternalException
  {
    FilesHandler handler = new FilesHandler();
    // A new FilesHandler is made on each run; the target is the installer folder rather than the
    // distribution root, and the extraction is flagged with the INSTALL event type.
    handler.extractFile(m_fileName, false, DistributionSource.getInstance().getFolderInstaller(), FileExtractEventType.INSTALL);
  }

  @Override
  protected void handleSkipIgnore(PssInternalException e)
  {
    SetupLogger.trace("skipped move of file("+m_fileName+")");
  }

}
