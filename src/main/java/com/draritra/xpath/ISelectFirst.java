package com.draritra.xpath;

import com.draritra.json.xpath.Element;

import java.util.List;

import org.apache.axiom.om.impl.dom.DocumentImpl;
import org.apache.axiom.om.impl.llom.OMDocumentImpl;
import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.jaxen.expr.Expr;
import org.jaxen.expr.Step;

/**
 * A XPath engine that supports selecting the ﬁrst node of an XML document.  The engine then shall
 * return the whole path into the document that brought it to the node.
 */
public interface ISelectFirst {
	
    /**
     * Selects the first <code>Node</code> matched by the XPath expression.
     *
     * @param node An object that has been converted to a generic DOM-like tree
     *          using the navigator  (e.g. a JDOM Element), that is
     *          used as the base node. Must be a recognized "node" by the navigator used by this
     *          XPath.
     *
     * @return The first node selected by path.
     *
     * @throws JaxenException If there is a navigational exception while
     *           selecting the node
     */
    public Object selectFirstNode( Object node ) throws JaxenException;

	/**
     * Is the node the document node?
     *
     * @return true or false
     *              
     */
	public boolean isDocumentNode(Object node);
	
	/**
     * Returns the XPath's Navigator.
     *
     * @return navigator
     *              
     */
	public Navigator getNavigator();
	
	 /**
     * Set the XPath's Navigator.
     *
     * @param nav The Navigator used by the XPath expression
     *
     */
	public void setNavigator(Navigator nav);
	
	 /**
     * Since XPath was constructed with a null expression this lets you set the expression.
     *
     * @param expr The XPath expression
     *
     */
	public void setXPathExpression(String expr) throws JaxenException;
	
	
	/**
     * Selects the next <code>Node</code> in the <code>Iterator</code>.
     * @return The next node selected by path.
     *
     * @throws JaxenException If there is a navigational exception while
     *           selecting the node
     */
	Object selectNextNode()throws JaxenException;

	
	/*
	 * Shared implementation of the first/next node selection for classes implementing this interface.
	 */
	public static class SelectFirstImpl {

    	protected BaseXPath fXPath;
    	/**
    	 * Set to true once selectNodesWithinNode has run a first selection; only setSelectFirstCalled
    	 * resets it.
    	 */
    	protected boolean fSelectFirstCalled;
    	
        public SelectFirstImpl(BaseXPath xpath) {
        	fXPath = xpath;
		}
        
        public boolean selectFirstCalled() {
    		return fSelectFirstCalled;
    	}
        
        public void setSelectFirstCalled(boolean b) {
    		fSelectFirstCalled = b;
    	}
        
        /**
         * An empty first result falls back to advancing the stored step iterators. A document node
         * is passed over for the next node, and is returned only when no other node follows.
         */
        public Object selectFirstNode(Object node) throws JaxenException {
        	List list = selectNodesWithinNode(node);
        	if( list.size() == 0) return selectNextNode();
        	Object o = list.get(0);
        	if( isDocumentNode(o)) {
        		Object doc = o;
        		o = selectNextNode();
        		return( o == null ? doc : o);
        	}
        	return list.get(0);
        }
        

    	public List selectNodesWithinNode(Object node) throws JaxenException{
    		Context context = fXPath.getContext(node);
    		List list = (List) selectFirstNodeForContext(context);
    		// First-node evaluation of an SNPath yields at most one node; a longer list means a step
    		// did not stop at its first match. Other expressions give their full result, in
    		// document order, whose first node is taken.
    		if( list.size() > 1 && fXPath.getRootExpr() instanceof SNPath) throw new JaxenException("Malfunction! List has size " + list.size() + " Expected 1");
    		fSelectFirstCalled = true;
    		return list;
    	}

    	
    	/**
    	 * Axiom document classes always count. An Element counts only when it is the very object
    	 * returned by getDocument, so the navigator must implement ISupportNodePath.
    	 */
    	public boolean isDocumentNode(Object o) {
    		if( o instanceof DocumentImpl || o instanceof OMDocumentImpl) {
				return true;
    		}
    		else if( o instanceof Element) {
				ISupportNodePath nav = (ISupportNodePath)(fXPath.getNavigator());
				try  {
					if( o != nav.getDocument()) return false;
    			}
    			catch( Exception e) {
					throw new RuntimeException();
    			}
				return true;
    		}
			return false;
    	}
    	
		/**
		 * An SNPath is evaluated with getFirst true, so each step stops at its first match and
		 * keeps its iterator for selectNextNode. Other expressions return their full result.
		 */
		private Object selectFirstNodeForContext(Context context) throws JaxenException {
			Expr expr = fXPath.getRootExpr();
			Object value = null; 
			if( expr instanceof SNPath) {
				value = ((SNPath)expr).evaluateEx( context, true);
			}
			else {
			    value = expr.evaluate( context );
			}
			return value;
		}
		
		/**
		 * Returns null when the root expression is not an SNPath, has no steps, or ends in a step
		 * that is not an SNStep. Steps before the last are cast to SNStep unchecked.
		 */
		public Object selectNextNode() throws JaxenException {

			List<Step> steps = null;
			Step step;
			SNStep snstep = null;
			int stepNum;
			Object n = null;
			List l = null;
			Expr expr = fXPath.getRootExpr();
			if( expr instanceof SNPath) {
				steps = ((SNPath)expr).getSteps();
			}
			else {
				return null;
			}
			// Advance the iterator of the last step. When it is exhausted, back up to an earlier
			// step, advance that one and evaluate the following steps again from the node it returned.
			int numSteps = steps.size();
			if( numSteps == 0) return null;
			stepNum = numSteps -1;
			step = steps.get(stepNum);
			if( step instanceof SNStep) {
				snstep =(SNStep) step;
				n = snstep.nextFromIterator();
				if( n != null ) return n;
			}
			else return null;
			
			while(n == null) {
				
				// back up until an earlier step still has nodes
				while (n == null && stepNum > 0) {
					stepNum--;
					step = steps.get(stepNum);
					snstep = (SNStep) step;
					n = snstep.nextFromIterator();
				}

				// Every step is exhausted, so null ends the selection.
				if (n == null )
					break;
				
				// evaluate forward to the last step
				while (n != null && stepNum < numSteps - 1) {
					stepNum++;
					step = steps.get(stepNum);
					Context context = fXPath.getContext(n);
					l = ((SNStep) step).evaluateEx(context, true);
					if( l.size() > 1) throw new JaxenException("Malfunction! List has size " + l.size() + " Expected 1");
					if( l.size() == 0) {
						// Leaving n null sends the outer loop back to the step before this one,
						// since the back-up loop decrements stepNum before asking for a node.
						n = null; //try top loop again
						break;
					}
					n = l.get(0);
				}
			}

			
	    	return n;
		}
		
		public Object selectSingleNode(Object node) throws JaxenException{
			return this.selectFirstNode(node);
		}
		
    }

}
