/*
 * Base of the file-action lists. Entries are kept in a map keyed by file name, so adding a name
 * that already exists replaces its entry. Subclasses choose the XML element name, the entry class
 * that reflection instantiates, and the matching list in a UserResponse. Lists are parsed from a
 * request element, merged, trimmed or moved between instances, and walked or serialized in name
 * order.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.ui.UiMessage;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

@SuppressWarnings("synthetic-access")
public abstract class ActionsFiles {

	/**
	 * HashMap order is arbitrary, so every ordered view goes through getSortedList.
	 */
	private HashMap<String, ActionFile> m_files = new HashMap<String, ActionFile>();
	private UiMessage m_error;

	/**
	 * Set only while parsing an element, to the name of the last file child in document order. It
	 * stays null for lists built from values.
	 */
	private String m_lastFileName;
	
	protected abstract String getActionName();
	protected abstract Class<? extends ActionFile> getFileClass();
	public abstract ActionsFiles getFromResponse(UserResponse response);
	
	public ActionsFiles() {
	}
	
	/**
	 * Calls the abstract getActionName from inside the constructor, so subclasses must answer it
	 * without relying on their own fields. A request without that element leaves an empty list and
	 * a null error message.
	 */
	public ActionsFiles(Element request) throws PssInternalException {
		Element files = request.getChild(getActionName());
		if (files == null) {
			return;
		}
		m_error = new UiMessage(files, true, "error");
		// Every child element of the action element is turned into an entry.
		Iterator<?> filesIterator = files.getChildren().iterator();
		while (filesIterator.hasNext()) {
			Element fileElement = (Element) filesIterator.next();
			addFile(fileElement);
		}
	}

	private void addFile(Element fileElement) throws PssInternalException {
		Class<? extends ActionFile> fileClass = getFileClass();
		Object fileObject;
		try {
			// The lookup uses the runtime class of the element, so entry classes need a public
			// constructor that takes Element, as ActionFileSize and ActionFileTransfer have.
			Class<?>[] constructorParameters = {fileElement.getClass()};
			Constructor<? extends ActionFile> constructor = fileClass.getConstructor(constructorParameters);
			Object[] constructorsAgruments = {fileElement};
			fileObject = constructor.newInstance(constructorsAgruments);
		} catch (Throwable e) {
			// Lookup failures and exceptions thrown inside the entry constructor are both wrapped
			// as InfraException.
			throw new InfraException(e, "error creating file object");
		}
		ActionFile file = (ActionFile) fileObject;
		addFile(file);
		m_lastFileName = file.getFileName();
	}

	public void addFile(String name, String subFolderInSource, boolean getFromCdInsteadOfUpdate, String cdVersion) throws PssInternalException {
		Class<? extends ActionFile> fileClass = getFileClass();
		Object fileObject;
		try {
			// The flag is looked up as Boolean rather than boolean, so entry classes must declare
			// the wrapper type. Autoboxing converts the primitive argument.
			Class<?>[] constructorParameters = {String.class, String.class, Boolean.class, String.class};
			Constructor<? extends ActionFile> constructor = fileClass.getConstructor(constructorParameters);
			Object[] constructorsAgruments = {name, subFolderInSource, getFromCdInsteadOfUpdate, cdVersion};
			fileObject = constructor.newInstance(constructorsAgruments);
		} catch (Throwable e) {
			throw new InfraException(e, "error creating file object");
		}
		ActionFile file = (ActionFile) fileObject;
		addFile(file);
	}

	public void addFile(ActionFile file) {
		// A duplicate name overwrites the earlier entry.
		m_files.put(file.getFileName(), file);
	}

	public void addFiles(ActionsFiles files) {
		// Entries of the other list win on name clashes. The entry objects are shared between both
		// lists, not copied.
		m_files.putAll(files.m_files);
	}

	public void removeFiles(ActionsFiles files) {
		// Removes entries by name only, so an entry here is dropped even if the other list holds a
		// different object under that name.
		Iterator<?> names = files.m_files.keySet().iterator();
		while (names.hasNext()) {
			String name = (String) names.next();
			m_files.remove(name);
		}
	}
	
	/**
	 * Moves every entry into moveTo and leaves this list empty. Removing through the iterator
	 * avoids a ConcurrentModificationException while walking the map.
	 */
	public void moveSuccessActions(ActionsFiles moveTo) {
		Iterator<?> files = m_files.values().iterator();
		while (files.hasNext()) {
			ActionFile file = (ActionFile) files.next();
			moveTo.addFile(file);
			files.remove();
		}
	}
	
	public void removeFileByName(String fileName) {
		m_files.remove(fileName);
	}
	
	/**
	 * Returns the live map, so changes made through it change this list.
	 */
	public HashMap<String, ? extends ActionFile> getFiles() {
		return m_files;
	}

	public ActionFile getFile(String name) {
		return m_files.get(name);
	}
	
	private LinkedList<?> getSortedList() {
		LinkedList<ActionFile> sorted = new LinkedList<ActionFile>();
		sorted.addAll(m_files.values());
		// Sorted by ActionFile.compareTo, which orders by file name.
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * Entries are written in name order, so the XML is the same whatever order the map holds them
	 * in.
	 */
	public Element toXml() throws PssInternalException {
		Element result = new Element(getActionName());
		Iterator<?> files = getSortedList().iterator();
		while (files.hasNext()) {
			ActionFile file = (ActionFile) files.next();
			result.addContent(file.toXml());
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		Iterator<?> files = getSortedList().iterator();
		while (files.hasNext()) {
			ActionFile file = (ActionFile) files.next();
			result.append(file.toString() + "\n");
		}
		return result.toString();
	}

	public UiMessage getResult() {
		// Built from the parsed element. It is null for lists made with the no-argument
		// constructor or parsed from a request that lacks the element.
		return m_error;
	}
	
	public String getLastFile() {
		return m_lastFileName;
	}

	/**
	 * Returns the entry after the named one in name order, or the first entry when the name is
	 * null. For example, with entries a, b and c: null gives a, a gives b, c gives null, and a
	 * name not in the list gives null.
	 */
	public ActionFile getFileAfter(String fileName) throws PssInternalException {
		boolean returnNext = false;
		if (fileName == null) {
			returnNext = true;
		}
		Iterator<?> files = getSortedList().iterator();
		while (files.hasNext()) {
			ActionFile file = (ActionFile) files.next();
			if (returnNext) {
				return file;
			}
			if (file.getFileName().equals(fileName)) {
				returnNext = true;
			}
		}
		return null;
	}
}
