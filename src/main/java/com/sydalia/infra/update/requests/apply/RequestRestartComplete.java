/*
 * Confirms that an update restart finished. It requires the result file in the restart folder,
 * restores the UpdateManager from its serialized form, returns its user id and checks the result
 * XML for errors at every level. It then archives the file as result.xml.orig, removes it, and
 * puts the manager back into the caller's session when the request names one.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

/**
 * The Class RequestRestartComplete.
 */
public class RequestRestartComplete implements InterfaceRequestXml {
  
	/** The Constant REQUEST_CODE. */
	public static final String REQUEST_CODE = "restart-complete";
	
	public static final String ELEMENT_USER_ID = "USER_ID";
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
   */
  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
   */
  @Override
  public void doWork(Element requestElem, Element outputElem) throws Throwable {
    // A missing result file is reported with its own error number, distinct from the one used when
    // the file exists but reports errors.
    if(!new File("./products/i3fp/update/restart/" + "result.xml").exists()) {
      InfraException e = new InfraException(null, "file not created");
      e.setErrorNumber(21337);
      throw e;
    }

    // The manager comes from its serialized form rather than the session, because this request may
    // arrive without a session id.
    UpdateManager manager = UpdateManager.getFromSerialized();
    outputElem.addContent(new Element(ELEMENT_USER_ID).setText(manager.getUserId()));
    
    try {
      Element root = new XmlBuilder("./products/i3fp/update/restart/" + "result.xml").getRoot();
      // Any error reported at any level of the result, or a failure to read the file, lands in the
      // catch below.
      XmlAnswer.checkNoErrorAllLevels(root);
    }
    catch (Exception e2) {
      // produceRestartFailedError always throws, so the finally block archives and removes the
      // file before the exception leaves this method.
      produceRestartFailedError(e2);
      return;
    }
    finally {
      // Runs on success and failure alike. The copy is kept as result.xml.orig and the original is
      // removed, so a second call fails the existence check above until a new result is written.
      new EnhancedFile("./products/i3fp/update/restart/" + "result.xml").copyToFile("./products/i3fp/update/restart/" + "result.xml" + ".orig");
      new File("./products/i3fp/update/restart/" + "result.xml").delete();
    }
    
    //put the manager back in session only when the request carries a session id
    if(requestElem.getChild("session-id") != null) {
      Session session = GuiApi.getSession(requestElem);
      session.setSessionObjectByClass(manager);
    }
  }

  /**
   * Produce restart failed error.
   *
   * @param e the cause of the failure
   * @throws PssInternalException always
   */
  public static void produceRestartFailedError(Exception e) throws PssInternalException {
    InfraException ee = new InfraException(e, "restart update failed");
    ee.setErrorNumber(21325);
    ee.setParameter("internal", e.getMessage());
    throw ee;
  }
}
