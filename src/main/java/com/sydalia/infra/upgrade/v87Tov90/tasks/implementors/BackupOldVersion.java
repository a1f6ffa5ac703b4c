/*
 * Upgrade task that copies two registry sources and two databases from their default locations
 * into one backup folder, labelling each copy registry, registry_specific, main_db or i3fp_db.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.backup.BackupParameters;
import com.sydalia.shared.util.backup.BackupService;

import java.io.File;

public class BackupOldVersion extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException
    {
        BackupService backup = new BackupService();
        String targetFolder = "./products/i3fp/upgrade/backup";
        // The path is relative, so it is resolved against the process working directory. mkdirs
        // creates any missing parent folders, and its boolean result is ignored, so an existing
        // folder is simply reused.
        new File(targetFolder).mkdirs();
        backup.backupData(BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH, targetFolder, "registry");
        backup.backupData(BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH, targetFolder, "registry_specific");
        backup.backupData(BackupParameters.DEFAULT_MAIN_DB_SOURCE_PATH, targetFolder, "main_db");
        backup.backupData(BackupParameters.DEFAULT_INFRA_DB_SOURCE_PATH, targetFolder, "i3fp_db");
    }
}// ~ end of class
