/*
 * Handles the load-local-update request: after a permission check it writes each file element's
 * XML into a new temporary folder, loads the named update from that folder, then deletes the
 * folder and marks progress complete.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLocalLoader;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Random;

import org.jdom.Element;

/**
 * The Class RequestLoadLocalUpdate.
 */
public class RequestLoadLocalUpdate extends GuiApiProgress {
  
  /** The Constant REQUEST_CODE. */
  public static final String REQUEST_CODE = "load-local-update";
  
  /** The Constant UPDATE. */
  public static final String UPDATE = "update";
  
  /** The Constant FILE. */
  public static final String FILE = "file";

  /** The Constant NAME. */
  public static final String NAME = "name";

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void performRequest(Element requestElem, Element responseElem) throws PssInternalException {
    Update.verifyPermissions(requestElem, false);
    UpdateId updateId = new UpdateId(XMLUtility.getChildTextMandatory(requestElem, UPDATE));
    
    // The time-based name plus a random long keeps folders of separate requests apart.
    String temp = "./products/i3fp/update/temp/" + new EnhancedTime().getTimeForFileName() + "_" + new Random().nextLong();
    new File(temp).mkdirs();
    try {
    
    for (Object object : requestElem.getChildren(FILE)) {
      Element fileElem = (Element) object;
      String name = fileElem.getAttributeValue(NAME);
      // A name containing ".." fails the whole request; files already written are still removed by
      // the finally block.
      if(name.indexOf("..") != -1) throw new InfraException(null, "security error");
      // Only the first child element is written, and a file element with no children throws here.
      Element xmlData = (Element) fileElem.getChildren().get(0);
      XmlPrinter xmlPrinter = new XmlPrinter(xmlData);
      xmlPrinter.print(temp + "/" + name);
    }

    // Loading must run inside the try, while the files still exist; the folder is deleted whether
    // it succeeds or fails.
    new UpdateLocalLoader(this).loadUpdateFolder(updateId, temp, false);
    } finally {
      new LocalFilesUtility().deleteFileRecursive(temp); 
    }
    
    // Reached only when writing and loading threw nothing.
    updateProgressCompleted(this);
  }

}
