package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;
import com.sydalia.shared.util.requests.progress.session.RequestSessionProgress;
import com.sydalia.shared.util.requests.progress.user.RequestSetUserResponse;

/**
 * A handler whose GuiApi requests run in gui mode. Beside the session requests it answers the
 * client's progress polls and the user's answers.
 */
public abstract class ProgressHandler extends Handler
{
	public ProgressHandler() throws PssInternalException
	{
	}

	@Override
	protected void updateRequestsExit() throws PssInternalException
	{
		super.updateRequestsExit();
		addRequestType("__progress", RequestSessionProgress.class);
		addRequestType("__user_action", RequestSetUserResponse.class);
	}
}
