/*
 * Checks the parts of the permission model: PermissionResourceContext keys of five dot-separated
 * positions, how one context covers another, full contexts built for a single resource type, and
 * PermissionOperation and PermissionKey rules read from an XML operation definition. The
 * expectations fix which text forms are valid and how keys print.
 */
package com.sydalia.shared.util.roles.core.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class PermissionRulesTest
{
	@Test
	public void contextsParseAndCoverPositionally() throws Exception
	{
		// Six dotted parts are accepted when the environment name holds a dot: Prod.v2 fills the
		// environment position, 3 the proxy position, and the key prints back unchanged.
		PermissionResourceContext dotted = new PermissionResourceContext("3.*.Prod.v2.*.*");
		assertEquals("Prod.v2", dotted.getEnvironmentNameContext());
		assertEquals("3", dotted.getProxyContext());
		assertEquals("3.*.Prod.v2.*.*", dotted.getKey());

		PermissionResourceContext instance = new PermissionResourceContext("3.ORA.*.*.15");
		// Position by position a * covers anything and a value covers only itself, so 3.*.*.*.*
		// covers 3.ORA.*.*.15 while 4.*.*.*.* does not, and a specific context does not cover a
		// wider one.
		assertTrue(new PermissionResourceContext("*.*.*.*.*").equalsOrHigher(instance));
		assertTrue(new PermissionResourceContext("3.*.*.*.*").equalsOrHigher(instance));
		assertFalse(new PermissionResourceContext("4.*.*.*.*").equalsOrHigher(instance));
		assertFalse(instance.equalsOrHigher(new PermissionResourceContext("3.*.*.*.*")));

		// Of these, only the all-* context counts as defined on all resources.
		assertTrue(new PermissionResourceContext("*.*.*.*.*").definedOnAllResources(null));
		assertFalse(new PermissionResourceContext("3.*.*.*.*").definedOnAllResources(null));
		assertFalse(instance.definedOnAllResources(null));

		try
		{
			// Three parts are too few for the five positions and are rejected.
			new PermissionResourceContext("1.2.3");
			fail();
		}
		catch (PssInternalException expected)
		{
		}
	}

	@Test
	public void fullContextsKeepOnlyTheResourcePositionAndCopiesAreIndependent() throws Exception
	{
		// A full context for an environment fills just the environment position and leaves the
		// other four as *.
		PermissionResourceContext environment = PermissionResourceContext.buildFullContextForResource(ResourceTypeEnvironment.getInstance(), "Prod");
		assertEquals("*.*.Prod.*.*", environment.getKey());
		// cloneContext gives a separate object, so changing the copy's proxy leaves the original
		// key as it was.
		PermissionResourceContext copy = environment.cloneContext();
		copy.setProxyContext("2");
		assertEquals("2.*.Prod.*.*", copy.getKey());
		assertEquals("*.*.Prod.*.*", environment.getKey());
		// ResourceAll yields the all-* context.
		assertEquals("*.*.*.*.*", PermissionResourceContext.buildFullContextForResource(new ResourceAll()).getKey());
	}

	@Test
	public void operationDefinitionsDecideAssociationAndContainment() throws Exception
	{
		// The definition names the operation tune, associates it with type monitor and makes it
		// depend on view.
		Element definition = new SAXBuilder().build(new StringReader(
				"<operation name=\"tune\"><association><type name=\"monitor\"/></association>"
				+ "<dependencies><operation name=\"view\"/></dependencies></operation>")).getRootElement();
		PermissionOperation tune = new PermissionOperation(definition, "IN");
		PermissionType monitor = new PermissionType("monitor");
		PermissionType administrate = new PermissionType("administrate");

		// The name tune comes back upper-cased as the value.
		assertEquals("TUNE", tune.getValue());
		assertTrue(tune.isAssociatedWith(monitor));
		assertFalse(tune.isAssociatedWith(administrate));
		assertTrue(tune.isDependant(PermissionOperations.VIEW));
		// A key is valid only when its operation is associated with its type.
		assertTrue(new PermissionKey(monitor, tune).isValid(false));
		assertFalse(new PermissionKey(administrate, tune).isValid(false));

		// FULL_CONTROL on a type contains every key of that type but none of another type, and no
		// narrower key contains it.
		PermissionKey full = new PermissionKey(monitor, PermissionOperations.FULL_CONTROL);
		assertTrue(full.contains(new PermissionKey(monitor, tune)));
		assertFalse(full.contains(new PermissionKey(administrate, tune)));
		assertFalse(new PermissionKey(monitor, tune).contains(full));
		// A key prints as TYPE.OPERATION in upper case.
		assertEquals("MONITOR.TUNE", new PermissionKey(monitor, tune).toString());
	}
}
