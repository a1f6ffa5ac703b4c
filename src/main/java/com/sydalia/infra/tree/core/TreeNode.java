/*
 * Builds and serializes a lazily expanded tree of nodes, each holding a set of tree objects and a
 * set of filters. Calling expandChildren on a node groups its objects by the values returned from
 * getTreeInstanceEntityValues and builds one child per distinct value. Each child inherits the
 * parent's filters through createNewNode, and setNewNodeFilter then adds the value that child was
 * grouped by. Every node shares a TreeNodeRoot, which maps node ids to nodes and supplies the
 * display language. printTreeChildren writes the children as XML rows, up to a configured cap.
 * getFromRequestOrSession finds the node a request refers to from session data.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.tree.requests.RequestTree;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class TreeNode
{
  /**
   * Key under which the tree session id is read from the request and kept in the installer
   * session.
   */
  public static final String TREE_SESSION = "tree-session-id";
 
  private String m_nodeId;
  private String m_nodeName;
  private String m_nodeIcon;
  /**
   * Set by createNewNode; stays null for nodes not created that way, which printTreeNode reports
   * as parent id "0".
   */
  private TreeNode m_parentNode;
  
  //Filters
  private String m_instanceServerName;
  private String m_instanceActiveName;
  private String m_instanceProxyName;
  private String m_technologyCode;
  private String m_environmentName;

  private boolean m_isCluster;
 
  /**
   * Shared by every node of one tree; it holds the id-to-node mapping and the language for
   * localized labels.
   */
  private TreeNodeRoot m_rootNode;
  private boolean m_isTopLevel;
  
  //Current node children
  private List<TreeNode> m_subTrees;
  
  // Current node instances
  private TreeObjectsGeneral m_objects = new TreeObjectsGeneral();
  
  //****************************************************************************/
  public TreeNode(String nodeId, String nodeName, String nodeIcon, boolean isCluster, TreeNodeRoot rootNode, boolean isTopLevel)
  {
    m_nodeId = nodeId;
    m_nodeName = nodeName;
    m_nodeIcon = nodeIcon;
    m_isCluster = isCluster;
    m_subTrees = new LinkedList <TreeNode>();
    m_isTopLevel = isTopLevel;
    // A null root means this node is the root itself
    if (rootNode == null)
    {
      // Only a TreeNodeRoot may pass a null root, since any other class fails this cast with
      // ClassCastException.
      m_rootNode = (TreeNodeRoot)this;
    }
    else
    {
      m_rootNode = rootNode;
      // Registering the node lets root.getTreeNodeById find it later, for example in
      // getFromRequestOrSession.
      m_rootNode.addIdToNodeMapping(this);
    }
  }

  /**
   * Sets only the cluster flag, so the subtree list stays null; clearChildrenNodes guards against
   * that.
   */
  public TreeNode (boolean isCluster)
  {
    m_isCluster = isCluster;
  }
  //****************************************************************************/
  public LinkedList<String> getTreeInstanceEntityValues (InterfaceTreeObject treeInstance) throws PssInternalException
  {
    // The base returns null, and subclasses that are grouped through expandChildren override it to
    // return the values an object is filed under.
    return null;
  }

  //****************************************************************************/
  public void setNewNodeFilter (TreeNode newNode, String filderValue)
  {
  }

  //****************************************************************************/
  public String getIcon ()
  {
    return "";
  }
  
  //****************************************************************************/
  public void expandChildren () throws PssInternalException
  {
    // Maps each distinct value to its child, so an object that shares a value joins the existing
    // child instead of creating a second one.
    HashMap<String, TreeNode> nodes = new HashMap<String, TreeNode>();
    // Children are rebuilt from scratch on each call, and the previous ones are dropped from this
    // node.
    m_subTrees.clear();
    
    for (InterfaceTreeObject treeObject: m_objects)
    {
      LinkedList <String> treeValues = getTreeInstanceEntityValues(treeObject);
      // An object with several values is added to each matching child. For example, objects A
      // ("prod", "test") and B ("prod") under node "5" give "5%%prod" holding A and B, and
      // "5%%test" holding A.
      for (String value: treeValues)
      {
        TreeNode newNode = nodes.get(value);
        if (newNode == null)
        {
          // The child id joins the parent id and the value with "%%". createNewNode copies the
          // parent's filters first, so setNewNodeFilter afterwards only adds this level's value on
          // top.
          newNode = createNewNode(new TreeNodeCategories(m_nodeId + "%%" + value, value, getIcon(), m_isCluster, m_rootNode, false));
          setNewNodeFilter(newNode, value);
          nodes.put(value, newNode);
        }
        newNode.m_objects.add(treeObject);
      }
    }
    
    // HashMap key order is arbitrary, so the values are copied and sorted in natural String order
    // to give a stable child order.
    LinkedList <String> sortedValues = new EnhancedSet<String>(nodes.keySet()).toLinkedList();
    Collections.sort(sortedValues);

    for (String value: sortedValues)
    {
      TreeNode newNode = nodes.get(value);
      connectNewNodeToCurrent(newNode);
    }
  }
  
  //****************************************************************************/
  protected void connectNewNodeToCurrent (TreeNode newNode)
  {
    // Subclasses can override this hook; the base appends children in call order, here the sorted
    // value order.
    m_subTrees.add(newNode);
  }

  //****************************************************************************/
  protected TreeNode createNewNode (TreeNode newNode)
  {
    // Copies the root, the parent link and all five filters down, so each level keeps every filter
    // chosen above it.
    newNode.m_rootNode = m_rootNode;
    newNode.m_parentNode = this;
    newNode.m_environmentName = m_environmentName;
    newNode.m_instanceServerName = m_instanceServerName;
    newNode.m_instanceActiveName = m_instanceActiveName;
    newNode.m_instanceProxyName = m_instanceProxyName;
    newNode.m_technologyCode = m_technologyCode;
    
    m_rootNode.addIdToNodeMapping(newNode);
    
    return newNode;
  }

  //****************************************************************************/
  public void printTreeChildren (PrintStream output, String nodeIdToRefresh) throws PssInternalException
  {
    int childrenCount = getSubTrees().size();
    int max = TreeConfiguration.getInstance().getMaxTreeChildren();

    // With 30 children and a maximum of 25, this writes 25 rows and then one "more" row with count
    // 5; with 10 children no "more" row is written.
    for (int i = 0; i < max && i < childrenCount; ++i)
    {
      TreeNode son = getSubTrees().get(i);
      son.printTreeNode(output, nodeIdToRefresh);
    }
    if (max < childrenCount)
    {
    	printMoreIndication(m_nodeId, (childrenCount - max), output);
    }
  }
  
  //****************************************************************************/
  public void printTreeNode(PrintStream output, String nodeIdToRefresh)
  {
    XmlStreamWriter.printXmlTagStart(output, "row", null);
    XmlStreamWriter.printXmlElement(output, "node-id", m_nodeId, null, false);
    // "0" marks a node without a parent.
    String parentNodeId = "0";
    if (m_parentNode != null)
      parentNodeId = m_parentNode.m_nodeId;
    XmlStreamWriter.printXmlElement(output, "parent-id", parentNodeId, null, false);
    XmlStreamWriter.printXmlElement(output, "name", m_nodeName, null, false);
    XmlStreamWriter.printXmlElement(output, "node-icon", m_nodeIcon, null, false);
    // The count is written only for TreeNodeCategories and its subclasses, such as the clusters
    // root; other nodes write an empty value.
    String instancesCount = "<![CDATA[ (" + String.valueOf(m_objects.size()) + ")]]>" ;
    if (!(this instanceof TreeNodeCategories))
      instancesCount = "";
    XmlStreamWriter.printXmlElement(output, "instances-count", instancesCount, null, false);
    XmlStreamWriter.printXmlElement(output, "has-child", hasChildren(), null);
    String technology = "none";
    if (m_technologyCode != null)
      technology = m_technologyCode;
    String more = "false";      
    XmlStreamWriter.printXmlElement(output, "more", more, null, false);
    
    XmlStreamWriter.printXmlElement(output, "technology-code", technology, null, false);
    String selected = "0";
    // "2" marks the node whose id equals nodeIdToRefresh; every other row, and every row when it
    // is null, gets "0".
    if (nodeIdToRefresh != null)
    {
      if (m_nodeId.equals(nodeIdToRefresh))
        selected = "2";
    }
    XmlStreamWriter.printXmlElement(output, "is-selected", selected, null, false);
    XmlStreamWriter.printXmlElement(output, "is-cluster", m_isCluster, null);
    XmlStreamWriter.printXmlTagEnd(output,  "row");
  }
  
  //****************************************************************************/
  private void printMoreIndication(String parentNodeId, int moreCount, PrintStream output) throws PssInternalException
  {
    XmlStreamWriter.printXmlTagStart(output, "row", null);
    // This synthetic row hangs under the parent and carries has-child false and more true, so the
    // client cannot expand it.
    XmlStreamWriter.printXmlElement(output, "node-id", parentNodeId + "%%" + "MORE", null, false);
    XmlStreamWriter.printXmlElement(output, "parent-id", parentNodeId, null, false);
    // The label is localized in the root's language through getConstantSafe.
    String text = new UiMessageConstants(m_rootNode.getLanguage()).getConstantSafe("MORE_INDICATION"); 

    XmlStreamWriter.printXmlElement(output, "name", text, null, false);
    XmlStreamWriter.printXmlElement(output, "node-icon", "", null, false);
    String instancesCount = "<![CDATA[ (" + String.valueOf(moreCount) + ")]]>" ;
    XmlStreamWriter.printXmlElement(output, "instances-count", instancesCount, null, false);
    XmlStreamWriter.printXmlElement(output, "has-child", "false", null, false);
    XmlStreamWriter.printXmlElement(output, "more", "true", null, false);
    
    XmlStreamWriter.printXmlTagEnd(output,  "row");
  }

  //****************************************************************************/
  private boolean allFiltersFilled()
  {
    // Checks four filters: environment, technology, server and proxy; the active name is not part
    // of this test.
    if ((m_environmentName != null) && 
        (m_technologyCode != null) &&
        (m_instanceServerName !=null) &&
        (m_instanceProxyName !=null))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
    
  //****************************************************************************/
  public boolean hasChildren()
  {
    boolean retVal = false;
    
    // True only when the node holds objects and at least one of those four filters is still unset.
    // A node with objects but all four filters set reports false.
    if (!allFiltersFilled() && m_objects.size() != 0)
    {
      retVal = true;
    }
    return retVal;
  }

  //****************************************************************************/
  public List<TreeNode> getSubTrees()
  {
    return m_subTrees;
  }
  
  //****************************************************************************/
  public TreeObjectsGeneral getObjects()
  {
    return m_objects;
  }

  //****************************************************************************/
  public void setInstanceServerName (String instanceServerName)
  {
    m_instanceServerName = instanceServerName;
  }
  
  //****************************************************************************/
  public void setInstanceActiveName (String instanceActiveName)
  {
    m_instanceActiveName = instanceActiveName;
  }

  //****************************************************************************/
  public void setInstanceProxyName (String instanceProxyName)
  {
    m_instanceProxyName = instanceProxyName;
  }
  
  //****************************************************************************/
  public void setNodeName (String nodeName)
  {
    m_nodeName = nodeName;
  }

  //****************************************************************************/
  public void setTechnologyCode (String technologyCode)
  {
    m_technologyCode = technologyCode;
  }

  //****************************************************************************/
  public void setEnvironmentName (String environmentName)
  {
    m_environmentName = environmentName;
  }

  //****************************************************************************/
  public String getNodeId()
  {
    return m_nodeId;
  }

  //****************************************************************************/
  public String getInstanceServerName ()
  {
    return m_instanceServerName;
  }

  //****************************************************************************/
  public String getInstanceActiveName ()
  {
    return m_instanceActiveName;
  }

  //****************************************************************************/
  public String getInstanceProxyName ()
  {
    return m_instanceProxyName;
  }

  //****************************************************************************/
  public String getTechnologyCode ()
  {
    return m_technologyCode;
  }

  //****************************************************************************/
  public String getEnvironmentName ()
  {
    return m_environmentName;
  }

  /**
   * Finds the node a tree request refers to by chaining session lookups, and returns null instead
   * of throwing as soon as any step finds nothing.
   */
  public static TreeNode getFromRequestOrSession (Element request, Session installerSession) throws PssInternalException
  {
    /****** Get id from session if necessary ***/
    String treeSessionId = request.getChildText(TREE_SESSION);   // Tree session from request
    // An id in the request wins and is saved in the installer session, so later requests without
    // one reuse it.
    if (treeSessionId == null)                                  // Tree session not in request
    {
      treeSessionId = (String) installerSession.getSessionObject(TREE_SESSION, false);    // take session from installer session
    }
    else
    {
      installerSession.setSessionObject(TREE_SESSION, treeSessionId);  // Store it for later use
    }
    
    /*** Extract tree session data ***/
    if (treeSessionId == null) return null;                                   // No session - can't continue
    
    Session session = SessionManager.getSession(treeSessionId, false);
    if (session == null) return null;                                         // Session doesn't exist

    /** Get last node id ***/
    String nodeId = (String)session.getSessionObject(RequestTree.LAST_NODE_IN_SESSION, false);
    // The id of the last node is stored in the tree session under
    // RequestTree.LAST_NODE_IN_SESSION.
    if (nodeId == null) return null;
    
    /** Get root node***/
    TreeNodeRoot root = (TreeNodeRoot)session.getSessionObject(TreeNodeRoot.class, false);
    // The root is stored in the tree session keyed by its class.
    if (root == null) return null;
    
    /** get current node***/
    TreeNode node = root.getTreeNodeById(nodeId);
    if (node == null) return null;
    return node;
  }

  public boolean isCluster ()
  {
    return m_isCluster;
  }
  
  //****************************************************************************/
  protected void clearChildrenNodes ()
  {
    // Covers nodes built with the single-argument constructor, which never creates the list.
    if (m_subTrees != null)
      m_subTrees.clear();
  }

  public TreeNodeRoot getRoot()
  {
    return m_rootNode;
  }


  public boolean isTopLevel()
  {
    return m_isTopLevel;
  }
}
