package com.draritra.xpath;

/**
 * A node that is used in the evaluation of an XPath. 
 */
public interface ISNXPathNode {
	/**
     * Returns the name of this node depending on its type.
     * 
     * @return The node Name
     */
	public String getNodeName();
	
	/**
     * Returns underlying object representing the node.
     * @return The wrapped object
     */
	public Object unwrap();
	
	/**
     * Returns the parent of this node.
     * @return The parent object
     */
	public ISNXPathNode getParent();
	
	/**
     * Returns boolean indicating if this node is an element
     * @return true/false
     */
	public boolean isElement();
	
	/**
     * Returns boolean indicating if this node is an attribute
     * @return true/false
     */
	public boolean isAttribute();
}
