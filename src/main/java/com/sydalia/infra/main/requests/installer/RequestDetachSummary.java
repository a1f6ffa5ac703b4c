package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * Returns the summary text shown before detaching a proxy.
 */
public class RequestDetachSummary extends GuiApiProgress
{
 /**
  * The request.
  */
 public static final String REQUEST_TYPE = "detach-summary";

 /**
  * Gets the summary information.
  * 
  * @param request 
  *       The request element.
  * @param response  
  *       The response to be sent back to the client.
  */
 @Override
 public void performRequest(Element request, Element response) throws Throwable
  {
  // Message 11758 is rendered in the requester's language with the proxy alias filled in.
  UiLanguage language = new UiLanguage(request);
  UiMessage uiMessage = new UiMessage(11758);
  String proxyAlias = XMLUtility.getChildTextMandatory(request, "proxy-alias");
  uiMessage.setParameter("proxy-alias", proxyAlias);
  // Wrapped so the text reaches the GUI in collection format under the single column "summary".
  Element responseChild = wrapWithSelectedRowset(uiMessage.getText(language, true));
  response.addContent(responseChild);
  GuiApiProgress.updateProgressCompleted(this);
  }

 /**
  * Converts to selected rowset xml format.
  * 
  * @return The Element object.
  * 
  * @throws PssInternalException 
  *       If there is a problem converting the summary information.
  */
 private Element wrapWithSelectedRowset(String summary) throws PssInternalException
  {
  // The same text is both the sub-parameter value and the default for the column name "summary".
  ComplexParameter complexParameter = new ComplexParameter("summary", "");
  String names[] = { "summary" };
  complexParameter.addSubParameter(names, summary);
  return complexParameter.toCollectionXmlFormat(getDefaults(summary), false, names, true);
  }

 /**
  * Gets all default values.
  * 
  * @return The parameters holding the summary.
  *
  * @throws PssInternalException 
  *       If it is unable to get the defaults.
  */
 private SetupParameters getDefaults(String summary) throws PssInternalException
  {
  // Holds the summary as the default value under the same "summary" name used for the column.
  SetupParameters parameters = new SetupParameters();
  parameters.setParameter("summary", summary);
  return parameters;
  }
}
