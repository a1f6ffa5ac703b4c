/*
 * Renames a transferred file after construction, appending an underscore, the server's OS type
 * package name and ".zip" to the name set by the TransferredFile constructor, giving one zip per
 * OS type rather than per flavor.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public class TransferredFileZipPerPlatform extends TransferredFile
{
    public TransferredFileZipPerPlatform(DbServer dbServer, ProductCode productCode, String infix) throws PssInternalException
    {
        super(dbServer, productCode, infix);

        // One zip per OS type, named by the type's package name.
        String name = super.getFileName() + "_" + getServer().getOsType().getPackageName() + ".zip";
        this.setFileName(name);
    }
}
