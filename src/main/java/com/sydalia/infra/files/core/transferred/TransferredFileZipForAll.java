/*
 * Names a transferred file shared by every platform: the infix gets "_ALL.zip" before it reaches
 * the TransferredFile constructor, and nothing is renamed afterwards.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public class TransferredFileZipForAll extends TransferredFile
{
    public TransferredFileZipForAll(DbServer dbServer, ProductCode productCode, String infix) throws PssInternalException
    {
        // A single name, ending "_ALL.zip", whatever the server's OS.
        super(dbServer, productCode, infix + "_ALL.zip");
    }
}
