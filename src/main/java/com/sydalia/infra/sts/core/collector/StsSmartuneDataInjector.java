/*
 * Configures the base injector for Smartune data: backup and failure files go under the smartlink
 * folders, and the Smartune flag is true.
 */
package com.sydalia.infra.sts.core.collector;

public class StsSmartuneDataInjector extends StsDataInjector {

	public StsSmartuneDataInjector(String tableName, String[] columns) {
		super(tableName, columns);
	}

	@Override
	protected String getBackupFolder() {
		return "./infra/sts/backup/smartlink";
	}

	@Override
	protected boolean getIsSmartune(){
		return true;
	}
	
	@Override
	protected String getFailuresFolder() {
		return "./infra/sts/failures/smartlink";
	}
}
