/*
 * Text-node step that keeps the base class's node test, axis and predicates and forwards
 * evaluation and resumable iteration to the shared step helper.
 */
package com.draritra.xpath;

import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultTextNodeStep;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;

public class SNTextNodeStep extends DefaultTextNodeStep implements SNStep {

	private static final long serialVersionUID = 1543477305095699509L;
	/**
	 * The helper is given this step so it can call back into matches, getIterableAxis and
	 * getPredicateSet from the base class. It has no support until evaluateEx runs with getFirst
	 * set.
	 */
	private SNStepImpl fGSImpl = new SNStepImpl(this);

	public SNTextNodeStep(IterableAxis axis, PredicateSet predicates) {
		super(axis, predicates);
	}

	public ISupportDiscard getParent()
	{
		return fGSImpl.getParent();
	}
	public void setParent(ISupportDiscard parent)
	{
		fGSImpl.setParent(parent);
	}
	public void setIterator(Iterator axisIterator)
	{
		fGSImpl.setIterator(axisIterator);
	}
	public ContextSupport getSupport() {
		return fGSImpl.getSupport();
	}
	public Object nextFromIterator() throws JaxenException {
		return fGSImpl.nextFromIterator();
	}
	public List evaluate(Context context) throws JaxenException {
		return fGSImpl.evaluateEx(context, false);
	}

	public List evaluateEx(Context context, boolean getFirst) throws JaxenException {

		return fGSImpl.evaluateEx(context, getFirst);
	}
}
