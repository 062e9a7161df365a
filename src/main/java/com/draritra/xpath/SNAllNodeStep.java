/*
 * A jaxen node() step that can also run in first-node mode. Every SNStep call is forwarded to one
 * SNStepImpl built around this step: evaluation, storing the axis iterator and context support,
 * and the parent discard holder. The same forwarding serves the other simple step kinds.
 */
package com.draritra.xpath;

import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultAllNodeStep;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;

public class SNAllNodeStep extends DefaultAllNodeStep implements SNStep {
    /**
     * All SNStep calls below go to this helper, created once per step.
     */
    private SNStepImpl fGSImpl = new SNStepImpl(this);
	private static final long serialVersionUID = 2311305688054022634L;

    /**
     * Implements the navigation for the step.
     *
     * @param axis the axis to navigate around
     */
    public SNAllNodeStep(IterableAxis axis, PredicateSet predicateSet)
    {
        super(axis, predicateSet);
    }


    public String toString()
    {
        return "[(SNAllNodeStep): "+getAxisName()+"]";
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

	public Object nextFromIterator() throws JaxenException{
		return fGSImpl.nextFromIterator();
	}
	
	/**
	 * Plain jaxen evaluation passes false, so callers outside first-node mode get the complete
	 * node set.
	 */
	public List evaluate(Context context)  throws JaxenException{
		return fGSImpl.evaluateEx(context, false);
	}
	
	public List evaluateEx(Context context, boolean getFirst)
	  throws JaxenException {
		return fGSImpl.evaluateEx(context,getFirst);
	}
	
}
