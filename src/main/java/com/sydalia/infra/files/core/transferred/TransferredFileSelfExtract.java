/*
 * Names a self-extracting transferred file by appending an underscore and the server's OS type
 * package name to the name the TransferredFile constructor set, then adding ".exe" only on
 * Windows.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.PssInternalException;

public class TransferredFileSelfExtract extends TransferredFile
{
    public TransferredFileSelfExtract(DbServer dbServer, ProductCode productCode, String infix) throws PssInternalException
    {
        super(dbServer, productCode, infix);

        // For example, name_<package>.exe on Windows; other OS types get no extension.
        String name = this.getFileName() + "_" + getServer().getOsType().getPackageName();
        // Uses equals against a new OsTypeWindows instance, so the match relies on that class's
        // equals, not on identity.
        if (getServer().getOsType().equals(new OsTypeWindows()))
        {
            name += ".exe";
        }

        this.setFileName(name);
    }
}
