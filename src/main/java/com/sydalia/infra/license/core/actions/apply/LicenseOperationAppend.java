package com.sydalia.infra.license.core.actions.apply;

/**
 * Adds the license rows of the file to the licenses already in the database.
 */
public class LicenseOperationAppend extends LicenseOperation
{
}
