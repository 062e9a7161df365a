/*
 * A name test step that works in one of two modes. Like jaxen's name step, it returns every axis
 * node whose name matches and that passes the predicates; in first-node mode it returns as soon as
 * one such node is found. In that mode the axis iterator and context support are stored with the
 * step's SNStepImpl, from which SelectFirstImpl later asks for further nodes through
 * nextFromIterator. When the parent discard flag allows it, element-like nodes passed over without
 * a match go to discardNode. Matching is overridden to use SNXPathNavigator queries.
 */
package com.draritra.xpath;

import com.draritra.json.xpath.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMNode;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.UnresolvableException;
import org.jaxen.expr.DefaultNameStep;
import org.jaxen.expr.IdentitySet;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;
import org.jaxen.saxpath.Axis;

public class SNNameStep extends DefaultNameStep implements SNStep {

    private SNStepImpl fGSImpl = new SNStepImpl(this);

    public SNNameStep(IterableAxis axis, String prefix, String localName, PredicateSet predicateSet)
    { 
        super(axis ,prefix, localName, predicateSet);
    }

    
    public ISupportDiscard getParent(){
    	return fGSImpl.getParent();
    }
	
	public void setParent(ISupportDiscard p) {
		fGSImpl.setParent(p);
	}

	public void setIterator(Iterator it) {
		fGSImpl.setIterator(it);
	}
	
	public ContextSupport getSupport() {
		return fGSImpl.getSupport();
	}
	
	/**
	 * Stored next to the iterator so later calls have the support that iterator was made with.
	 */
	public void setSupport(ContextSupport cs) {
		fGSImpl.setSupport(cs);
	}
	
	public Object nextFromIterator() throws JaxenException{
		return fGSImpl.nextFromIterator();
	}

    public List
        evaluate(Context context) throws JaxenException
    {
    	return(evaluateEx( context, false));
    }
    

    
    public List evaluateEx( Context context, boolean getFirst)
    	  throws JaxenException 
       {
            // An empty context set gives an empty list. One context node takes the streaming path
            // with discard; several take the path with duplicate removal.
            List contextNodeSet    = context.getNodeSet();
            int contextSize        = contextNodeSet.size();
            
            if ( contextSize == 0 ) {
                return Collections.EMPTY_LIST;
            }

            ContextSupport support = context.getContextSupport();
            IterableAxis iterableAxis = getIterableAxis();
        
            if ( contextSize == 1 ) {
                Object contextNode = contextNodeSet.get(0);
                
                
                Iterator axisNodeIter =
                        iterableAxis.iterator( contextNode, support );

                if ( axisNodeIter != null && axisNodeIter.hasNext() ) {
                    List newNodeSet = new ArrayList( contextSize );

                    Object eachAxisNode;
                    // Holds the last node that failed the name test, so it is discarded only after
                    // the iterator has moved on to the following node.
                    Object previousNode = null;
                    while ( axisNodeIter.hasNext() ) {
                        eachAxisNode = axisNodeIter.next();
                        if( eachAxisNode == null) { //This happens on the parent axis of the top element, whose parent is null
                        	continue;
                        }
                        // Discarding needs a parent, its discard flag set, and first-node mode; in
                        // any other case the held node is just forgotten.
                        if( previousNode != null ) {
                        	//The previous node did not match; discard it if the parent step allows it
                        	if( getParent() != null && getParent().getDiscard() && getFirst ) {
                        		fGSImpl.discardNode(previousNode);
                        	}
                        	previousNode = null;
                        }
                        if ( matches( eachAxisNode, support ) ) {
                            // there is a matching node in the axis
                        	if( !getFirst) {
                        		newNodeSet.add( eachAxisNode );
                        	}
                        	else {
                        		List filteredNodes = getPredicateSet().evaluatePredicates( Collections.singletonList(eachAxisNode), support );
                        		// A name match rejected by its predicates is skipped and not held
                        		// for discard.
                        		if( filteredNodes.isEmpty()) continue;
                        		// The stored iterator is already past the returned node.
                        		setIterator( axisNodeIter);
                                setSupport( support);
                                // The iterator is kept so the following nodes can be fetched later
                        		return filteredNodes;
                        	}
                        }
                        else
                        {	
                        	//Remember the unmatched node so it can be discarded on the next iteration
                        	if( eachAxisNode instanceof OMNode || eachAxisNode instanceof Element) {//only element and namespace supported
                        		previousNode = eachAxisNode;
                        	}
                        }
                        
                        
                    }
                    
                    // Full mode applies the predicates once to all name matches, so positions
                    // count over the whole match list.
                    return getPredicateSet().evaluatePredicates( newNodeSet, support );
                }
                else
                {
                    return Collections.EMPTY_LIST;
                }
            }   // end of contextSize == 1 optimization
            else
            {
                // Several context nodes can reach the same axis node, such as a shared parent, so
                // results are kept unique by identity.
                IdentitySet unique = new IdentitySet();

                List interimSet = new ArrayList( contextSize );
                List newNodeSet = new ArrayList( contextSize );

                for ( int i = 0 ; i < contextSize ; i++ )
                {
                    Object eachContextNode = contextNodeSet.get(i);
    
                    Iterator axisNodeIter =
                        axisIterator( eachContextNode, support );

                    if ( axisNodeIter != null && axisNodeIter.hasNext() )
                    {
                        Object eachAxisNode;
                        while ( axisNodeIter.hasNext() ) 
                        {
                            eachAxisNode = axisNodeIter.next();

                            // In first-node mode interimSet holds only the current candidate. It
                            // is cleared when the predicates reject it, and the axis loop breaks
                            // once a candidate passes.
                            if ( matches( eachAxisNode, support ) ) {
                            	interimSet.add( eachAxisNode );
                                // In first-node mode the axis scan stops at the first name match
                                // that passes the predicates.
                                if( getFirst) {
                                	if( getPredicateSet().evaluatePredicates( interimSet, support ).isEmpty()) {
                                		interimSet.clear();
                                		continue;
                                	}
                                	setIterator( axisNodeIter);
                                    setSupport( support);
                                	break; //There is a matching node in the axis, quit
                                }
                            }
                         }
                  
                         // In first-node mode the single candidate goes through the predicates a
                         // second time here.
                         List predicateNodes = getPredicateSet().evaluatePredicates( interimSet, support );
                         Iterator predicateNodeIter = predicateNodes.iterator();
                         Object eachPredicateNode;
                         while ( predicateNodeIter.hasNext() ) 
                         {                            
                             eachPredicateNode = predicateNodeIter.next();
            
                             if ( unique.contains( eachPredicateNode ) ) {
                                 continue;
                             }
                            
                             unique.add( eachPredicateNode );
                             newNodeSet.add( eachPredicateNode );
                             // First-node mode adds one node per context node, but the loop goes
                             // on to the next context node. So the result can hold one node per
                             // context node, and the stored iterator is that of the last context
                             // node that matched.
                             if( getFirst) {
                            	 setIterator( axisNodeIter);
                                 setSupport( support);
                            	 break; //There is a matching node in the axis, quit
                             }
                         }
                         // Emptied so each context node starts with no candidates.
                         interimSet.clear();
                     }
                 }
                 
                 return newNodeSet;
                 
             }// end of contextSize == 1 else
         
        }
    
