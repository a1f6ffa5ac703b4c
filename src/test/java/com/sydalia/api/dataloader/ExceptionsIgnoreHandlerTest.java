/*
 * Tests which exceptions ExceptionsIgnoreHandler tells the loader to skip. handler() wraps a
 * settings body in a conf root, writes it to a temp file and runs init, which must come before
 * shouldIgnore or shouldFail. The tests check the built-in failures, failures found through a
 * cause chain, configured class and message rules, the default for exceptions on no list, and
 * init's failure on an unknown class name.
 */
package com.sydalia.api.dataloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.dataloader.utilities.ExceptionsIgnoreHandler;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which failures the loader skips and which hold it.
 */
public class ExceptionsIgnoreHandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ExceptionsIgnoreHandler handler(String body) throws Exception
	{
		File file = new File(tmp.getRoot(), "conf.xml");
		Files.write(file.toPath(), ("<conf>" + body + "</conf>").getBytes(StandardCharsets.UTF_8));
		ExceptionsIgnoreHandler handler = new ExceptionsIgnoreHandler();
		handler.init(ConfFactory.createXMLConf(file.getPath()));
		return handler;
	}

	@Test
	public void configuredRules() throws Exception
	{
		// One non-skippable class, plus two skippable classes and one skippable message fragment.
		ExceptionsIgnoreHandler handler = handler(
			"<non_skippable_exceptions><exception>java.lang.IllegalStateException</exception></non_skippable_exceptions>"
			+ "<skippable-exceptions><exception>java.lang.IllegalArgumentException</exception>"
			+ "<exception>java.io.FileNotFoundException</exception>"
			+ "<message>Cannot insert duplicate key</message></skippable-exceptions>");

		// always failing, also through a wrapping loader exception
		assertFalse(handler.shouldIgnore(new IOException("disk")));
		// The SQLException is found as the cause of the repository exception, so the wrapper is
		// not ignored either.
		assertFalse(handler.shouldIgnore(new DataRepositoryException(new SQLException("locked"))));
		assertFalse(handler.shouldIgnore(new DataLoaderRTException(new IOException("disk"))));
		// A bare SQLException is reported as failing.
		assertTrue(handler.shouldFail(new SQLException("locked")));
		// configured as failing
		assertFalse(handler.shouldIgnore(new IllegalStateException()));
		// a skippable subclass of a failing class, and a known message, are skipped
		assertTrue(handler.shouldIgnore(new java.io.FileNotFoundException("x")));
		// The configured text sits after a prefix and before more text, so containing it is enough
		// to match.
		assertTrue(handler.shouldIgnore(new DataRepositoryException("JSQLException: Cannot insert duplicate key row in object 'dbo.T'")));
		assertTrue(handler.shouldIgnore(new IllegalArgumentException()));
		// neither listed nor failing
		assertTrue(handler.shouldIgnore(new NullPointerException()));
	}

	@Test
	public void withoutSettingsOnlyTheBuiltInFailuresHold() throws Exception
	{
		ExceptionsIgnoreHandler handler = handler("");
		// With no settings, the duplicate-key message is not skipped, and IllegalStateException is
		// ignored because nothing lists it as failing.
		assertFalse(handler.shouldIgnore(new DataRepositoryException("duplicate key")));
		assertTrue(handler.shouldIgnore(new IllegalStateException()));
	}

	/**
	 * init throws ConfigurationException when a listed class name cannot be loaded.
	 */
	@Test(expected = ConfigurationException.class)
	public void unknownExceptionClassFailsInit() throws Exception
	{
		handler("<skippable-exceptions><exception>no.such.Failure</exception></skippable-exceptions>");
	}
}
