/*
 * A jaxen processing-instruction() step that takes part in first-node selection by forwarding
 * every SNStep operation, including plain evaluate, to a SNStepImpl created with this step.
 */
package com.draritra.xpath;

import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultProcessingInstructionNodeStep;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;

public class SNProcessingInstructionNodeStep extends DefaultProcessingInstructionNodeStep
implements SNStep {

	private SNStepImpl fGSImpl = new SNStepImpl(this);
	private static final long serialVersionUID = 2024459997591471068L;

	public SNProcessingInstructionNodeStep(IterableAxis axis,
			String processingInstructionName, PredicateSet predicateSet) {
		super(axis, processingInstructionName, predicateSet);
	}


	public ISupportDiscard getParent() {
		return fGSImpl.getParent();
	}

	/**
	 * The holder given here is the one SNLocationPath.addStep shares among all steps of its path.
	 */
	public void setParent(ISupportDiscard p) {
		fGSImpl.setParent(p);
	}

	public void setIterator(Iterator it) {
		fGSImpl.setIterator(it);
	}

	public ContextSupport getSupport() {
		return fGSImpl.getSupport();
	}

	public Object nextFromIterator() throws JaxenException {
		return fGSImpl.nextFromIterator();
	}

	/**
	 * Plain evaluate asks for the full node set; first-node callers go through evaluateEx with
	 * true.
	 */
	public List evaluate(Context context) throws JaxenException {
		return fGSImpl.evaluateEx(context, false);
	}

	public List evaluateEx(Context context, boolean getFirst)
	throws JaxenException {
		return fGSImpl.evaluateEx(context,getFirst);
	}
}
