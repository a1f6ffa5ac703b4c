package com.sydalia.api.dataloader.topic;

import java.util.Iterator;
import java.util.Vector;

/**
 * Collection of TopicExceptions
 **/
public class ExcListTopicException extends TopicException {

	// Attributes
	// *****************
	/**
	 * Collection of TopicException
	 **/
	Vector<TopicException>	exceptionsCol	= new Vector<TopicException>();

	// Methods
	// *****************
	public ExcListTopicException() {
	}
	public ExcListTopicException(String msg) {
		super(msg);
	}
	public void addException(TopicException te) {
		exceptionsCol.add(te);
	}

	/**
	 * Retrieves the messages of all collected exceptions, one per line.
	 * @return String the concatenated messages of the collected exceptions
	 *         <i>(empty if none were added)</i>.
	 */
	public String getMessage() {
		// Only the collected exceptions contribute; the constructor message is not part of the
		// result. Each message is followed by a newline, so "a" and "b" give "a\nb\n".
		String errorMsg = "";
		Iterator<TopicException> exceptionIter = exceptionsCol.iterator();
		while (exceptionIter.hasNext())
			errorMsg = errorMsg + exceptionIter.next().getMessage() + '\n';
		return errorMsg;
	}
}
// *******************************************************************
