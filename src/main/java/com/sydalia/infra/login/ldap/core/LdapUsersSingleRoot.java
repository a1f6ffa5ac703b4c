/*
 * Builds the raw user list for a domain whose configured root DNs each name a single group entry,
 * for LdapUsersAbstract.loadByDomain to turn into LdapUser objects. Each root must carry the
 * configured groups object class or the whole call fails, and a root with no members is only
 * logged. Each member DN is read once. Only members whose object classes include the users object
 * class are kept, each as a map keyed by the configured attribute names. Groups nested under a
 * root are skipped, not expanded.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LdapUsersSingleRoot extends LdapUsersAbstract{

	
	@Override
	protected List<Map<String, List<Object>>> fetchUsersList(LdapDomain domain) throws PssInternalException {
		//the root DN is a single group entity, we need to fetch it's properties, make sure it has the correct object class and then retrieve it's members
		List<Map<String, List<Object>>> usersList = new ArrayList<Map<String,List<Object>>>();
		for (String dn : domain.getDomainRootGroup()) {
			Map<String, List<Object>> rootGroup = LDAPServices.getAttributesMap(dn);
			List<Object> objectClassList = LDAPServices.getListAtttribute(rootGroup, "objectClass", true);
			// Users already collected from earlier roots are discarded when this exception
			// propagates.
			if (!objectClassList.contains(LDAPServices.getLdapGroupsObjectClass())) {
				LdapLogger.getLogger().config("-1", "root-group specified is of wrong object class, expected '" + LDAPServices.getLdapGroupsObjectClass() + "' but found '" + LDAPServices.getStringAtttribute(rootGroup, "objectClass") + "'", null);
				throw new InfraException(null, "root-group specified is of wrong object class, expected '" + LDAPServices.getLdapGroupsObjectClass() + "' but found '" + LDAPServices.getStringAtttribute(rootGroup, "objectClass") + "'");
			}
			else {
				List<Object> members = LDAPServices.getListAtttribute(rootGroup, LDAPServices.getLdapGroupsMembersAttribute(), false);
				// The loop goes on to the next root, so several empty roots give an empty result.
				if ((members == null) || (members.size() == 0)) {
					String groupName = LDAPServices.getStringAtttribute(rootGroup, LDAPServices.getLdapGroupsNameAttribute(), false);
					LdapLogger.getLogger().config("-1", "root-group '" + groupName + "' specified has no members", null);
				}
				else {
					for (Object dnObj : members) {
						// A member value that is not a String raises ClassCastException, which
						// loadByDomain wraps in InfraException.
						String entityDN = (String) dnObj;
						Map<String, List<Object>> entityAttributes = LDAPServices.getAttributesMap(entityDN);
						List<Object> entityObjectClassList = LDAPServices.getListAtttribute(entityAttributes, "objectClass", true);
						if (entityObjectClassList.contains(LDAPServices.getLdapUsersObjectClass())) {
							// The DN is wrapped in a one-element list because every value in these
							// maps is a list, matching how LdapUser reads it with
							// getStringAtttribute.
							List<Object> dnList = new ArrayList<Object>();
							dnList.add(entityDN);
							Map<String, List<Object>> user = new HashMap<String, List<Object>>();
							// The DN comes from the root's member value, not from an attribute of
							// the member entry itself.
							user.put(LDAPServices.getLdapUsersDnAttribute(), dnList);
							// When the member entry lacks the login or name attribute, the key
							// maps to what get returns for it, normally null, and loadByDomain
							// later drops that user.
							user.put(LDAPServices.getLdapUserLoginAttribute(), entityAttributes.get(LDAPServices.getLdapUserLoginAttribute()));
							user.put(LDAPServices.getLdapUsersNameAttribute(), entityAttributes.get(LDAPServices.getLdapUsersNameAttribute()));
							user.put(LDAPServices.getLdapUsersObjectClass(), entityAttributes.get(LDAPServices.getLdapUsersObjectClass()));
							usersList.add(user);
						}
					}
				}
			}
		}
		return usersList;
	}

}
