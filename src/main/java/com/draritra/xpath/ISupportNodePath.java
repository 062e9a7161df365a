package com.draritra.xpath;

import java.util.Stack;

import org.apache.axiom.om.OMText;
import org.jaxen.Navigator;

/**
 * A XPath engine that supports selecting the ﬁrst node of an XML document.  The engine then shal return the whole path
 * into the document that brought it to the node.
 */
public interface ISupportNodePath {
	/**
     * Returns the document that is navigated.
     *
     * @return The document.
     *
     * @throws Exception If the document cannot be obtained
     */
    public Object getDocument() throws Exception;

	/**
     * Selects the first <code>Node</code> in the <code>Iterator</code> -wrapped in SNXPathNodeWithPath, which
     * returns the path string which describes the location of this node.
     *
     * @return This returns a SNXPathNodeWithPath which contains the node.
     * @throws Exception If there is a navigational exception while selecting the node using
     */
	public SNXPathNodeWithPath selectFirstNodeAndPath() throws Exception;

	/**
     * Selects the next <code>Node</code> in the <code>Iterator</code> -wrapped in SNXPathNodeWithPath, which
     * returns the path string which describes the location of this node.
     *
     * @return This returns a SNXPathNodeWithPath which contains the node.
     * @throws Exception If there is a navigational exception while selecting the node using
     */
	public SNXPathNodeWithPath selectNextNodeAndPath() throws Exception;
	
	/**
	 * Walks every node of the navigator's document in document order and pairs each non-text node
	 * with a slash-separated path built from a stack of its ancestors.
	 */
	public static class NodePathImpl {

    	private ISupportNodePath fNavigator;
        private ISelectFirst fXpath;
		private Stack<ISNXPathNode> fParentStack;
		private ISNXPathNode fLastParent;
		private ISNXPathNode fLastNode;
    	
        public NodePathImpl(ISupportNodePath nav, ISelectFirst xpath) {
        	fNavigator = nav;
          	fXpath = xpath;
		}
        
        /**
         * Resets the walk. This must run before selectNextNodeAndPath, which relies on the parent
         * stack created here.
         */
        public SNXPathNodeWithPath selectFirstNodeAndPath() throws Exception {
            // First configure the Xpath object
        	fXpath.setXPathExpression("//node()");
        	// The ISupportNodePath must also be a Jaxen Navigator, or this cast fails.
        	fXpath.setNavigator((Navigator) fNavigator);
			fParentStack = new Stack<ISNXPathNode>();
			fLastParent = null;
			fLastNode = null;
			Object currObj = fXpath.selectFirstNode(fNavigator.getDocument());
			return getNextPath(currObj);
        }

        public SNXPathNodeWithPath selectNextNodeAndPath() throws Exception {
            Object currObj = fXpath.selectNextNode();
			return getNextPath( currObj);
        }
        
        private SNXPathNodeWithPath getNextPath( Object currObj) throws Exception {
        	
			while( currObj instanceof OMText) {
				currObj = fXpath.selectNextNode();
			}
			
			if( currObj == null) return null;
			
			// Create our node object 
			ISNXPathNode currNode = new SNXPathNode( currObj);
			
			// Check to see if the current node is a child or sibling of the
			// last node
			ISNXPathNode currentNodeParent = currNode.getParent();

			// Push a new parent or pop the one that isn't needed anymore
			if (!currentNodeParent.equals(fLastParent)) {
				// A node whose parent is the previous node is one level deeper, so that parent is
				// pushed; any other change of parent pops until that parent is on top.
				if (fLastNode == null || currentNodeParent.equals(fLastNode))
					fParentStack.push(currentNodeParent);
				else
					while (!fParentStack.peek().equals(currentNodeParent))
						fParentStack.pop();
			}

			// Prepare our return object
			String path = makeNodePath(currNode, fParentStack);
			fLastNode = currNode;
			fLastParent = currentNodeParent;
			return new SNXPathNodeWithPath(currNode.unwrap(), path);
        }

		private String makeNodePath(ISNXPathNode n,
				Stack<ISNXPathNode> parentStack) {
			
			// Add all the parents to the path; the document node only adds a separator
			StringBuilder sb = new StringBuilder();
			for (ISNXPathNode o : parentStack) {
				
				// The document node adds only a separator. With the document node and then element
				// a on the stack, element b yields "/a/b".
				if( !(fXpath.isDocumentNode(o.unwrap()))) {
					sb.append(o.getNodeName());
				}
				sb.append("/");
			}

			// Always append the element/attribute
			if (n.isElement())
				sb.append(n.getNodeName());
			else if (n.isAttribute()) {
				// Attributes are prefixed with @
				sb.append("@");
				sb.append(n.getNodeName());
			}
			// A node that is neither element nor attribute yields only its parents' path, ending
			// in "/".
			return sb.toString();
		}
        
	}
}
