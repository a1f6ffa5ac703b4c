package com.sydalia.infra.cli.drivers.sdk;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressRequestor;

import java.io.PrintStream;

import org.jdom.Element;

public class SdkUtils {

   public static final String PARAMETER_TECHNOLOGY_CODE = "sdk-technology-code";
   /**
    * Get a request to be sent to SDK.
    * 
    * @param requestType
    *           - the request type.
    * @return the request.
    * @throws PssInternalException
    *            if an Error occurring while building the request.
    */
   public static Element getRequest(String requestType) throws PssInternalException {
      // build
      Element requests = new Element("requests");
      // Builds a single request with id "1" of the given type, wrapped in a "requests" root.
      requests.addContent(new Element("request").setAttribute("id", "1").setAttribute("type", requestType));
      return requests;
   }

   public static ProgressRequestor getRequestor() throws Exception {
      // requestor
      ProgressRequestor requestor = new ProgressRequestor("in-sdk");
      requestor.setAlias("/main");
      // The output file is created or truncated on each call, and the constructor throws
      // FileNotFoundException when the "logs" directory is missing.
      requestor.setOutput(new PrintStream("logs/in-sdk.out"));

      return requestor;
   }

   public static void writeActionItemsToScreen(Element actionItems) throws PssInternalException {
      // A null element reports nothing.
      if (actionItems == null) {
         return;
      }
      for (Object linesElement : actionItems.getChildren("lines")) {
         Element lines = (Element) linesElement;
         // A section may wrap its lines in one nested "lines" element; only one level is
         // unwrapped.
         if (lines.getChild("lines") != null) {
            lines = lines.getChild("lines");
         }
         for (Object lineElement : lines.getChildren("line")) {
            Element line = (Element) lineElement;
            // A whitespace-only line counts as non-empty. The notice is printed at most once, on
            // the first such line.
            if (!line.getText().equals("")) {
               // found non-empty line
               CliLogger.infoActionItemsWereIssued();
               return;
            }
         }
         // empty section,ignore and continue to next section
      }
   }
   
   public static Element getStartSessionRequest() throws PssInternalException {
      // A request of type "__session_start", built by getRequest.
      return getRequest("__session_start");
   }
}
