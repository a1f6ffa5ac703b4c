/*
 * Routes a verifier test to a Windows or a Unix implementation according to the local machine's
 * OS. Subclasses supply both branches.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.os.LocalOsDetails;

/**
 * A base class for building verifiers that need to accommodate os-dependent command.
 */

public abstract class OSDependentVerifier extends AbstractVerifier
{
	/**
	 * Creates a new LocalOsDetails on every call.
	 */
	protected static boolean isWindows() throws PssInternalException{
		return new LocalOsDetails().isWindowsMachine();
	}

	protected static boolean isUnix() throws PssInternalException{
		return new LocalOsDetails().isUnixMachine();
	}

	protected boolean doTest(RuleStatus status,TaskParameters taskParameters) throws Exception
	{
		// Windows is checked first. A machine that reports neither OS fails without running either
		// branch.
		if(isWindows()) {
			return doTestForWindows(status,taskParameters);
		} else if(isUnix()) {
			return doTestForUnix(status,taskParameters);
		}
		else{
			return false;
		}
	}

	protected abstract boolean doTestForWindows(RuleStatus status,TaskParameters taskParameters) throws Exception;

	protected abstract boolean doTestForUnix(RuleStatus status,TaskParameters taskParameters) throws Exception;
}
