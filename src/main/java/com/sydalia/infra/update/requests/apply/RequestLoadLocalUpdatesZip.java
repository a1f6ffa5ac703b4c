/*
 * Imports an updates zip already placed in the distribution folder. The file name comes from the
 * mandatory "file" child, and the resolved path must stay inside that folder. UpdateLocalLoader
 * then reads the updates, the manager's list is refreshed and the zip is deleted. The response
 * carries the ids of the loaded updates.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.load.UpdateLocalLoader;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

/**
 * The Class RequestLoadLocalUpdatesZip.
 */
public class RequestLoadLocalUpdatesZip extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "load-local-updates-zip";
  
  /** The Constant FILE. */
  public static final String FILE = "file";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    Update.verifyPermissions(requestElem, false);
    String zipName = XMLUtility.getChildTextMandatory(requestElem, FILE);
    
    String zipPath = "distribution/" + zipName;
    // Rejects names that escape the folder before anything reads the file; for example
    // "../other.zip" resolves outside distribution and raises the security error.
    verifyInsideFolder("distribution", zipPath);
    UpdatesIds updateIds = new UpdateLocalLoader(this).loadUpdatesZip(zipPath);
    UpdateManager manager = UpdateManager.getFromSession(getSession());
    manager.refreshUpdatesList();
    
    // Reached only after a successful load and refresh; if either throws, the zip stays in place.
    new File(zipPath).delete(); 
    
    responseElem.addContent(updateIds.toXml());
    updateProgressCompleted(this);
  }

  /**
   * Compares canonical paths, which resolve ".." segments, and requires the target to start with
   * the base plus a separator. With base "/app/distribution", "/app/distribution/u.zip" passes,
   * while "/app/distribution2/u.zip" and the folder itself fail. Resolution failures raise the
   * same error.
   */
  private static void verifyInsideFolder(String folder, String path) throws PssInternalException {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if(!target.startsWith(base + File.separator)) throw new InfraException(null, "security error");
    }
    catch (IOException e) {
      throw new InfraException(e, "security error");
    }
  }
}
