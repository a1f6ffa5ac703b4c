/*
 * Registers the requests served under the in-registry-editor service id: one name returns the
 * registry files tree and one sets a file's content. The empty constructor still runs Handler's
 * constructor implicitly.
 */
package com.sydalia.infra.registry.editor;

import com.sydalia.infra.registry.editor.requests.RequestGetRegistryFilesTree;
import com.sydalia.infra.registry.editor.requests.RequestSetRegistryFileContent;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class RegistryEditorHandler extends Handler
{
    public static final String SERVICE_ID = "in-registry-editor";

    public RegistryEditorHandler() throws PssInternalException {}

    @Override
    protected void fillRequestsTable() throws PssInternalException
    {
        addRequestType("get-files-tree", RequestGetRegistryFilesTree.class);
        addRequestType("set-file-content", RequestSetRegistryFileContent.class);
    }
}
