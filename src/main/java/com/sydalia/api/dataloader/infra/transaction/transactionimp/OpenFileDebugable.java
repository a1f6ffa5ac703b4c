package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * State that DebugFileTranMgr writes in a readable form beside the serialized one.
 */
public interface OpenFileDebugable extends Serializable {
	public void write(FileOutputStream fileOutputStream) throws IOException;
}
