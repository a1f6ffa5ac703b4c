/*
 * Builds the raw group list for a domain whose configured root DNs each name a single group entry,
 * as the fetchGroupsList hook of LdapGroupsAbstract. For every root DN it reads the entry's
 * attributes, requires its object classes to include the configured groups object class, then
 * reads every member DN in turn. Members that are groups themselves become small attribute maps in
 * the result, and other members are skipped without a log line. A root of the wrong class stops
 * the whole call, while a root with no members is only logged and passed over.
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

public class LdapGroupsSingleRoot extends LdapGroupsAbstract {

	/**
	 * The root DN is a single group entity, we need to fetch it's properties,
	 * make sure it has the correct object class and then retrieve it's members
	 */
	@Override
	protected List<Map<String, List<Object>>> fetchGroupsList(LdapDomain domain) throws PssInternalException {
		List<Map<String, List<Object>>> groupsList = new ArrayList<Map<String, List<Object>>>();
		// Roots are handled in order into one shared list, so groups found under earlier roots are
		// lost if a later root fails the class check.
		for (String rootDn : domain.getDomainRootGroup()) {

			Map<String, List<Object>> rootGroup = LDAPServices.getAttributesMap(rootDn);
			List<Object> objectClassList = LDAPServices.getListAtttribute(rootGroup, "objectClass", true);
			if (!objectClassList.contains(LDAPServices.getLdapGroupsObjectClass())) {
				LdapLogger.getLogger().config("-1", "root-group specified is of wrong object class, expected '"
						+ LDAPServices.getLdapGroupsObjectClass() + "' but found '"
						+ LDAPServices.getStringAtttribute(rootGroup, "objectClass") + "'", null);
				// The same message is logged first and then thrown, and nothing collected so far
				// is returned.
				throw new InfraException(null, "root-group specified is of wrong object class, expected '"
						+ LDAPServices.getLdapGroupsObjectClass() + "' but found '"
						+ LDAPServices.getStringAtttribute(rootGroup, "objectClass") + "'");
			} else {
				List<Object> members = LDAPServices.getListAtttribute(rootGroup,
						LDAPServices.getLdapGroupsMembersAttribute(), false);
				// An empty or missing member list is not an error: the loop simply moves on to the
				// next root DN, so the method can return an empty list.
				if (members == null || (members.size() == 0)) {
					String groupName = LDAPServices.getStringAtttribute(rootGroup,
							LDAPServices.getLdapGroupsNameAttribute(), false);
					LdapLogger.getLogger().config("-1", "root-group '" + groupName + "' specified has no members", null);
				} else {
					for (Object member : members) {
						// Each member value must be a String DN; any other type raises
						// ClassCastException here.
						String memberDN = (String) member;

						Map<String, List<Object>> memberAttributes = LDAPServices.getAttributesMap(memberDN);
						List<Object> entityObjectClassList = LDAPServices.getListAtttribute(memberAttributes,
								"objectClass", true);
						// Only direct members are examined, so a nested group is copied with its
						// own members attribute but those members are never followed.
						if (entityObjectClassList.contains(LDAPServices.getLdapGroupsObjectClass())) {
							Map<String, List<Object>> group = new HashMap<String, List<Object>>();
							// add only the relevant entities to a new map and
							// then we will add it to the groupList
							group.put(LDAPServices.getLdapGroupsNameAttribute(),
									memberAttributes.get(LDAPServices.getLdapGroupsNameAttribute()));
							// Keys absent in the member entry are still put, mapped to whatever
							// memberAttributes.get returns for them, normally null.
							group.put(LDAPServices.getLdapGroupsMembersAttribute(),
									memberAttributes.get(LDAPServices.getLdapGroupsMembersAttribute()));
							group.put(LDAPServices.getLdapGroupsObjectClass(),
									memberAttributes.get(LDAPServices.getLdapGroupsObjectClass()));
							group.put("objectClass", memberAttributes.get("objectClass"));
							groupsList.add(group);
						}

					}
				}
			}
		}
		return groupsList;
	}
}
