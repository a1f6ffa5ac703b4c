/*
 * Reports whether the user named by the request's user id is an I3 manager. The answer is one
 * is-i3-manager element whose text is "true" or "false". The id is passed to Users as given, and
 * the logged-in user is not read.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestIsI3Manager implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "is-i3-manager";

	@Override
	public void doWork(Element request, Element response) throws Throwable  {
		String userId = RequestsCommonData.getUserIdParameter(request);
		User user = Users.getInstance().loadUserById(userId);
		boolean isI3Manager = user.isI3Manager();
		response.addContent(new Element("is-i3-manager").setText(Boolean.toString(isI3Manager)));
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
