/*
 * Renames a transferred file after construction, appending an underscore, the server's OS flavor
 * package name and ".zip" to the name set by the TransferredFile constructor, so each flavor gets
 * its own zip.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public class TransferredFileZipPerFlavor extends TransferredFile
{
    public TransferredFileZipPerFlavor(DbServer dbServer, ProductCode productCode, String infix) throws PssInternalException
    {
        super(dbServer, productCode, infix);

        // One zip per OS flavor, named by the flavor's package name.
        String name = super.getFileName() + "_" + getServer().getOsFlavor().getPackageName() + ".zip";
        this.setFileName(name);
    }
}
