package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This is the base class for tree requests
 */
public abstract class RequestTree implements InterfaceRequestStreaming{
	
	public static String LAST_NODE_IN_SESSION = "RequestTreeNodeId";

	public static String ELEMENT_NODE_ID = "node-id";
	public static String ELEMENT_REFRESH = "refresh";
	
	private String m_nodeIdToRefresh = null;
	private TreeNodeRoot m_rootNode;
	
	/**
	 * The main worker should be implemented by sub classes
	 * @param request
	 * @param out
	 * @param node
	 * @throws PssInternalException
	 */
	public abstract void doWork(Element request, PrintStream out, TreeNode node) throws PssInternalException;
	
	/**
	 * This class does not return an input stream since it responds with 
	 * just xml to the tree
	 */
	@Override
	public InputStream getReturnedStream() throws Exception {
		return null;
	}
	
	@Override
	public void writeStreamingResult(Element request, PrintStream out) throws Throwable {
		String nodeId = request.getChildText(ELEMENT_NODE_ID);
		// The id is stored in the session before any check, so it is saved even when the node is
		// not found.
		GuiApi.getSession(request).setSessionObject(LAST_NODE_IN_SESSION, nodeId);
		// A missing refresh element, or any value other than "true" in any case, means false.
		boolean isRefresh = new Boolean(request.getChildText(ELEMENT_REFRESH));
		
		m_rootNode = TreeNodeRoot.load(request);
		// A requested id that is missing from the loaded tree may be under unexpanded ancestors.
		// Expanding along its path can make it reachable.
		if (nodeId!=null && m_rootNode.getTreeNodeById(nodeId)==null){
			handleMultipleExpands(nodeId);
		}
		
		if (isRefresh){
			handleRefresh(nodeId, request, out);
		}
		else {
			TreeNode treeNode = m_rootNode;
			// With no node id, work starts from the root.
			if (nodeId != null){
				treeNode = m_rootNode.getTreeNodeById(nodeId);
			}
	
			if (treeNode == null) {
				// Reached when the id is still missing after expanding along its path.
				throw  new InfraException(null, "node id " + nodeId + " not found");
			}
			XmlStreamWriter.printXmlTagStart(out, "rowset", null);
			this.doWork(request, out, treeNode);
			XmlStreamWriter.printXmlTagEnd(out, "rowset");
		}
		
		out.flush();
	}

	/**
	 * When manually refreshing the full tree we need to handle it in a different way.
	 * @param nodeId
	 * @param request
	 * @param out
	 * @throws PssInternalException
	 */
	private void handleRefresh(String nodeId, Element request,PrintStream out) throws PssInternalException {
		//we are manually refreshing so we need to clear instances cache so will get updated data.
		InstancesAdditionalParameters.clearCache();
		
		m_nodeIdToRefresh = nodeId;
		// StringTokenizer splits on each '%' character, and ids are rebuilt by joining tokens with
		// "%%". A null nodeId refreshes from the root, as a request without one works from the root.
		StringTokenizer st = new StringTokenizer(nodeId == null ? m_rootNode.getNodeId() : nodeId, "%%");
		String userId = TreeNodeRoot.getLoginUserIdFromRequest(request);
		m_rootNode = new TreeNodeRoot(userId, new UiLanguage(request), 
				UserPermissionsManager.ADMINISTRATE_VIEW);
		
		//keep the new root in the session in case popup form will need to return to it.
		//otherwise it will return to the old node.
		GuiApi.getSession(request).setSessionObjectByClass(m_rootNode);
		
		XmlStreamWriter.printXmlTagStart(out, "rowset", null);
		// Walks prefixes of the path. For example, "a%%b%%c" visits "a", "a%%b", then "a%%b%%c".
		String prevNodeId = "";
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String curNodeId = prevNodeId + token;
			TreeNode treeNode = m_rootNode.getTreeNodeById(curNodeId);
			if (treeNode == null) {
				break;
			}
			else if (! (treeNode.hasChildren() || treeNode.isTopLevel())){
				// prevNodeId is not advanced, so the next token is joined to the earlier prefix.
				continue; // leaf nodes that are not top level stay collapsed
			}
			
			this.doWork(request, out, treeNode);
			prevNodeId = curNodeId + "%%";
		}
		XmlStreamWriter.printXmlTagEnd(out, "rowset");
	}
	
	/**
	 * When expanding multiple nodes with ctrl, only the parent node is gotten.
	 * so we have to expand there children
	 * @param nodeId
	 * @throws PssInternalException
	 */
	private void handleMultipleExpands(String nodeId) throws PssInternalException {
		StringTokenizer st = new StringTokenizer(nodeId, "%%");
		String prevNodeId = "";
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String curNodeId = prevNodeId + token;
			TreeNode treeNode = m_rootNode.getTreeNodeById(curNodeId);
			if (treeNode == null) {
				break;
			}
			treeNode.expandChildren();
			// expandChildren has already run, so children are loaded even for nodes left out of
			// the path.
			if (! (treeNode.hasChildren() || treeNode instanceof TreeNodeRoot)) {
				continue; // leaf nodes other than the root are not part of the path
			}
			prevNodeId = curNodeId + "%%";
		}
	}

	/**
	 * @return the m_nodeIdToRefresh
	 */
	protected String getNodeIdToRefresh() {
		return m_nodeIdToRefresh;
	}


}
