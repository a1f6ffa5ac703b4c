/*
 * Runs the full import without removing database locations or ranges that are missing from the
 * file.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

public class ImportLocationsSettingsAddition extends ImportLocationsSettingsFull
{
    @Override
    protected boolean deleteOld()
    {
        return false;
    }
}
