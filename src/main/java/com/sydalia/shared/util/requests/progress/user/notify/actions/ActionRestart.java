/*
 * Handles the user's answer to a restart request in two passes. NotifyRequestRestart.toXml puts
 * the handling class into the static field. When the answer contains restart, this constructor
 * saves the class name in the session file, calls I3FocalPointShut.shut and runs the restart
 * script. After the restart the static field is null again, so the next answer takes the other
 * branch: it reloads the class name from the session and hands the work to a fresh instance of
 * that class.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions;

import com.sydalia.infra.i3focalpoint.I3FocalPointShut;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.restart.InterfaceRestartRecover;
import com.sydalia.shared.util.session.Session;

import java.io.File;

import org.jdom.Element;

public class ActionRestart {

	/**
	 * Session key under which the handling class name is kept across the restart.
	 */
	private static final String HANDLING_CLASS = "__HANDLING_CLASS";
	public static Class<?> m_handlingClass = null;

	public static void runRestartScript() throws PssInternalException {
		// The path is relative: ./products/i3fp/bin/psin_restart_i3fp plus the local OS script
		// extension. It therefore resolves against the working directory of the process.
		new Command(I3Paths.toOsFormat("./products/i3fp/bin" + File.separator + "psin_restart_i3fp." + new LocalOsDetails().getScriptExtension())).run();
	}

	public ActionRestart(Element userResponse, GuiApi api, Element resultForUser) throws PssInternalException {
		// An answer without a restart child leaves the session and the process untouched.
		if (userResponse.getChild("restart") == null) {
			return;
		}
		Session session = api.getSession();
		Object instance;
		if (m_handlingClass != null) {
			// remember the handling class so the work can continue after the restart
			session.getObjects().put(HANDLING_CLASS, m_handlingClass.getName());
			// The session is written to file before the shutdown and the script run, so the stored
			// name is on disk before either of them starts.
			session.saveToFile();

			I3FocalPointShut.shut();

			runRestartScript();


		}
		else {
			// Otherwise the static field is null again after the restart. The stored class needs a
			// public no-argument constructor and must implement InterfaceRestartRecover or extend GuiApi.
			try {
				// If no name was stored, Class.forName receives null and throws. Like any other
				// failure in this block, it is caught as Throwable and rethrown as InfraException.
				String className = (String) session.getObjects().get(HANDLING_CLASS);
				Class<?> handlingClass = Class.forName(className);
				instance = handlingClass.newInstance();
			} catch (Throwable e) {
				throw new InfraException(e, "failed recovering restart handling class");
			}
			try {
				// An instance that is neither type fails the GuiApi cast, and that is reported as
				// the continue-work failure.
				if (instance instanceof InterfaceRestartRecover)
					((InterfaceRestartRecover) instance).continueAfterRestart(userResponse, resultForUser, api);
				else
					((GuiApi) instance).doWork(userResponse, resultForUser);
			} catch (Throwable e) {
				throw new InfraException(e, "failed continue work after restart");
			}
		}
	}
}
