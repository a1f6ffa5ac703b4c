/*
 * Answers a progress poll for the request's session. It returns at once when the progress object
 * stored under "__progress" is complete, and otherwise holds the reply for 300 ms before
 * answering.
 */
package com.sydalia.shared.util.requests.progress.session;

import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.requests.progress.ProgressRequestSequence;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.time.EnhancedTime;

import org.jdom.Element;

public class RequestSessionProgress extends ProgressRequestSequence {

	@Override
	public void performRequest(Element request, Element response) throws Throwable {
		Session session = GuiApi.getSession(request);
		Progress progress = (Progress) session.getSessionObject("__progress", false);
		// A missing progress object counts as not completed, so it also gets the delay.
		if (progress != null && progress.isCompleted()) {
			return;
		}
		EnhancedTime.sleep(300L); // progress not completed yet: wait a bit before answering
	}

}
