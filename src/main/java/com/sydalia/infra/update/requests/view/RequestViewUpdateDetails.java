/*
 * Answers view-update-details. It verifies permissions, reads the mandatory update-id child, loads
 * that update, and adds its resources to the response, rendered as XML in the request's UI
 * language. Unlike the servers-per-update view, the id is always parsed as an UpdateId, with no
 * _base_ case.
 */
package com.sydalia.infra.update.requests.view;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestViewUpdateDetails implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "view-update-details";
	public static final String UPDATE_ID = "update-id";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		Update.verifyPermissions(request, true);
		String id = XMLUtility.getChildTextMandatory(request, UPDATE_ID);
		UiLanguage language = new UiLanguage(request);
		UpdateId updateId = new UpdateId(id);
		Update update = UpdateLoader.loadUpdate(updateId);
		response.addContent(update.getResources().toXml(language, false, updateId));
	}
}
