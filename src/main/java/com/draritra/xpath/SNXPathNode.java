/*
 * Wraps a node from either model, Axiom XML or the JSON Element type, behind one interface that
 * reports its name, parent and kind. Equality and hashing go to the wrapped object, so two
 * wrappers of equal nodes are equal, and two wrappers of null are equal to each other.
 */
package com.draritra.xpath;

import com.draritra.json.xpath.Element;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;

public class SNXPathNode implements ISNXPathNode
{

	private Object fNode;

	public SNXPathNode(Object o)
	{
		fNode = o;
	}
	
	@Override
	public Object unwrap() {
		return fNode;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SNXPathNode)) return false;
		SNXPathNode n = (SNXPathNode)o;
		// A wrapper of null equals only another wrapper of null. Otherwise the wrapped objects'
		// equals decides, which matches hashCode.
		if (n.unwrap() == null) return unwrap() == null;
		return n.unwrap().equals(unwrap());
	}
	
	@Override
	public int hashCode()
	{
		if (fNode == null) return 0;
		return fNode.hashCode();
	}

	@Override
	public String getNodeName()
	{
		// JSON elements give their name, and Axiom elements and attributes give their local name
		// without a prefix. Any other node gives "".
		if (fNode instanceof Element)
		{
			return ((Element)fNode).getName();
		}
		if (fNode instanceof OMElement)
		{
			return ((OMElement)fNode).getLocalName();
		}
		if (fNode instanceof OMAttribute)
		{
			return ((OMAttribute)fNode).getLocalName();
		}
		return "";
	}

	@Override
	public ISNXPathNode getParent()
	{
		// A node with no parent still yields a wrapper, one around null. Only objects of none of
		// these types give null itself.
		if (fNode instanceof Element)
		{
			return new SNXPathNode(((Element)fNode).getParent());
		}
		if (fNode instanceof OMNode)
		{
			return new SNXPathNode(((OMNode)fNode).getParent());
		}
		if (fNode instanceof OMAttribute)
		{
			return new SNXPathNode(((OMAttribute)fNode).getOwner());
		}
		return null;
	}

	@Override
	public boolean isAttribute()
	{
		return fNode instanceof OMAttribute;
	}

	@Override
	public boolean isElement()
	{
		return fNode instanceof Element || fNode instanceof OMElement;
	}

}
