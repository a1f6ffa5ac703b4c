/*
 * Writes integration.xml for codes XA and XN under
 * products/i3fp/registry/external/<code>/etd/application in a test install root; both declare
 * agent-type arm and only XN also says network yes. A TechnologyCodeSdk built from each code reads
 * its own file: XA is arm but not network defined, XN is network defined.
 */
package com.sydalia.infra.setup.core.types;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.communication.CommTestInstall;

import java.io.File;

import org.junit.Test;

/**
 * An SDK technology as the setup reads it from its integration entry,
 * registry/external/CODE/etd/application/integration, in the registry of this process.
 */
public class TechnologyCodeSdkRulesTest
{
	@Test
	public void onlyAnIntegrationMarkedNetworkIsNetworkDefined() throws Exception
	{
		File root = CommTestInstall.root();
		CommTestInstall.write(root, "products/i3fp/registry/external/XA/etd/application/integration.xml", "<integration agent-type=\"arm\"/>");
		CommTestInstall.write(root, "products/i3fp/registry/external/XN/etd/application/integration.xml",
			"<integration agent-type=\"arm\" network=\"yes\"/>");
		TechnologyCodeSdk plain = new TechnologyCodeSdk("XA");
		assertFalse(plain.isNetworkDefined());
		assertTrue(plain.isArmTechnology());
		assertTrue(new TechnologyCodeSdk("XN").isNetworkDefined());
	}
}
