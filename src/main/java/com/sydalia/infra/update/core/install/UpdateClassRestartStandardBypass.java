/*
 * Variant of the standard restart class whose `restart` first stops the GUI by writing a
 * platform-specific script (a batch file or a ksh script), making it executable and running it as
 * restart step "01" with a two-minute timeout. It then performs the standard package replacement.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

public class UpdateClassRestartStandardBypass extends UpdateClassRestartStandard
	{
 	public void restart(InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
		stopGui(utilities);
 		super.restart(utilities);
		}

 	private void stopGui(InterfaceUpdateClassUtilities utilities)
	throws PssInternalException
		{
 		LocalOsDetails os = new LocalOsDetails();
 		
 		String script;
 		if (os.isWindowsMachine())
 			{
 			script = "@echo off\n" +
 					 "infra\\bin\\psin_read_stdin.exe\n" +
 					 "call products\\i3fp\\bin\\ps_control.bat -o stop -t GUI\n" + 
 					 "echo +PROGRESS\n" +
 					 "echo +100 100";
 			}
 		else
 			{
 			script = "#!/bin/ksh\n" +
 					 "./infra/bin/psin_read_stdin\n" +
 					 "./products/i3fp/bin/ps_control.sh -o stop -t GUI\n" + 
 					 "echo +PROGRESS\n" +
 					 "echo +100 100";
 			}
 		
 		// The "restart" and "01" passed to the run call below match this file name, "restart_01",
 		// plus the platform's script extension.
 		String path = "infra/patch-scripts/restart_01." + os.getScriptExtension();
 		EnhancedFile file = new EnhancedFile(path);
 		file.createWithData(script);
 		// Mode 700 gives execute permission to the owner only, which the shell script needs before
 		// it can be run.
 		file.chmod("700");
 		
 		// 2*60*1000 ms is 120000 ms, which is two minutes for the GUI stop script.
 		utilities.runAnotherUpdateScriptOnCurrentServerSetupApi("restart", "01", "dummy", "dummy", "IN", "FP", 2*60*1000);
		}
	}
