/*
 * Merges a newly delivered service init XML with the one currently installed, so that class-path
 * jars and JVM options the current file added over the previous release survive. It computes
 * current minus previous, inserts those items into the new file's lists (for options, replacing
 * entries with a matching name or -X prefix), and rewrites the new file in place.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.jdom.Element;

public class UpdateServiceInit
{
	public static final String OPTION_ELEMENT = "option";
	public static final String CLASS_PATH_ELEMENT = "class-path";
	public static final String JVM_OPTIONS_ELEMENT = "jvm-options";

	private Element m_previousClassPath;
	private Element m_previousJvmOptions;
	private String m_oldFile;
	private String m_newFile;

	public UpdateServiceInit(String oldFile, String newFile, String previousClassPath,
			String previousJvmOptions) throws PssInternalException
	{
		// In this constructor, each previous element is given as XML text whose root is that
		// element itself.
		this(oldFile, newFile, XmlBuilder.loadString(previousClassPath).getRoot(),
				XmlBuilder.loadString(previousJvmOptions).getRoot());
	}

	public UpdateServiceInit(String oldFile, String newFile, Element previousClassPath, Element previousJvmOptions)
	{
		m_previousClassPath = previousClassPath;
		m_previousJvmOptions = previousJvmOptions;
		m_oldFile = oldFile;
		m_newFile = newFile;
	}

	public void update() throws PssInternalException
	{
		update(true, true);
	}

	public void update(boolean updateClasspath, boolean updateOptions) throws PssInternalException
	{
		Element newServiceInit = new XmlBuilder(m_newFile).getRoot();
		Element currentServiceInit = new XmlBuilder(m_oldFile).getRoot();
		
		if (updateClasspath)
			updateClassPath(newServiceInit, currentServiceInit);

		if (updateOptions)
			updateJvmOptions(newServiceInit, currentServiceInit);

		// Only the new file is written; the old file is only read.
		new XmlPrinter(newServiceInit).print(m_newFile);
	}

	private void updateJvmOptions(Element newServiceInit, Element currentServiceInit)
	{
		LinkedList<String> previousOptions = getOptionsList(m_previousJvmOptions);
		LinkedList<String> currentAddedOptions = getOptionsList(currentServiceInit.getChild(JVM_OPTIONS_ELEMENT));
		LinkedList<String> newOptions = getOptionsList(newServiceInit.getChild(JVM_OPTIONS_ELEMENT));
		
		// removeAll drops every occurrence of each previous option, so a duplicate of a previous
		// option does not count as added.
		currentAddedOptions.removeAll(previousOptions); //get from the current list the added options.
		
		addOptions(newOptions, currentAddedOptions, currentServiceInit); //add current added options to the new list 
		
		updateJvmOptionsElement(newServiceInit, newOptions);
	}

	private void updateJvmOptionsElement(Element newServiceInit, LinkedList<String> newOptions)
	{
		Element jvmOptions = newServiceInit.getChild(JVM_OPTIONS_ELEMENT);
		
		// The old element is detached and a fresh one appended, so jvm-options becomes the last
		// child of the root.
		jvmOptions.detach();
		
		jvmOptions = new Element(JVM_OPTIONS_ELEMENT);
		for (String option : newOptions)
			jvmOptions.addContent(new Element(OPTION_ELEMENT).setText(option));
		
		newServiceInit.addContent(jvmOptions);
	}

	private void addOptions(LinkedList<String> newOptions, LinkedList<String> currentAddedOptions, Element currentServiceInit)
	{
		LinkedList<String> currentOptions = getOptionsList(currentServiceInit.getChild(JVM_OPTIONS_ELEMENT));
		
		for (String option : currentAddedOptions)
		{
			if (shouldAddOption(newOptions, option))
			{
				// An option goes in at its index in the current file when that index is within the
				// new list's size, otherwise at the end; e.g. index 1 in a new list of size 3
				// inserts at position 1.
				int index = currentOptions.indexOf(option);
				if (index >= 0 && index <= newOptions.size())
					newOptions.add(index, option);
				else
					newOptions.add(option);
			}
		}
	}

	private boolean shouldAddOption(LinkedList<String> newOptions, String option)
	{
		if (newOptions.contains(option))
			return false;

		// Plain flags with no '=' that do not start with -D are added unless they start with -X; a
		// -D option without '=' is added by handleDOption.
		if ((option.indexOf("=") == -1) && (!option.startsWith("-D")))
		{
			if (option.startsWith("-X"))
				return handleXOption(newOptions, option);
			else
				return true;
		}

		//option contains '=' or starts with -D: compare by name
		return handleDOption(newOptions, option);
	}

	private boolean handleXOption(LinkedList<String> newOptions, String option)
	{
		// Short -X options such as "-Xs" are always added without prefix matching.
		if (option.length() < 4)
			return true;
		
		Pattern pattern = Pattern.compile("[0-9]");
		int matchIndex = option.length();
		// The prefix is the text before the first digit, e.g. "-Xmx512m" gives "-Xmx". With no
		// digit, split returns the whole option, and that whole option becomes the prefix.
		String[] matches = pattern.split(option, 2);
		if (matches.length > 0)
			matchIndex = matches[0].length();
		String prefix = option.substring(0, matchIndex);
		int index = getIndexByPrefix(newOptions, prefix);
		if (index == -1)
			return true;

		// The first new option with the same prefix is overwritten, so the current file's value
		// wins over the delivered one, e.g. "-Xmx1024m" becomes "-Xmx512m".
		newOptions.set(index, option);
		return false;		
	}

	private int getIndexByPrefix(LinkedList<String> newOptions, String prefix)
	{
		for (String newOption : newOptions)
			if (newOption.startsWith(prefix))
				return newOptions.indexOf(newOption);

		return -1;
	}
	
	private boolean handleDOption(LinkedList<String> newOptions, String option)
	{
		int equalIndex = option.indexOf("=");
		if (equalIndex == -1)
			return true;
		
		String optionName = option.substring(0, equalIndex);
		// Matching on the name plus "=" makes "-Dfoo=1" replace "-Dfoo=2" but not "-Dfoobar=2".
		int index = getIndexByPrefix(newOptions, optionName + "=");
		if (index == -1)
			return true; //new option
		
		newOptions.set(index, option);
		return false;
	}

	private LinkedList<String> getOptionsList(Element previousClassPath)
	{
		LinkedList<String> list = new LinkedList<String>();
		for (Element option : (Collection<Element>)previousClassPath.getChildren(OPTION_ELEMENT))
			list.add(option.getText());
		return list;
	}

	private void updateClassPath(Element newServiceInit, Element currentServiceInit)
	{
		LinkedList<String> previousJars = getJarsList(m_previousClassPath.getText());
		LinkedList<String> currentAddedJars = getJarsList(currentServiceInit.getChildText(CLASS_PATH_ELEMENT));
		LinkedList<String> newJars = getJarsList(newServiceInit.getChildText(CLASS_PATH_ELEMENT));
		
		currentAddedJars.removeAll(previousJars); //get from the current list the added jars.
		
		addJars(newJars, currentAddedJars, currentServiceInit); //add current added jars to the new list 

		newServiceInit.getChild(CLASS_PATH_ELEMENT).setText(new EnhancedList<String>(newJars).toNiceString(";"));
	}

	private void addJars(LinkedList<String> newJars, LinkedList<String> currentAddedJars, Element currentServiceInit)
	{
		LinkedList<String> currentJars = getJarsList(currentServiceInit.getChildText(CLASS_PATH_ELEMENT));
		
		for (String jar : currentAddedJars)
			if (!newJars.contains(jar))
			{
				int index = currentJars.indexOf(jar);
				// This follows the same position rule as options, but jars are matched only by
				// exact string and are never replaced.
				if (index >= 0 && index <= newJars.size())
					newJars.add(index, jar);
				else
					newJars.add(jar);
			}
	}

	private LinkedList<String> getJarsList(String classPath)
	{
		// StringTokenizer skips empty tokens, so "a.jar;;b.jar" yields two jars and an empty class
		// path yields an empty list.
		StringTokenizer tokenizer = new StringTokenizer(classPath, ";");
		LinkedList<String> jars = new LinkedList<String>();
		while (tokenizer.hasMoreTokens())
			jars.add(tokenizer.nextToken());
			
		return jars;
	}
}
