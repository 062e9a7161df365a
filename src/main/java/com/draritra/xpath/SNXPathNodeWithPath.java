/*
 * Pairs a node with a path string, reported as its path, and gives typed access for both models.
 * isXML and getDOMNode cover DOM nodes, isJSON and getJSONElement cover JSON Elements.
 * getTextValue picks the value by kind.
 */
package com.draritra.xpath;

import com.draritra.json.xpath.Element;

import org.apache.axiom.om.impl.dom.AttrImpl;
import org.w3c.dom.Node;

public class SNXPathNodeWithPath{

	private Object fNode;
	private String fPath;
	
	public SNXPathNodeWithPath(Object o, String path)
	{
		fNode = o;
		fPath = path;
	}
	
	public String getPath()
	{
		return fPath;
	}
	
	public boolean isXML()
	{
		return fNode instanceof Node;
	}
	
	public Node getDOMNode()
	{
		if (isXML()) return (Node)fNode;
		return null;
	}
	
	public String getTextValue()
	{
		if (isXML())
		{
			Node node = (Node)fNode;
			// An attribute's value is its own. An element's text comes from its first child, null
			// when it has none.
			if (node instanceof AttrImpl)
			{
				return node.getNodeValue();
			}
			// Only the first child counts, so for <a>x<b/>y</a> the result is "x". For an element
			// whose first child is an element, it is that node's DOM value.
			if (node.getFirstChild() == null) return null;
			return node.getFirstChild().getNodeValue();
		}
		// Objects that are neither DOM nodes nor JSON Elements give null.
		if (isJSON())
		{
			return ((Element)fNode).getStringValue();
		}
		return null;
	}
	
	public boolean isJSON()
	{
		return fNode instanceof Element;
	}
	
	public Element getJSONElement()
	{
		if (isJSON()) return (Element)fNode;
		return null;
	}

	
}
