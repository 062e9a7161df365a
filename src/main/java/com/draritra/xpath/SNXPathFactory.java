/*
 * Factory that the parser calls to build expression objects. It substitutes SN location paths,
 * steps and path expressions for the default ones. The two location-path kinds receive the parent
 * given to the constructor. Each node-test step is built on the iterable axis for its axis code,
 * together with a fresh predicate set. Steps are built without a parent here.
 */
package com.draritra.xpath;

import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultXPathFactory;
import org.jaxen.expr.FilterExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.Step;
import org.jaxen.expr.iter.IterableAxis;

public class SNXPathFactory extends DefaultXPathFactory
{

	/**
	 * Given only to the absolute and relative location paths. The step constructors below do not
	 * receive it.
	 */
	private ISupportDiscard fParent;

	public SNXPathFactory(ISupportDiscard parent)
	{
		fParent = parent;
	}

	@Override
	public LocationPath createAbsoluteLocationPath() throws JaxenException
	{
		return new SNAbsoluteLocationPath(fParent);
	}

	@Override
	public LocationPath createRelativeLocationPath() throws JaxenException
	{
		return new SNRelativeLocationPath(fParent);
	}

	@Override
	public Step createNameStep(int axis,
	                           String prefix,
	                           String localName) throws JaxenException
	{
		// The integer axis code is turned into the iterable axis that the step later walks in
		// evaluateEx and nextFromIterator.
		IterableAxis iter = getIterableAxis( axis );
		return new SNNameStep( iter, prefix, localName, createPredicateSet() );
	}

	@Override
	public Step createAllNodeStep(int axis) throws JaxenException
	{
		IterableAxis iter = getIterableAxis( axis );
		return new SNAllNodeStep( iter, createPredicateSet() );
	}

	@Override
	public Step createTextNodeStep(int axis) throws JaxenException
	{
		IterableAxis iter = getIterableAxis( axis );
		return new SNTextNodeStep( iter, createPredicateSet() );
	}

	@Override
	public Step createProcessingInstructionNodeStep(int axis,
	                                                String piName) throws JaxenException
	{
		IterableAxis iter = getIterableAxis( axis );
		return new SNProcessingInstructionNodeStep( iter, piName, createPredicateSet() );
	}

	@Override
	public Step createCommentNodeStep(int axis) throws JaxenException
	{
		IterableAxis iter = getIterableAxis( axis );
		return new SNCommentNodeStep( iter, createPredicateSet() );
	}

	@Override
	public PathExpr createPathExpr(FilterExpr filterExpr,
	                               LocationPath locationPath) throws JaxenException
	{

		// Path expressions joining a filter expression to a location path use the SN class.
		return new SNPathExpr( filterExpr, locationPath );
	}

}
