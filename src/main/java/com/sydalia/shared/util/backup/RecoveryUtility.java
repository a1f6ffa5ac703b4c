package com.sydalia.shared.util.backup;

import com.sydalia.shared.exception.PssInternalException;

public class RecoveryUtility
{
	// ------------------------------------------------------------------------------------------------------------
	// Public Interface
	/** Recovers the registry ("-r") or the database ("-d") from backup.
	 *
	 * @param p_args the recovery mode as the first argument
	 * @throws PssInternalException 
	 */
	public static void main(String[] p_args) throws PssInternalException
	{
		BackupService l_backupService = new BackupService();
		if (p_args[0].equals("-r"))
		{
			l_backupService.recoverRegistry();
		} else if (p_args[0].equals("-d")){
			l_backupService.recoverDb();
		}
	}
}
