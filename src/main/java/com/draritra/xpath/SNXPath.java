/*
 * Axiom XPath whose parsed expression is built by the SN factory, so its location paths are handed
 * this object and can read its discard flag. selectSingleNode picks a strategy by checking the
 * parsed root path. When any step has predicates it uses the normal full evaluation. Otherwise it
 * delegates to the select-first helper, which returns one match at a time. Namespace awareness is
 * passed on to the navigator field.
 */
package com.draritra.xpath;

import java.util.List;

import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;
import org.jaxen.expr.Expr;
import org.jaxen.expr.XPathFactory;

public class SNXPath extends AXIOMXPath implements ISupportDiscard, ISelectFirst{

	/**
	 * The helper is given this object, and the selectFirst and selectNext calls plus
	 * isDocumentNode all go through it.
	 */
	protected ISelectFirst.SelectFirstImpl fSelectFirstImpl = new ISelectFirst.SelectFirstImpl(this);
	
	/**
	 * Read by steps through getDiscard() to decide whether nodes already passed over are
	 * discarded.
	 */
	private boolean fDiscard = false;
	private SNXPathNavigator fNavigator = new SNXPathNavigator();

	/**
	 * The no-argument form parses "." and, unlike the string form, does not install fNavigator.
	 */
	public SNXPath()
			throws JaxenException {
		super(".");
	}

	public SNXPath(String xpathExpr)
			throws JaxenException {
		super(xpathExpr);
		this.setNavigator(fNavigator);
	}

	/**
	 * Passing this as the parent is how the location paths created during parsing get hold of
	 * getDiscard().
	 */
	protected XPathFactory getXPathFactory()
    {
    return new SNXPathFactory(this);
    }
	
	public boolean selectFirstCalled() {
		return fSelectFirstImpl.selectFirstCalled();
	}

	public Object selectFirstNode(Object node) throws JaxenException {
		return fSelectFirstImpl.selectFirstNode(node);
	}

	public Object selectNextNode() throws JaxenException {
		return fSelectFirstImpl.selectNextNode();
	}

	/**
	 * Whether any step of the root path carries predicates.
	 * 
	 * @return boolean
	 */
	public boolean hasPredicates() {
		// Only an SNPath root is inspected. For any other root expression this returns false.
		Expr xpr = getRootExpr();
		if (xpr instanceof SNPath) {
			SNPath snpath = (SNPath) xpr;
			List<SNStep> steps = snpath.getSteps();
			for (SNStep step : steps){
				if (!step.getPredicateSet().getPredicates().isEmpty()) return true;
			}
		}

		return false;
	}

	// Without predicates the first match is taken from the step iterators
	@Override
	public Object selectSingleNode(Object node) throws JaxenException {
		if (hasPredicates()){
			return super.selectSingleNode(node);
		} else {
			return fSelectFirstImpl.selectFirstNode(node);
		}
	}

	public void setDiscard(boolean b)
	{	
		fDiscard = b;
	}
	public boolean getDiscard()
	{
		return fDiscard;
	}

	public void setNamespaceAware(boolean nsAware)
	{
		fNavigator.setNamespaceAware(nsAware);
	}
	
	public boolean isDocumentNode(Object o)
	{
		return fSelectFirstImpl.isDocumentNode(o);
	}

	public void setFirstCalled(boolean isSelectFirstCalled){
		fSelectFirstImpl.setSelectFirstCalled(isSelectFirstCalled);
	}
	
}
