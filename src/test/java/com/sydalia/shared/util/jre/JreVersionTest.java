/*
 * Checks JreVersion against old 1.x strings with update suffixes and against newer schemes such as
 * a single number or a -ea suffix.
 */
package com.sydalia.shared.util.jre;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JreVersionTest
{
	@Test
	public void comparesTheOldAndTheNewVersionSchemes()
	{
		// 1.4.1 is below 1.4.2 whatever its update number, and 1.4.2 is still below 1.5.
		assertFalse(new JreVersion("1.4.1_07").is142OrHigher());
		assertTrue(new JreVersion("1.4.2_05").is142OrHigher());
		assertFalse(new JreVersion("1.4.2_05").is15OrHigher());
		assertTrue(new JreVersion("1.5.0").is15OrHigher());
		assertTrue(new JreVersion("9").is15OrHigher());
		assertTrue(new JreVersion("17.0.2-ea").is142OrHigher());
		// The no-argument form is expected to be 1.5 or higher on the JVM running these tests.
		assertTrue(new JreVersion().is15OrHigher());
	}
}
