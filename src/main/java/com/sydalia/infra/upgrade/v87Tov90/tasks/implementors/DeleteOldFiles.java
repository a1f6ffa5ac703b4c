/*
 * Upgrade task that deletes a fixed list of manual-schema SQL install scripts under
 * products/i3fp/install/pw-manual-schemas, one deleteFileRecursive call per file. Every path is
 * relative and is resolved against the process working directory. The calls run in listed order
 * and share no state, and each one builds its own LocalFilesUtility. Because doWork declares
 * PssInternalException and nothing catches it, a failure on one file stops the task and leaves all
 * later files in place.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;

public class DeleteOldFiles extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException
    {
        // MSSQL2000 has only nopartition scripts, while MSSQL2005 has both nopartition and
        // partitioned; each folder holds an ISJ1 and an ISJ2 script, so MSSQL accounts for six
        // deletions.
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/MSSQL2000/nopartition/ISJ1_install_mssql_8.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/MSSQL2000/nopartition/ISJ2_install_mssql_8.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/MSSQL2005/nopartition/ISJ1_install_mssql_9.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/MSSQL2005/nopartition/ISJ2_install_mssql_9.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/MSSQL2005/partitioned/ISJ1_install_mssql_9.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/MSSQL2005/partitioned/ISJ2_install_mssql_9.sql");
        // Every Oracle folder, from oracle8i through oracle11g, follows the same pattern of
        // nopartition and partitioned, each with ISJ1 and ISJ2, which gives four files per version
        // and twenty in all.
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle8i/nopartition/ISJ1_install_oracle_8i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle8i/nopartition/ISJ2_install_oracle_8i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle8i/partitioned/ISJ1_install_oracle_8i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle8i/partitioned/ISJ2_install_oracle_8i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle9i/nopartition/ISJ1_install_oracle_9i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle9i/nopartition/ISJ2_install_oracle_9i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle9i/partitioned/ISJ1_install_oracle_9i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle9i/partitioned/ISJ2_install_oracle_9i.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle10g/nopartition/ISJ1_install_oracle_10g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle10g/nopartition/ISJ2_install_oracle_10g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle10g/partitioned/ISJ1_install_oracle_10g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle10g/partitioned/ISJ2_install_oracle_10g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle11g/nopartition/ISJ1_install_oracle_11g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle11g/nopartition/ISJ2_install_oracle_11g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle11g/partitioned/ISJ1_install_oracle_11g.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/oracle11g/partitioned/ISJ2_install_oracle_11g.sql");
        // The UDB folders differ: each has only a nopartition ISJ2 script, with no ISJ1 or
        // partitioned variant.
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/UDB8.1/nopartition/ISJ2_install_udb_8.1.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/UDB9.1/nopartition/ISJ2_install_udb_9.1.sql");
        new LocalFilesUtility().deleteFileRecursive("products/i3fp/install/pw-manual-schemas/UDB9.5/nopartition/ISJ2_install_udb_9.5.sql");
    }
}// ~ end of class
