/*
 * Defines the contract for location steps that can be evaluated either fully or lazily one match
 * at a time, plus a shared helper that step classes delegate to. In full mode, evaluateEx walks
 * the step's axis from each context node, keeps matching nodes, and applies the predicates. In
 * first-only mode, it also stores the axis iterator and context support it stopped on.
 * nextFromIterator resumes from that iterator, testing one node at a time. While it does so it can
 * discard earlier non-matching nodes when the parent reports that discarding is on.
 */
package com.draritra.xpath;

import com.draritra.json.xpath.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMNode;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.IdentitySet;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;

public interface SNStep {

	public boolean matches(Object node, ContextSupport contextSupport) throws JaxenException;
	public IterableAxis getIterableAxis();
	public PredicateSet getPredicateSet();
	public ISupportDiscard getParent();
	public void setParent(ISupportDiscard parent);
	public List evaluateEx(Context context, boolean getFirst) throws JaxenException;
	public Object nextFromIterator() throws JaxenException;
	public ContextSupport getSupport();
	public void setIterator(Iterator axisIterator);

	public static class SNStepImpl
	{
		
		/**
		 * The step passed in must implement SNStep. Every method below casts it back to call
		 * matches, getIterableAxis and getPredicateSet.
		 */
		public SNStepImpl(Object step)
		{
			fStep = step;
		}
		
		public ISupportDiscard getParent()
		{
			return fParent;
		}

		public void setParent(ISupportDiscard parent)
		{
			fParent = parent;
		}

		/**
		 * Resume state: fIterator and fSupport are set by evaluateEx when getFirst is true, or
		 * through the setters. Until then nextFromIterator returns null.
		 */
		private ISupportDiscard fParent;
		private Iterator fIterator;
		private ContextSupport fSupport;
		private Object fStep;

		public void setIterator(Iterator axisIterator)
		{
			fIterator = axisIterator;
		}
		
		public ContextSupport getSupport()
		{
				return fSupport;
		}
		
		public void setSupport(ContextSupport support)
		{
			fSupport = support;
		}
		
		/**
		 * Returns the next node from the saved axis iterator that passes both the node test and
		 * the predicates, or null when the iterator is exhausted or unset. A non-matching OMNode
		 * or Element is remembered and discarded when the following node is fetched, but only if
		 * the parent's getDiscard() is true. A node that matches is never discarded here.
		 */
		public Object nextFromIterator() throws JaxenException
		{
			
			Object	axisNode;
			Object previousNode = null;
			if (fIterator == null) {
				return null;
			}
			
			while (fIterator.hasNext()) {
				
				axisNode = fIterator.next();
				
				// FIXME: how do we discard axisNode if we don't know when the stream is closed??
				
				if (previousNode != null && fParent != null && fParent.getDiscard())
				{
					discardNode(previousNode);
					previousNode = null;
				}

				if ((((SNStep)fStep).matches(axisNode, fSupport) )
					 && (matchesPredicates(axisNode))){
					
					return axisNode;
				}
				if (axisNode instanceof OMNode || axisNode instanceof Element)
				{
					previousNode = axisNode;
				}
			}
			return null;
		}
		
		/**
		 * Comment nodes, DTD nodes and attributes are left alone. Other Axiom nodes and JSON
		 * Elements are discarded.
		 */
		public void discardNode(Object node)
		{
			if (node instanceof OMNode)
			{
				OMNode theNode = (OMNode)node;
				if (theNode.getType() != OMNode.COMMENT_NODE && theNode.getType() != OMNode.DTD_NODE && !(theNode instanceof OMAttribute))
				{
					theNode.discard();
				}
			}
			else if (node instanceof Element)
			{
				((Element)node).discard();
			}
		}

		/**
		 * Runs the predicate set over a one-node list, so each predicate judges this node on its
		 * own rather than by its position among its siblings.
		 */
		private boolean matchesPredicates(Object axisNode) throws JaxenException {
			List interimNodeSet = new ArrayList();
			interimNodeSet.add(axisNode);
			interimNodeSet = ((SNStep)fStep).getPredicateSet().evaluatePredicates(interimNodeSet, getSupport());
			return !interimNodeSet.isEmpty();
		}

		public List evaluate(Context context) throws JaxenException {
			return evaluateEx(context, false);
		}
		
		/**
		 * Axis nodes are de-duplicated by identity across all context nodes. Predicates are
		 * applied separately to each context node's matches, so positions count within that group.
		 * For example, with context nodes A and B sharing a child y, y is kept only for A. With
		 * getFirst, the inner loop stops after the first match of each context node, and later
		 * context nodes still run and replace the saved iterator.
		 */
		public List evaluateEx(Context context, boolean getFirst) throws JaxenException {

			List contextNodeSet = context.getNodeSet();
			IdentitySet unique = new IdentitySet();
			int contextSize = contextNodeSet.size();
			ArrayList interimSet = new ArrayList();
			ArrayList newNodeSet = new ArrayList();
			ContextSupport support = context.getContextSupport();

			for (int i = 0; i < contextSize; i++) {
				Object eachContextNode = contextNodeSet.get(i);

				Iterator axisNodeIter = ((SNStep)fStep).getIterableAxis().iterator(eachContextNode, support);

				while (axisNodeIter.hasNext()) {
					Object eachAxisNode = axisNodeIter.next();
					if (!unique.contains(eachAxisNode)) {
						if ( ((SNStep)fStep).matches(eachAxisNode, support) ) {
							unique.add(eachAxisNode);
							interimSet.add(eachAxisNode);
							
							if (getFirst)
							{
								fIterator = axisNodeIter;
								fSupport = support;
								break;
							}
						}
					}
				}

				newNodeSet.addAll( ((SNStep)fStep).getPredicateSet().evaluatePredicates(interimSet, support) );
				interimSet.clear();
			}

			return newNodeSet;
		}
		
	}
}
