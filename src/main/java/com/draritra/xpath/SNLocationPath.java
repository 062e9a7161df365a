/*
 * A location path whose steps run in sequence, each step's output becoming the next step's context
 * node set. A flag asks SN steps for their first match only. addStep accepts only SNStep instances
 * and gives each one the same discard holder, so the whole path shares one discard flag.
 */
package com.draritra.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultLocationPath;
import org.jaxen.expr.NodeComparator;
import org.jaxen.expr.Step;

public class SNLocationPath extends DefaultLocationPath implements SNPath {
	private static final long serialVersionUID = 4672547965429431675L;
	protected List fSteps; 
	/**
	 * Shared by all steps, so when SNPathExpr.simplify clears the flag through the first step it
	 * is cleared for every step of this path.
	 */
	protected ISupportDiscard fParent;
    public SNLocationPath( ISupportDiscard parent ) {
    	super();
    	fParent = parent;
    }
    
    public void addStep(Step step) {
        try {
        	// A step that is not an SNStep fails this cast and is reported as a RuntimeException
        	// naming its class.
        	SNStep gestep = (SNStep) step;
        	gestep.setParent(fParent);
        	getSteps().add(step);
        }
        catch( ClassCastException e) {
        	throw new RuntimeException("SNXPathFactory needs to override " + step.getClass().getName());
        }
    }
    
    
	public Object evaluate( Context context ) throws JaxenException {
		return evaluateEx(context, false);
	}
	
	public Object evaluateEx(Context context, boolean getFirst)
	  throws JaxenException {
        List nodeSet            = context.getNodeSet();
        List contextNodeSet     = new ArrayList( nodeSet );
        ContextSupport support  = context.getContextSupport();

        // for "walking" the steps we will fake a context
        Context stepContext     = new Context( support );

        Iterator stepIter       = getSteps().iterator();

        while ( stepIter.hasNext() ) {
            Step eachStep = (Step) stepIter.next();

            stepContext.setNodeSet( contextNodeSet );
            
            if( eachStep instanceof SNStep) {
            	SNStep snStep = (SNStep) eachStep;
            	contextNodeSet = snStep.evaluateEx( stepContext, getFirst );
            }
            else {
	            contextNodeSet = eachStep.evaluate( stepContext );
            }            
            if ( isReverseAxis( eachStep ) ) {
                Collections.reverse( contextNodeSet );
            }
        }

        // A single step from a single context node keeps its axis order. Otherwise a result of two
        // or more nodes is sorted, for example two steps run from one document node.
        if ( contextNodeSet.size() > 1
             && (getSteps().size() > 1 || nodeSet.size() > 1) ) {
            // sort into document order
            Collections.sort( contextNodeSet,
                              new NodeComparator( support.getNavigator() ) );
        }

        return contextNodeSet;
    }


    public String toString()
    {
        return "[(SNLocationPath): "+super.toString()+"]";
    }
}