    /*
     * Overridden to reject text nodes and to restrict attribute and namespace matches to their axes.
     */
    
    public boolean matches(Object node, ContextSupport contextSupport)
    throws JaxenException {
        // The cast requires the context support to carry a SNXPathNavigator.
        SNXPathNavigator nav=  (SNXPathNavigator) contextSupport.getNavigator();
        String myUri = null;
        String nodeName = null;
        String nodeUri = null;
        String nodeQName = null;

        // Only elements get a qualified name; attributes and namespaces leave nodeQName null, and
        // namespaces also leave nodeUri null. Text and document nodes never match, and attributes
        // or namespaces match only on their own axis.
        if( nav.isElement(node)) {
        	nodeName = nav.getElementName(node);
	        nodeUri  = nav.getElementNamespaceUri(node);
	        nodeQName = nav.getElementQName(node);
        }
        else if( nav.isText(node))
        	return false;
        else if( nav.isAttribute( node)) {
        	// @* only allowed for ATTRIBUTE axis and not other type of axes
        	if( getAxis() != Axis.ATTRIBUTE) return false;
        	nodeName = nav.getAttributeName(node);
	        nodeUri  = nav.getAttributeNamespaceUri(node);
        }
        else if(nav.isDocument( node)) return false;
        else if(nav.isNamespace( node)) {
        	// :* is only allowed for namespace axis and not other type of axes
        	if( getAxis() != Axis.NAMESPACE) return false;
        	nodeName = nav.getNamespacePrefix(node);
        }
        else //unknown node type
        	return false;
       
        // With a prefix, a navigator that is not namespace aware compares prefix:localName with
        // the element's qualified name, so a:b matches an element named a:b. A namespace-aware
        // navigator must resolve the prefix to a URI, which is compared below.
        if (hasPrefix) {
        	if (!nav.isNamespaceAware()) {
        		String searchName = getPrefix() + ":" + getLocalName();
        		if ((nodeQName != null) && nodeQName.equals(searchName)) {
        			return true;
        		}
        	} else {
                myUri = contextSupport.translateNamespacePrefixToUri(prefix);
                if ( myUri == null ) {
                    throw new UnresolvableException("Cannot resolve namespace prefix '" + prefix + "'");
                }
        	}
        } else {
            // An unprefixed wildcard matches whatever passed the type checks above: any element,
            // an attribute on the attribute axis or a namespace on the namespace axis.
            if (matchesAnyName) {
                return true;
            }
            String searchName = getLocalName();
            // Without namespace awareness the qualified name is compared when there is one and the
            // plain name otherwise; on a mismatch the URI checks below still run.
            if (!nav.isNamespaceAware()) {
                if (nodeQName != null) {
                    if (nodeQName.equals(searchName)) {
                        return true;
                    };
                } else if (nodeName.equals(searchName)) {
                    return true;
                };
            };
        }

        // Namespace presence must agree, then the local name must be equal unless the test is a
        // wildcard, and then the URIs are compared. With an unprefixed named test myUri is null,
        // so the test fails for any element that has a namespace URI.
        if (hasNamespace(myUri) != hasNamespace(nodeUri)) {
            return false;
        } else if (!matchesAnyName && !nodeName.equals(getLocalName())) {
            return false;
        } else {
            return matchesNamespaceURIs(myUri, nodeUri);
        }
    }

    /**
     * Null and the empty string both count as no namespace.
     */
    protected boolean hasNamespace(String uri) {
        return uri != null && uri.length() > 0;
    }
    
    
    public String toString()
    {
        String nsPrefix = getPrefix();
        String qName = "".equals( nsPrefix ) ? getLocalName()
                                             : getPrefix() + ":" + getLocalName();
        return "[(SNNameStep): "+qName+"]";
    }
}
