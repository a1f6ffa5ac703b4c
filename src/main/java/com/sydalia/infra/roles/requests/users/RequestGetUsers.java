/*
 * Lists every user stored in the database as rows of id, name and password. Callers need
 * ADMINISTRATE_VIEW on the I3 technology across all proxies, or they get error 17859. The password
 * element is always present. Its stored I3Encrypt value is decrypted and re-encrypted with the
 * internal handler, which is the reverse of the conversion RequestChangePassword and
 * RequestSetUserDetails apply on input.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

public class RequestGetUsers implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "get-users";

	@Override
	public void doWork(Element request, Element response)  throws Throwable  {
		User loginUser = RequestsCommonData.getUserLoggedIn(request);
		if (!loginUser.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_VIEW)) {
			throw new InfraException(17859, "you do not have permission to perform this operation");
		}
	
		// Only a user who may edit users (as can-edit-user asks) gets the passwords back.
		boolean canEditUsers = loginUser.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_EXECUTE);
		Element rowset = new Element("rowset");
		// Users come straight from DbUsers, not through the Users singleton, and rows follow the
		// order loadAll returns.
		List<DbUser> users = DbUsers.loadAll().getList();
		for (DbUser dbUser : users) {
			Element row = new Element("row");
			Element userId = new Element("user-id");
			userId.setText(dbUser.getKey().toString());
			row.addContent(userId);
			Element userName = new Element("user-name");
			userName.setText(dbUser.getName());
			row.addContent(userName);
			Element userPassword = new Element("password");
			// Starting from an empty string keeps the password element present, with empty text,
			// for callers without edit rights.
			String passwrod = "";
			if (canEditUsers) {
				passwrod = new I3Encrypt().decrypt(dbUser.getPassword());
				passwrod = new EncryptionHandlerI3Internal().encrypt(passwrod);
			}
			userPassword.setText(passwrod);
			row.addContent(userPassword);
			rowset.addContent(row);
		}
		response.addContent(rowset);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
